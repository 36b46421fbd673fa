/*
 * Holds a pattern, color string, scale and count for ability particles.
 */
package com.nexus.nexuspowers.dsl

class ParticleSystem(
    val pattern: String,
    val colorHex: String,
    val scale: Float = 1.0f,
    val count: Int = 20
)
