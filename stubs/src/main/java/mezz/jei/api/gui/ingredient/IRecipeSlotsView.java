// Stand-in for JEI: the slots of a laid-out recipe, handed to the category's draw and tooltip.
package mezz.jei.api.gui.ingredient;

import java.util.List;

public interface IRecipeSlotsView {
    List<? extends IRecipeSlotView> getSlotViews();
}
