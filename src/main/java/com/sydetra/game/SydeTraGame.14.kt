package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter

class SydeTraGame : ApplicationAdapter() {
    private data class WallPulse(val intensity: Float, val strong: Boolean)

    /**
     * As a data class, marquees with identical fields compare equal, and copy() can change one
     * field.
     */
    private data class WallMarquee(
        val start: Float,
        val mode: Int,
        val step: Float,
        val onTime: Float,
        val fadeIn: Float,
        val fadeOut: Float,
        val strong: Boolean
    )

    private data class Upgrade(val key: String, val title: String, val desc: String)
}
