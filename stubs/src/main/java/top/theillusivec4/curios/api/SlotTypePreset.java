// Stand-in for the host's top.theillusivec4.curios.api.SlotTypePreset.
package top.theillusivec4.curios.api;

import java.util.Locale;

public enum SlotTypePreset {
    HEAD(40), NECKLACE(60), BACK(80), BODY(100), BRACELET(120), HANDS(140), RING(160), BELT(180), CHARM(200), CURIO(220);

    private final int priority;

    SlotTypePreset(int priority) { this.priority = priority; }

    public String getIdentifier() { return name().toLowerCase(Locale.ROOT); }

    public SlotTypeMessage.Builder getMessageBuilder() { return new SlotTypeMessage.Builder(getIdentifier()).priority(priority); }
}
