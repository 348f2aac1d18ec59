// Stand-in for Jade: one piece of a tooltip (text, progress bar); its message is what it reads as.
package snownee.jade.api.ui;

import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public interface IElement {
    @Nullable
    Component getMessage();
}
