/*
 * Checks, after booting a fresh host, that mod loading left each piece in place. Every listed
 * register has present entries, and the network channel knows exactly the packet classes found in
 * the compiled network package. Players carry and save the mod's capability, the Curios slots
 * exist, the shadow minion has default attributes, and the debug file was written. A second test
 * runs the simulate command twice from the server and checks that no player named SimulationHost
 * remains in the overworld.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.capability.NexusProvider
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.*
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraftforge.registries.ForgeRegistries
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import top.theillusivec4.curios.api.CuriosApi

class ModLoadTest {
    @Test
    fun `mod load fills registries, channel, capability, Curios slots, minion attributes and the debug file`() {
        val host = TestHost.boot()
        for (register in listOf(ModBlocks.REGISTRY, ModBlocks.BLOCK_ENTITIES, ModItems.REGISTRY, ModSounds.REGISTRY, ModTabs.REGISTRY,
                ModLootModifiers.REGISTRY, ModParticles.REGISTRY, ModEntities.REGISTRY)) {
            // Every other register must hold at least one entry; an empty register would pass the
            // next line's per-entry check with nothing checked.
            if (register !== ModLootModifiers.REGISTRY) assertFalse(register.entries.isEmpty()) // no loot modifier yet, by design
            register.entries.forEach { assertTrue(it.isPresent, "${it.id} not registered") }
        }
        // Identity with the Forge item registry's value under nexuspowers:red_knife shows the
        // entry was registered under that exact namespace and path.
        assertSame(ModItems.RED_KNIFE.get(), ForgeRegistries.ITEMS.getValue(ResourceLocation("nexuspowers", "red_knife")))

        assertEquals(ResourceLocation("nexuspowers", "main"), NetworkHandler.CHANNEL.name)
        // Packet classes are found by listing the network package's directory of compiled classes
        // for names ending in Packet.class; converting the URI to a File needs a file-scheme URI,
        // so this only works when classes are on disk rather than in a jar.
        val packetClasses = ModLoadTest::class.java.classLoader.getResource("com/nexus/nexuspowers/network")!!.let { java.io.File(it.toURI()) }
            .list()!!.filter { it.endsWith("Packet.class") }.map { Class.forName("com.nexus.nexuspowers.network." + it.removeSuffix(".class")) }
        // Set equality fails both on a packet class the channel lacks and on a registered message
        // type outside that list.
        assertEquals(packetClasses.toSet(), NetworkHandler.CHANNEL.messageTypes())

        val player = host.player()
        assertTrue(player.getCapability(NexusProvider.CAPABILITY).isPresent)
        // The capability must also be written under ForgeCaps with the key nexuspowers:data, so it
        // is part of the player's save.
        assertTrue(player.saveWithoutId(CompoundTag()).getCompound("ForgeCaps").contains("nexuspowers:data"))

        assertTrue(CuriosApi.getSlotTypes().keys.containsAll(listOf("hands", "necklace")))
        val minion = DefaultAttributes.getSupplier(ModEntities.SHADOW_MINION.get())
        assertNotNull(minion)
        assertTrue(minion!!.getBaseValue(Attributes.f_22276_) > 0.0)
        // TestHost deletes this file when it initializes, so finding it shows this run wrote it.
        assertTrue(TestHost.debugFile.isFile)
    }

    @Test
    fun `simulate from the console leaves no fake host in the world`() {
        val host = TestHost.boot()
        val server = host.server
        // Each of the two runs must return 1.
        repeat(2) { assertEquals(1, server.commands.performPrefixedCommand(server.m_129893_(), "nexuspowers simulate 1 100")) }
        assertTrue(server.overworld().players().none { it.gameProfile.name == "SimulationHost" })
        // Ticking on after the checks makes any error thrown while the server runs with both runs'
        // state fail the test too.
        host.tick(101)
    }
}
