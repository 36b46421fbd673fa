package com.nexus.nexuspowers

import host.StandInHost
import java.io.File
import java.nio.file.Files
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraftforge.fml.loading.FMLPaths

/** Boots the stand-in host for a test: config files in a temp game directory, a fresh server and a new player name each time. */
object TestHost {
    /** The mod writes its debug file to the working directory (target/test-run under Maven). */
    val debugFile = File("nexuspowers_debug.json")
    private var players = 0

    init {
        FMLPaths.GAMEDIR.set(Files.createTempDirectory("nexuspowers-game"))
        debugFile.delete()
    }

    fun boot(): StandInHost = StandInHost.boot("Tester" + ++players).also { it.tick(1) }
}

/** The host's player takes the item in the slot (the main hand unless given); the tick's sync gives it to the client's copy. */
fun StandInHost.hold(item: Item, slot: EquipmentSlot = EquipmentSlot.MAINHAND) = apply {
    player().setItemSlot(slot, ItemStack(item))
    tick(1)
}

/** Whether the player was told something containing [text] in chat (or, with [bar], on the action bar). */
fun ServerPlayer.said(text: String, bar: Boolean = false) = (if (bar) receivedActionBar else receivedMessages).any { text in it.string }
