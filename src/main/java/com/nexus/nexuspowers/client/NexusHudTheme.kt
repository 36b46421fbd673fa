package com.nexus.nexuspowers.client

// HUD theme for Nexus Powers: colors plus a style index.
private data class NexusHudTheme(
    val primary: Int,
    val secondary: Int,
    val shadow: Int,
    val style: Int,
)
