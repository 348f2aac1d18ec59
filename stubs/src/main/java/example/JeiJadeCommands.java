// Example host: the commands that play the part of JEI and Jade.
package example;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import fr.milabex.cobblemon_jei.CobblemonJeiPlugin;
import fr.milabex.cobblemon_jei.application.goals.GoalService;
import fr.milabex.cobblemon_jei.compat.jade.CobblemonJadePlugin;
import fr.milabex.cobblemon_jei.domain.goals.ExplorationGoal;
import fr.milabex.cobblemon_jei.ingredient.PokemonSpeciesIngredient;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.host.IngredientEntry;
import mezz.jei.host.JeiHost;
import mezz.jei.host.RecipeSlot;
import mezz.jei.host.RecipeView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import snownee.jade.api.ui.IElement;
import snownee.jade.host.JadeHost;
import snownee.jade.host.ProgressElement;
import snownee.jade.host.Tooltip;
import snownee.jade.overlay.OverlayRenderer;

/**
 * At `start` the mod's JEI and Jade plugins are registered with the stand-in hosts, as JEI and Jade do when
 * the game is up. Commands: `jei ingredients`, `jei recipes [category [species]]`, `jei show <category> <index>
 * [x y]`, `jei click <category> <index> <x> <y> [button]`, `jade <entity id>` and `jade hide`.
 */
final class JeiJadeCommands {
    private final ExampleHost host;
    private JeiHost jei;
    private JadeHost jade;
    private Throwable jeiFailure;
    private Throwable jadeFailure;

    private JeiJadeCommands(ExampleHost host) {
        this.host = host;
    }

    static void register(ExampleHost host) {
        JeiJadeCommands c = new JeiJadeCommands(host);
        host.onStart(c::start);
        host.register("jei", c::jei);
        host.register("jade", c::jade);
    }

    /** Registers the plugins; a failure is kept and reported by the commands, so the other hooks still run. */
    private void start() {
        try {
            JeiHost h = new JeiHost();
            h.registerPlugin(new CobblemonJeiPlugin());
            jei = h;
        } catch (Throwable t) {
            jeiFailure = t;
        }
        try {
            JadeHost h = new JadeHost();
            h.registerPlugin(new CobblemonJadePlugin());
            jade = h;
        } catch (Throwable t) {
            jadeFailure = t;
        }
    }

    // ---- JEI ----

    private String jei(String[] a) {
        if (a.length == 0) throw new IllegalArgumentException("jei ingredients|recipes|show|click ...");
        JeiHost h = jeiHost();
        return switch (a[0]) {
            case "ingredients" -> ingredients(h);
            case "recipes" -> recipes(h, a);
            case "show" -> show(h, a);
            case "click" -> click(h, a);
            default -> throw new IllegalArgumentException("unknown jei command '" + a[0] + "' (ingredients, recipes, show, click)");
        };
    }

    private JeiHost jeiHost() {
        if (!host.isStarted()) throw new IllegalStateException("not started (run `start` first)");
        if (jei == null) throw new IllegalStateException("the JEI plugin failed to register: " + jeiFailure);
        return jei;
    }

    private String ingredients(JeiHost h) {
        StringBuilder sb = new StringBuilder();
        for (IngredientEntry<?> entry : h.getIngredientEntries()) {
            appendIngredients(sb, entry);
        }
        if (sb.length() == 0) return "jei ingredients: none registered";
        return sb.toString().stripTrailing();
    }

    private static <V> void appendIngredients(StringBuilder sb, IngredientEntry<V> entry) {
        sb.append("ingredients ").append(entry.type().getIngredientClass().getSimpleName())
                .append(": ").append(entry.ingredients().size()).append('\n');
        int i = 0;
        for (V ingredient : entry.ingredients()) {
            sb.append(String.format("%3d %s", i++, entry.helper().getDisplayName(ingredient))).append('\n');
            for (Component line : entry.renderer().getTooltip(ingredient, TooltipFlag.NORMAL)) {
                sb.append("      ").append(plain(line)).append('\n');
            }
        }
    }

    private String recipes(JeiHost h, String[] a) {
        if (a.length < 2) {
            StringBuilder sb = new StringBuilder("categories:");
            for (IRecipeCategory<?> c : h.getCategories()) {
                sb.append("\n  ").append(c.getRecipeType().getUid().getPath()).append(" \"").append(plain(c.getTitle()))
                        .append("\": ").append(h.getRecipes(c).size()).append(" recipes");
            }
            return sb.toString();
        }
        IRecipeCategory<?> category = category(h, a[1]);
        Species species = a.length > 2 ? species(a[2]) : null;
        return listRecipes(h, category, species);
    }

