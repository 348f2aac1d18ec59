// Stand-in for JEI: the focus of a lookup; this host lays recipes out without one.
package mezz.jei.host;

import mezz.jei.api.recipe.IFocusGroup;

public final class FocusGroup implements IFocusGroup {
    public static final FocusGroup EMPTY = new FocusGroup();

    private FocusGroup() {
    }

    @Override
    public boolean isEmpty() {
        return true;
    }
}
