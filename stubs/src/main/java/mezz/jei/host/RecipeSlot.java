// Stand-in for JEI: one slot a category laid out: role, position, background, ingredient alternatives, tooltip callbacks.
package mezz.jei.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class RecipeSlot implements IRecipeSlotBuilder, IRecipeSlotView {
    public static final int SIZE = 16;

    private final RecipeIngredientRole role;
    private final int x;
    private final int y;
    private @Nullable IDrawable background;
    private int backgroundXOffset;
    private int backgroundYOffset;
    private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();
    private final List<IRecipeSlotTooltipCallback> tooltipCallbacks = new ArrayList<>();

    public RecipeSlot(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    @Override
    public IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset) {
        this.background = background;
        this.backgroundXOffset = xOffset;
        this.backgroundYOffset = yOffset;
        return this;
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> ingredientType, I ingredient) {
        ingredients.add(new TypedIngredient<>(ingredientType, ingredient));
        return this;
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> ingredientType, List<? extends I> ingredients) {
        for (I ingredient : ingredients) {
            addIngredient(ingredientType, ingredient);
        }
        return this;
    }

    @Override
    public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
        return addIngredient(VanillaTypes.ITEM_STACK, itemStack);
    }

    @Override
    public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
        return addIngredients(VanillaTypes.ITEM_STACK, itemStacks);
    }

    @Override
    public IRecipeSlotBuilder addTooltipCallback(IRecipeSlotTooltipCallback tooltipCallback) {
        tooltipCallbacks.add(tooltipCallback);
        return this;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    @Override
    public List<ITypedIngredient<?>> getAllIngredients() {
        return Collections.unmodifiableList(ingredients);
    }

    /** The alternative shown: the first one added, or null for an empty slot. */
    public @Nullable ITypedIngredient<?> getDisplayedIngredient() {
        // Here the shown ingredient is always the first one added. JEI instead cycles a slot's
        // displayed ingredient through its alternatives over time, so anything read from this
        // stays fixed here.
        return ingredients.isEmpty() ? null : ingredients.get(0);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public @Nullable IDrawable getBackground() {
        return background;
    }

    public int getBackgroundXOffset() {
        return backgroundXOffset;
    }

    public int getBackgroundYOffset() {
        return backgroundYOffset;
    }

    public List<IRecipeSlotTooltipCallback> getTooltipCallbacks() {
        return Collections.unmodifiableList(tooltipCallbacks);
    }

    /** Whether a point (relative to the recipe's top left) lies on the slot's 16x16 area. */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + SIZE && mouseY >= y && mouseY < y + SIZE;
    }
}
