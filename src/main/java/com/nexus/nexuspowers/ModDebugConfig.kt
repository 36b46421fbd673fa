/*
 * Keeps the current DebugSettings in memory, read from a JSON file in the working directory. load
 * writes a default file when none exists and otherwise parses the file. tickReload compares the
 * file's modification time with the one recorded by the last load and calls load again when they
 * differ.
 */
package com.nexus.nexuspowers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File

object ModDebugConfig {
    private val configFile = File("nexuspowers_debug.json")
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    
    var settings: DebugSettings = DebugSettings()

    private var lastModified: Long = 0

    fun load() {
        if (!configFile.exists()) {
            try {
                val defaultSettings = DebugSettings()
                configFile.writeText(gson.toJson(defaultSettings))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            settings = DebugSettings()
            lastModified = configFile.lastModified()
            return
        }

        try {
            val jsonStr = configFile.readText()
            // A file that parses to null, such as an empty one, falls back to defaults. A parse
            // error leaves both settings and lastModified unchanged, so tickReload retries on each
            // call until the file changes.
            settings = gson.fromJson(jsonStr, DebugSettings::class.java) ?: DebugSettings()
            lastModified = configFile.lastModified()
            println("[NexusPowers Debug] Loaded debug settings: $settings")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Reloads the settings when the config file has changed on disk
    fun tickReload() {
        if (configFile.exists() && configFile.lastModified() != lastModified) {
            load()
        }
    }
}
