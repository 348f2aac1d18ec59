// Stand-in for JEI: the key telling one kind of ingredient from another (by its class).
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
