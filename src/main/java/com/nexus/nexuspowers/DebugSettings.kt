/*
 * Holds debug toggles and a possession health cap, each with a default.
 */
package com.nexus.nexuspowers

data class DebugSettings(
    val debugMode: Boolean = false,
    val possessMaxHealthLimit: Float = 40.0f,
    val bypassSpiderRestriction: Boolean = false,
    val noCooldowns: Boolean = false,
    val autoRunSimulation: Boolean = false
)
