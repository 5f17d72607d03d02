/*
 * Four ghost personalities, each carrying its asset key.
 */
package com.sydetra.game

enum class Personality(val asset: String) {
    CHASER("ghost_chaser"),
    AMBUSHER("ghost_ambusher"),
    FLANKER("ghost_flanker"),
    WANDERER("ghost_wanderer")
}