    private static <T> String listRecipes(JeiHost h, IRecipeCategory<T> category, Species species) {
        List<T> recipes = h.getRecipes(category);
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < recipes.size(); i++) {
            RecipeView<T> view = h.createRecipeView(category, recipes.get(i));
            if (species != null && !isAbout(view, species)) continue;
            shown++;
            sb.append(String.format("\n%3d %s", i, summary(h, view)));
        }
        String head = plain(category.getTitle()) + " (" + category.getRecipeType().getUid().getPath() + "): "
                + (species == null ? recipes.size() + " recipes" : shown + " of " + recipes.size() + " recipes about " + species.getName());
        return head + sb;
    }

    /** Whether one of the recipe's slots holds the species (any form). */
    private static boolean isAbout(RecipeView<?> view, Species species) {
        for (RecipeSlot slot : view.getSlots()) {
            for (ITypedIngredient<?> typed : slot.getAllIngredients()) {
                if (typed.getIngredient() instanceof PokemonSpeciesIngredient p
                        && p.getSpecies().getResourceIdentifier().equals(species.getResourceIdentifier())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The slots of a recipe, by role, e.g. "input: Sproutle | output: Bloomtail". */
    private static String summary(JeiHost h, RecipeView<?> view) {
        List<String> parts = new ArrayList<>();
        for (RecipeSlot slot : view.getSlots()) {
            ITypedIngredient<?> shown = slot.getDisplayedIngredient();
            if (shown == null) continue;
            int more = slot.getAllIngredients().size() - 1;
            parts.add(slot.getRole().name().toLowerCase(Locale.ROOT) + ": " + name(h, shown) + (more > 0 ? " (+" + more + ")" : ""));
        }
        return parts.isEmpty() ? "(no slots)" : String.join(" | ", parts);
    }

    private String show(JeiHost h, String[] a) {
        if (a.length != 3 && a.length != 5) throw new IllegalArgumentException("jei show <category> <index> [x y]");
        IRecipeCategory<?> category = category(h, a[1]);
        int index = index(h, category, a[2]);
        Double mouseX = a.length == 5 ? number(a[3]) : null;
        Double mouseY = a.length == 5 ? number(a[4]) : null;
        return showRecipe(h, category, index, mouseX, mouseY);
    }

    private static <T> String showRecipe(JeiHost h, IRecipeCategory<T> category, int index, Double mouseX, Double mouseY) {
        RecipeView<T> view = h.createRecipeView(category, index);
        StringBuilder sb = new StringBuilder();
        sb.append(plain(category.getTitle())).append(" #").append(index)
                .append(" (").append(view.getWidth()).append('x').append(view.getHeight()).append(")\n");
        sb.append("slots:\n");
        for (RecipeSlot slot : view.getSlots()) {
            List<String> names = new ArrayList<>();
            for (ITypedIngredient<?> typed : slot.getAllIngredients()) names.add(name(h, typed));
            sb.append(String.format("  %-8s (%d,%d) %s", slot.getRole().name().toLowerCase(Locale.ROOT), slot.getX(), slot.getY(),
                    names.isEmpty() ? "(empty)" : String.join(", ", names))).append('\n');
            List<String> tooltip = new ArrayList<>();
            for (Component line : h.getSlotTooltip(slot, TooltipFlag.NORMAL)) tooltip.add(plain(line));
            if (!tooltip.isEmpty()) sb.append("           tooltip: ").append(String.join(" | ", tooltip)).append('\n');
        }
        double mx = mouseX == null ? -1 : mouseX;
        double my = mouseY == null ? -1 : mouseY;
        GuiGraphics graphics = new GuiGraphics(view.getWidth(), view.getHeight());
        view.draw(graphics, mx, my);
        sb.append("drawn:\n");
        for (GuiGraphics.Drawn d : graphics.getDrawn()) {
            if (d.kind().equals("fill") || d.kind().equals("outline")) continue;
            sb.append("  ").append(d).append('\n');
        }
        if (mouseX != null) {
            List<String> tooltip = new ArrayList<>();
            for (Component line : view.getTooltip(mx, my, TooltipFlag.NORMAL)) tooltip.add(plain(line));
            sb.append("tooltip at (").append(fmt(mx)).append(',').append(fmt(my)).append("): ")
                    .append(tooltip.isEmpty() ? "(none)" : String.join(" | ", tooltip)).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    private String click(JeiHost h, String[] a) {
        if (a.length != 5 && a.length != 6) throw new IllegalArgumentException("jei click <category> <index> <x> <y> [button]");
        IRecipeCategory<?> category = category(h, a[1]);
        int index = index(h, category, a[2]);
        double x = number(a[3]);
        double y = number(a[4]);
        int button = a.length == 6 ? (int) number(a[5]) : 0;
        return clickRecipe(h, category, index, x, y, button);
    }

    private static <T> String clickRecipe(JeiHost h, IRecipeCategory<T> category, int index, double x, double y, int button) {
        RecipeView<T> view = h.createRecipeView(category, index);
        boolean used = view.click(x, y, button);
        StringBuilder sb = new StringBuilder();
        sb.append("click (").append(fmt(x)).append(',').append(fmt(y)).append(") on ").append(plain(category.getTitle()))
                .append(" #").append(index).append(": ").append(used ? "used" : "not used");
        List<String> goals = new ArrayList<>();
        for (ExplorationGoal goal : GoalService.INSTANCE.getActiveGoals()) {
            goals.add(goal.getTarget().getSpeciesId() + " (" + goal.getGoalType().name().toLowerCase(Locale.ROOT) + ")");
        }
        sb.append("\nactive goals: ").append(goals.isEmpty() ? "none" : String.join(", ", goals));
        return sb.toString();
    }

    private static IRecipeCategory<?> category(JeiHost h, String name) {
        IRecipeCategory<?> category = h.findCategory(name);
        if (category == null) {
            List<String> known = new ArrayList<>();
            for (IRecipeCategory<?> c : h.getCategories()) known.add(c.getRecipeType().getUid().getPath());
            throw new IllegalArgumentException("unknown category '" + name + "' (known: " + String.join(", ", known) + ")");
        }
        return category;
    }

    private static int index(JeiHost h, IRecipeCategory<?> category, String text) {
        int size = h.getRecipes(category).size();
        int index;
        try {
            index = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a recipe index: '" + text + "'");
        }
        if (index < 0 || index >= size) {
            throw new IllegalArgumentException("no recipe " + index + " in " + category.getRecipeType().getUid().getPath()
                    + " (" + size + " recipes)");
        }
        return index;
    }

    private static Species species(String name) {
        Species species = PokemonSpecies.INSTANCE.getByName(name);
        if (species == null) throw new IllegalArgumentException("unknown species '" + name + "'");
        return species;
    }

    private static <V> String name(JeiHost h, ITypedIngredient<V> typed) {
        String name = h.getDisplayName(typed);
        if (typed.getIngredient() instanceof ItemStack stack && stack.getCount() > 1) {
            name = stack.getCount() + " " + name;
        }
        return Font.strip(name);
    }

    // ---- Jade ----

    private String jade(String[] a) {
        if (a.length != 1) throw new IllegalArgumentException("jade <entity id> | jade hide");
        if (!host.isStarted()) throw new IllegalStateException("not started (run `start` first)");
        if (jade == null) throw new IllegalStateException("the Jade plugin failed to register: " + jadeFailure);
        if (a[0].equals("hide")) {
            OverlayRenderer.hide();
            return "jade: hidden";
        }
        int id;
        try {
            id = Integer.parseInt(a[0]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not an entity id: '" + a[0] + "'");
        }
        Minecraft mc = Minecraft.getInstance();
        // The entity is picked by the numeric id given to the command, whereas Jade itself
        // describes whatever entity the player's crosshair is on.
        Entity entity = mc.level == null ? null : mc.level.getEntity(id);
        if (entity == null) throw new IllegalArgumentException("no entity " + id + " in the world");

        // The looked-at entity: the server data provider runs first (singleplayer), then the components.
        Tooltip tooltip = jade.buildTooltip(entity);
        if (tooltip.isEmpty()) {
            OverlayRenderer.hide();
            return "jade " + id + " (" + plain(entity.getName()) + "): no lines";
        }
        List<String> lines = tooltip.getLines();
        Font font = mc.font;
        int width = font.width(plain(entity.getName()));
        for (String line : lines) width = Math.max(width, font.width(line));
        width += 8;
        int height = (lines.size() + 1) * (font.lineHeight + 1) + 6;
        int x = (mc.getWindow().getGuiScaledWidth() - width) / 2;
        int y = 4;
        OverlayRenderer.show(x, y, width, height);

        StringBuilder sb = new StringBuilder();
        sb.append("jade ").append(id).append(" (").append(plain(entity.getName())).append("): shown at (")
                .append(x).append(',').append(y).append(") ").append(width).append('x').append(height);
        List<IElement> elements = tooltip.getElements();
        for (int i = 0; i < elements.size(); i++) {
            sb.append("\n  ").append(Font.strip(lines.get(i)));
            if (elements.get(i) instanceof ProgressElement bar) {
                int filled = Math.round(bar.progress() * 20f);
                sb.append("  ").append("#".repeat(filled)).append(".".repeat(20 - filled))
                        .append(String.format(" #%08X->#%08X", bar.style().getStartColor(), bar.style().getEndColor()));
            }
        }
        return sb.toString();
    }

    // ---- Text ----

    private static String plain(Component component) {
        return component == null ? "" : Font.strip(component.getString());
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: '" + text + "'");
        }
    }

    private static String fmt(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
