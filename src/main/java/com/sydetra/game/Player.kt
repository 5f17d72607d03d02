/*
 * Mutable player state: grid cell, queued route, direction, drawn position, scale, alpha.
 */
package com.sydetra.game

import com.badlogic.gdx.math.Vector2

class Player(var cell: GridPos) {
    val route = ArrayList<GridPos>()
    var dir = Pair(0, 0)
    val pos = Vector2()
    var scale = 1f
    var alpha = 1f
}
