// Stand-in for JEI: what a unique id is asked for (an ingredient list or a recipe lookup).
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
