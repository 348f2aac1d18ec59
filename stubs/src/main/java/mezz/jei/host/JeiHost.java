// Stand-in for JEI: the host side of JEI: runs plugins and keeps what they register (ingredients, categories, recipes, catalysts).
package mezz.jei.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.jetbrains.annotations.Nullable;

public final class JeiHost implements IModIngredientRegistration, IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IJeiHelpers {

    private final GuiHelper guiHelper = new GuiHelper();
    private final List<IModPlugin> plugins = new ArrayList<>();
    private final List<IngredientEntry<?>> ingredientEntries = new ArrayList<>();
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();

    // ---- Running plugins ----

    /** Registers one plugin; see {@link #registerPlugins}. */
    public void registerPlugin(IModPlugin plugin) {
        registerPlugins(List.of(plugin));
    }

    /**
     * Runs the plugins' registration steps, each step for every plugin before the next step:
     * ingredients, categories, recipes, catalysts. A plugin class must carry {@link JeiPlugin}.
     */
    public void registerPlugins(Collection<? extends IModPlugin> newPlugins) {
        for (IModPlugin plugin : newPlugins) {
            if (!plugin.getClass().isAnnotationPresent(JeiPlugin.class)) {
                throw new IllegalArgumentException(plugin.getClass().getName() + " is not annotated with @JeiPlugin");
            }
            for (IModPlugin known : plugins) {
                if (known.getPluginUid().equals(plugin.getPluginUid())) {
                    throw new IllegalArgumentException("Duplicate plugin uid " + plugin.getPluginUid());
                }
            }
            plugins.add(plugin);
        }
        // Only these four registration steps run here. JEI also calls each plugin's other steps,
        // such as registerItemSubtypes, registerGuiHandlers, registerRuntime and
        // onRuntimeAvailable, and none of those run in this stub.
        for (IModPlugin plugin : newPlugins) plugin.registerIngredients(this);
        for (IModPlugin plugin : newPlugins) plugin.registerCategories(this);
        for (IModPlugin plugin : newPlugins) plugin.registerRecipes(this);
        for (IModPlugin plugin : newPlugins) plugin.registerRecipeCatalysts(this);
    }

    public List<IModPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    // ---- Registrations (called by plugins) ----

