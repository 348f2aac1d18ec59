// Stand-in for JEI: a laid-out recipe slot as seen when drawing or building its tooltip.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    /** The slot's alternatives, in the order they were added. */
    List<ITypedIngredient<?>> getAllIngredients();
}
