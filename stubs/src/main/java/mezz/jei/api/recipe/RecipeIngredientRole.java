// Stand-in for JEI: whether a recipe slot is something the recipe takes or gives.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT
}
