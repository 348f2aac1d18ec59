// Stand-in for JEI: the slots one recipe was laid out with (builder while setRecipe runs, slots view afterwards).
package mezz.jei.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import org.jetbrains.annotations.Nullable;

public final class RecipeLayout implements IRecipeLayoutBuilder, IRecipeSlotsView {
    private final List<RecipeSlot> slots = new ArrayList<>();

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        RecipeSlot slot = new RecipeSlot(role, x, y);
        slots.add(slot);
        return slot;
    }

    @Override
    public List<RecipeSlot> getSlotViews() {
        return getSlots();
    }

    public List<RecipeSlot> getSlots() {
        return Collections.unmodifiableList(slots);
    }

    /** The last-added slot under the point, as the one drawn on top; null when none. */
    public @Nullable RecipeSlot getSlotAt(double mouseX, double mouseY) {
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (slots.get(i).isMouseOver(mouseX, mouseY)) {
                return slots.get(i);
            }
        }
        return null;
    }
}
