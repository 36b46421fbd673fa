// Stand-in for the host's net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    /** Every overlay (action bar) message shown, oldest first. */
    public final List<Component> overlayMessages = new ArrayList<>();
    private Component overlayMessage;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Ignores animateColor and starts no display timer, unlike the real Gui.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
        overlayMessages.add(message);
    }

    public void m_93063_(Component message, boolean animateColor) { setOverlayMessage(message, animateColor); }
}
