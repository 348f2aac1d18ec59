// Stand-in for JEI: names, identifies and copies the ingredients of one type.
package mezz.jei.api.ingredients;

import java.util.List;

import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface IIngredientHelper<V> {
    IIngredientType<V> getIngredientType();

    String getDisplayName(V ingredient);

    String getUniqueId(V ingredient, UidContext context);

    default String getWildcardId(V ingredient) {
        return getUniqueId(ingredient, UidContext.Ingredient);
    }

    ResourceLocation getResourceLocation(V ingredient);

    default String getDisplayModId(V ingredient) {
        return getResourceLocation(ingredient).getNamespace();
    }

    V copyIngredient(V ingredient);

    default boolean isValidIngredient(V ingredient) {
        return true;
    }

    String getErrorInfo(@Nullable V ingredient);

    default Iterable<Integer> getColors(V ingredient) {
        return List.of();
    }
}
