// Stand-in for Minecraft: the chat box: the lines added to it, newest last.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private final Consumer<Component> onAdded;

    /** onAdded hears of each new line (the HUD keeps the lines the host has not read yet). */
    public ChatComponent(Consumer<Component> onAdded) { this.onAdded = onAdded; }

    public void addMessage(Component message) {
        messages.add(message);
        onAdded.accept(message);
    }

    /** Every chat line so far, oldest first. */
    public List<Component> getMessages() { return List.copyOf(messages); }
}
