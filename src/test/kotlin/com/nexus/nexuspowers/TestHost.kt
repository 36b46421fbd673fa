package com.nexus.nexuspowers

import host.StandInHost
import java.io.File
import java.nio.file.Files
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
