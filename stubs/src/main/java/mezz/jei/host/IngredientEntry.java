// Stand-in for JEI: one registered ingredient kind: its type, every ingredient, helper and renderer.
package mezz.jei.host;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;

public record IngredientEntry<V>(IIngredientType<V> type, List<V> ingredients,
                                 IIngredientHelper<V> helper, IIngredientRenderer<V> renderer) {
}
