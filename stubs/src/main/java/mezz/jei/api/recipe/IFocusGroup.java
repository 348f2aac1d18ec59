// Stand-in for JEI: the ingredients the player is looking up when a recipe is laid out (none in this host).
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
