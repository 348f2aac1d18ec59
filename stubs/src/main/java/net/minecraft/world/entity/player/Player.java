// Stand-in for Minecraft: a player: name, inventory and the messages shown to them (chat or action bar).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** A message shown to the player: in chat, or on the action bar above the hotbar. */
    public record Message(Component text, boolean actionBar) {}

    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public Player(Level level, String name) {
        super(level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    public Inventory getInventory() { return inventory; }

    public String getScoreboardName() { return name; }

    @Override
    protected Component getTypeName() { return Component.literal(name); }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(new Message(message, actionBar)); }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** The messages shown since the last call (and forgets them). */
    public List<Message> drainMessages() {
        List<Message> out = new ArrayList<>(messages);
        messages.removeAll(out);
        return out;
    }

    public boolean isCreative() { return false; }

    public boolean isSpectator() { return false; }
}
