// Stand-in for the host's net.minecraftforge.fml.InterModComms.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Messages between mods are kept in order; a receiver reads them with getMessages. */
public class InterModComms {
    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
    }

    private static final List<IMCMessage> MESSAGES = new ArrayList<>();

    /**
     * The sender id is fixed here, where Forge takes it from the mod loading context's active
     * namespace.
     */
    public static synchronized boolean sendTo(String modId, String method, Supplier<?> thing) {
        MESSAGES.add(new IMCMessage("nexuspowers", modId, method, thing));
        return true;
    }

    public static synchronized boolean sendTo(String senderModId, String modId, String method, Supplier<?> thing) {
        MESSAGES.add(new IMCMessage(senderModId, modId, method, thing));
        return true;
    }

    public static synchronized Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        return new ArrayList<>(MESSAGES).stream().filter(m -> m.modId().equals(modId) && methodMatcher.test(m.method()));
    }

    public static Stream<IMCMessage> getMessages(String modId) { return getMessages(modId, m -> true); }
}
