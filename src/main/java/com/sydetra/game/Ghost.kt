/*
 * Holds one ghost's fixed setup and its mutable grid, target, release, visual and elite-lunge
 * state; cell and prevCell both start at the constructor's cell.
 */
package com.sydetra.game

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2

class Ghost(
    cell: GridPos,
    val personality: Personality,
    val baseColor: Color,
    val scatterCorner: GridPos,
    val releaseDelay: Float,
) {
    var cell: GridPos = cell
    /** Предыдущая клетка призрака. */
    var prevCell: GridPos = cell
    var target: GridPos? = null
    /**
     * Starts at (0, 0) until something sets it.
     */
    val pos: Vector2 = Vector2()
    var released: Boolean = false
    var visual: GhostVisual = GhostVisual.NORMAL
    var pulse: Float = 0f
    var animTime: Float = 0f
    var elite: Boolean = false
    var eliteLungeUntil: Float = 0f
    var eliteNextLunge: Float = 0f
}
