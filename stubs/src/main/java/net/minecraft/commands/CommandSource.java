// Stand-in for the host's net.minecraft.commands.CommandSource.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public boolean acceptsSuccess() { return false; }
        @Override
        public boolean acceptsFailure() { return false; }
    };

    // Implementers override either name; the other one reaches it.
    default void m_213846_(Component message) { sendSystemMessage(message); }
    default void sendSystemMessage(Component message) { }
    default boolean acceptsSuccess() { return true; }
    default boolean acceptsFailure() { return true; }
}
