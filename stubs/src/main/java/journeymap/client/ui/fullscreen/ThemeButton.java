// Stand-in for JourneyMap: an add-on toggle button of the fullscreen map's toolbar; keeps its state, labels and tooltip, and runs its action when pressed.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.fullscreen.IThemeButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.List;

public class ThemeButton implements IThemeButton {
    public static final int SIZE = 20;

    private String labelOn;
    private String labelOff;
    private final ResourceLocation icon;
    private boolean toggled;
    private List<String> tooltip = List.of();
    private final Action action;
    private final Button button;

    public ThemeButton(String labelOn, String labelOff, ResourceLocation icon, boolean toggled, Action action) {
        this.labelOn = labelOn;
        this.labelOff = labelOff;
        this.icon = icon;
        this.toggled = toggled;
        this.action = action;
        this.button = Button.builder(Component.literal(getLabel()), b -> press()).bounds(0, 0, SIZE, SIZE).build();
    }

    @Override
    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        button.setMessage(Component.literal(getLabel()));
    }

    public boolean isToggled() { return toggled; }

    @Override
    public void setLabels(String labelOn, String labelOff) {
        this.labelOn = labelOn;
        this.labelOff = labelOff;
        button.setMessage(Component.literal(getLabel()));
    }

    /** The label for the current state. */
    public String getLabel() { return toggled ? labelOn : labelOff; }

    public String getLabelOn() { return labelOn; }

    public String getLabelOff() { return labelOff; }

    public ResourceLocation getIcon() { return icon; }

    @Override
    public void setTooltip(String... lines) {
        this.tooltip = List.of(lines);
        button.setTooltip(Tooltip.create(Component.literal(String.join("\n", lines))));
    }

    public List<String> getTooltip() { return tooltip; }

    @Override
    public Button getButton() { return button; }

    /** Presses the button: runs the add-on's action. */
    public void press() {
        action.doAction(this);
    }

    @Override
    public String toString() {
        return "ThemeButton[\"" + getLabel() + "\" toggled=" + toggled + ", icon=" + icon + ", message=\""
                + button.getMessage().getString() + "\" at " + button.getX() + "," + button.getY()
                + " " + button.getWidth() + "x" + button.getHeight() + ", tooltip=" + tooltip + "]";
    }
}
