/*
 * Checks that an edit to the nexuspowers_debug JSON file is reloaded on the next tick, that
 * `noCooldowns` then zeroes cooldowns already running, and that restoring the file turns the flag
 * off again.
 */
package com.nexus.nexuspowers

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DebugConfigTest {
    @Test
    fun `changing nexuspowers_debug json is picked up and noCooldowns zeroes cooldowns`() {
        val host = TestHost.boot()
        val data = host.player().getNexusData()
        val file = TestHost.debugFile
        val before = file.readText()
        try {
            data.slashCooldown = 100
            data.alastorCooldown1 = 100
            file.writeText(before.replace("\"noCooldowns\": false", "\"noCooldowns\": true"))
            // The modification time is pushed 2 seconds forward so the reload sees a newer time
            // than the last one it read.
            file.setLastModified(file.lastModified() + 2000)
            host.tick(1)
            assertEquals(true, ModDebugConfig.settings.noCooldowns)
            assertEquals(0, data.slashCooldown)
            assertEquals(0, data.alastorCooldown1)
        } finally {
            file.writeText(before)
            // +4000 keeps the restored file's time later than the +2000 stamp set above.
            file.setLastModified(file.lastModified() + 4000)
            host.tick(1)
        }
        assertEquals(false, ModDebugConfig.settings.noCooldowns)
    }
}
