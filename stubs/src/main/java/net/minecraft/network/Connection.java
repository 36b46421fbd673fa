// Stand-in for the host's net.minecraft.network.Connection.
package net.minecraft.network;

public class Connection {
}