    @Override
    public <V> void register(IIngredientType<V> ingredientType, Collection<V> allIngredients,
                             IIngredientHelper<V> ingredientHelper, IIngredientRenderer<V> ingredientRenderer) {
        if (getIngredientEntry(ingredientType) != null) {
            throw new IllegalArgumentException("Ingredient type already registered: " + ingredientType.getIngredientClass().getName());
        }
        ingredientEntries.add(new IngredientEntry<>(ingredientType, List.copyOf(allIngredients), ingredientHelper, ingredientRenderer));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) {
            ResourceLocation uid = category.getRecipeType().getUid();
            if (getCategory(uid) != null) {
                throw new IllegalArgumentException("Duplicate recipe category " + uid);
            }
            categories.add(category);
        }
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> newRecipes) {
        List<Object> list = recipes.computeIfAbsent(recipeType, t -> new ArrayList<>());
        for (T recipe : newRecipes) {
            if (!recipeType.getRecipeClass().isInstance(recipe)) {
                throw new IllegalArgumentException("Recipe " + recipe + " is not a " + recipeType.getRecipeClass().getName());
            }
            list.add(recipe);
        }
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> recipeType : recipeTypes) {
            catalysts.computeIfAbsent(recipeType, t -> new ArrayList<>()).add(ingredient);
        }
    }

    // ---- Ingredients ----

    public List<IngredientEntry<?>> getIngredientEntries() {
        return Collections.unmodifiableList(ingredientEntries);
    }

    /** The registered kind for a type (same instance, else same ingredient class), or null. */
    @SuppressWarnings("unchecked")
    public <V> @Nullable IngredientEntry<V> getIngredientEntry(IIngredientType<V> type) {
        for (IngredientEntry<?> entry : ingredientEntries) {
            if (entry.type() == type) return (IngredientEntry<V>) entry;
        }
        for (IngredientEntry<?> entry : ingredientEntries) {
            if (entry.type().getIngredientClass().equals(type.getIngredientClass())) return (IngredientEntry<V>) entry;
        }
        return null;
    }

    /** The name of an ingredient: its helper's display name, an item's hover name, else its text. */
    public <V> String getDisplayName(ITypedIngredient<V> typed) {
        IngredientEntry<V> entry = getIngredientEntry(typed.getType());
        if (entry != null) return entry.helper().getDisplayName(typed.getIngredient());
        if (typed.getIngredient() instanceof ItemStack stack) return stack.getHoverName().getString();
        return String.valueOf(typed.getIngredient());
    }

    /** The tooltip of an ingredient: its renderer's lines, or an item's hover name. */
    public <V> List<Component> getIngredientTooltip(ITypedIngredient<V> typed, TooltipFlag tooltipFlag) {
        IngredientEntry<V> entry = getIngredientEntry(typed.getType());
        if (entry != null) return new ArrayList<>(entry.renderer().getTooltip(typed.getIngredient(), tooltipFlag));
        List<Component> lines = new ArrayList<>();
        if (typed.getIngredient() instanceof ItemStack stack) lines.add(stack.getHoverName());
        return lines;
    }

    /** Draws an ingredient with its top left at x, y: through its renderer, or as an item. */
    public <V> void renderIngredient(GuiGraphics guiGraphics, ITypedIngredient<V> typed, int x, int y) {
        IngredientEntry<V> entry = getIngredientEntry(typed.getType());
        if (entry != null) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate((float) x, (float) y, 0f);
            entry.renderer().render(guiGraphics, typed.getIngredient());
            guiGraphics.pose().popPose();
        } else if (typed.getIngredient() instanceof ItemStack stack) {
            guiGraphics.renderItem(stack, x, y);
        }
    }

    /** A slot's tooltip: the shown ingredient's lines, then the lines the slot's callbacks add. */
    public List<Component> getSlotTooltip(RecipeSlot slot, TooltipFlag tooltipFlag) {
        List<Component> lines = new ArrayList<>();
        ITypedIngredient<?> shown = slot.getDisplayedIngredient();
        if (shown != null) lines.addAll(getIngredientTooltip(shown, tooltipFlag));
        slot.getTooltipCallbacks().forEach(callback -> callback.onTooltip(slot, lines));
        return lines;
    }

    // ---- Categories and recipes ----

    public List<IRecipeCategory<?>> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public @Nullable IRecipeCategory<?> getCategory(ResourceLocation uid) {
        for (IRecipeCategory<?> category : categories) {
            if (category.getRecipeType().getUid().equals(uid)) return category;
        }
        return null;
    }

    /** A category by its full uid ("ns:path") or by its path alone ("pokemon_spawns"). */
    public @Nullable IRecipeCategory<?> findCategory(String name) {
        for (IRecipeCategory<?> category : categories) {
            ResourceLocation uid = category.getRecipeType().getUid();
            if (uid.toString().equals(name) || uid.getPath().equals(name)) return category;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> recipeType) {
        List<Object> list = recipes.get(recipeType);
        return list == null ? List.of() : Collections.unmodifiableList((List<T>) (List<?>) list);
    }

    public <T> List<T> getRecipes(IRecipeCategory<T> category) {
        return getRecipes(category.getRecipeType());
    }

    /** Every recipe type recipes were added for, with or without a category. */
    public List<RecipeType<?>> getRecipeTypes() {
        return List.copyOf(recipes.keySet());
    }

    public List<ItemStack> getCatalysts(RecipeType<?> recipeType) {
        List<ItemStack> list = catalysts.get(recipeType);
        return list == null ? List.of() : Collections.unmodifiableList(list);
    }

    /** Lays out one recipe of a category (its setRecipe with a recording builder). */
    public <T> RecipeView<T> createRecipeView(IRecipeCategory<T> category, T recipe) {
        return new RecipeView<>(this, category, recipe);
    }

    /** Lays out the recipe at an index of a category's list. */
    public <T> RecipeView<T> createRecipeView(IRecipeCategory<T> category, int index) {
        return new RecipeView<>(this, category, getRecipes(category).get(index));
    }
}
