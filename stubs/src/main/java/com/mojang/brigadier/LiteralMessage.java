// Stand-in for the host's com.mojang.brigadier.LiteralMessage.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) { this.string = string; }

    public String getString() { return string; }

    @Override
    public String toString() { return string; }
}
