// Stand-in for JEI: one recipe of a category, laid out, that can be drawn, hovered and clicked.
package mezz.jei.host;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

public final class RecipeView<T> {
    private final JeiHost host;
    private final IRecipeCategory<T> category;
    private final T recipe;
    private final RecipeLayout layout;

    RecipeView(JeiHost host, IRecipeCategory<T> category, T recipe) {
        this.host = host;
        this.category = category;
        this.recipe = recipe;
        this.layout = new RecipeLayout();
        category.setRecipe(layout, recipe, FocusGroup.EMPTY);
    }

    public IRecipeCategory<T> getCategory() {
        return category;
    }

    public T getRecipe() {
        return recipe;
    }

    public RecipeLayout getLayout() {
        return layout;
    }

    public List<RecipeSlot> getSlots() {
        return layout.getSlots();
    }

    public int getWidth() {
        return category.getBackground().getWidth();
    }

    public int getHeight() {
        return category.getBackground().getHeight();
    }

    /**
     * Draws the recipe at the GuiGraphics origin: background, slot backgrounds, the shown ingredient
     * of each slot, then the category's own drawing. Mouse positions are relative to the recipe.
     */
    public void draw(GuiGraphics guiGraphics, double mouseX, double mouseY) {
        category.getBackground().draw(guiGraphics, 0, 0);
        for (RecipeSlot slot : layout.getSlots()) {
            IDrawable background = slot.getBackground();
            if (background != null) {
                background.draw(guiGraphics, slot.getX() + slot.getBackgroundXOffset(), slot.getY() + slot.getBackgroundYOffset());
            }
            ITypedIngredient<?> shown = slot.getDisplayedIngredient();
            if (shown != null) {
                host.renderIngredient(guiGraphics, shown, slot.getX(), slot.getY());
            }
        }
        category.draw(recipe, layout, guiGraphics, mouseX, mouseY);
    }

    /**
     * The tooltip at a point: over a slot, the shown ingredient's lines then the slot's callbacks;
     * elsewhere, the category's tooltip strings.
     */
    public List<Component> getTooltip(double mouseX, double mouseY, TooltipFlag tooltipFlag) {
        RecipeSlot slot = layout.getSlotAt(mouseX, mouseY);
        if (slot == null) {
            return new ArrayList<>(category.getTooltipStrings(recipe, layout, mouseX, mouseY));
        }
        return host.getSlotTooltip(slot, tooltipFlag);
    }

    /** Hands a click or key press to the category; true when the category used it. */
    public boolean click(double mouseX, double mouseY, InputConstants.Key input) {
        return category.handleInput(recipe, mouseX, mouseY, input);
    }

    /** A mouse click (button 0 = left) at a point relative to the recipe. */
    public boolean click(double mouseX, double mouseY, int button) {
        return click(mouseX, mouseY, InputConstants.Type.MOUSE.getOrCreate(button));
    }
}
