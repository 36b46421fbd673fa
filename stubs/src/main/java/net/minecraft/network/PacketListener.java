// Stand-in for the host's net.minecraft.network.PacketListener.
package net.minecraft.network;

public interface PacketListener {
}
