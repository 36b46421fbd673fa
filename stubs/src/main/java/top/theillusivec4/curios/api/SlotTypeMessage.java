// Stand-in for the host's top.theillusivec4.curios.api.SlotTypeMessage.
package top.theillusivec4.curios.api;

public class SlotTypeMessage {
    private final String identifier;
    private final int size;
    /**
     * Stored, but this stub has no getter for it and CuriosApi never reads it.
     */
    private final int priority;

    private SlotTypeMessage(String identifier, int size, int priority) {
        this.identifier = identifier;
        this.size = size;
        this.priority = priority;
    }

    public String getIdentifier() { return identifier; }

    public int getSize() { return size; }

    public static class Builder {
        private final String identifier;
        private int size = 1;
        private int priority = 100;

        public Builder(String identifier) { this.identifier = identifier; }

        public Builder size(int size) { this.size = size; return this; }

        public Builder priority(int priority) { this.priority = priority; return this; }

        public SlotTypeMessage build() { return new SlotTypeMessage(identifier, size, priority); }
    }
}
