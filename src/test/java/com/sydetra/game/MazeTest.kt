/*
 * Unit tests of Maze on a fixed seed that need no window: they cover layout, portals, pellets,
 * paths, neighbour rules, eating and distance maps. Both tests build the maze from the same
 * arguments, so the fixed cells they name rely on generation being deterministic.
 */
package com.sydetra.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MazeTest {

    @Test
    fun generatesFromSeed() {
        val m = Maze(7, 11, 42L)
        // Both counts fit 2n + 1: 7 gives 15 columns and 11 gives 23 rows.
        assertEquals(15, m.cols)
        assertEquals(23, m.rows)
        for (r in 0 until m.rows) for (c in 0 until m.cols) {
            val border = r == 0 || c == 0 || r == m.rows - 1 || c == m.cols - 1
            // A border cell is open exactly when it is a portal.
            if (border) assertEquals(GridPos(c, r) in m.portals, m.grid[r][c] == Cell.PATH)
        }
        assertEquals(3, m.portals.size)
        // Pellets sit in the four corners just inside the wall, at columns 1 and 13 and rows 1 and
        // 21.
        assertEquals(setOf(GridPos(1, 1), GridPos(13, 1), GridPos(1, 21), GridPos(13, 21)), m.pellets)
        assertFalse(m.ghostStart in m.dots)
        m.portals.forEach { assertFalse(it in m.dots) }
        val to = GridPos(13, 21)
        val route = m.path(m.playerStart, to)
        assertEquals(to, route.last())
        // Each step of the path goes to a neighbour of the cell before it.
        (listOf(m.playerStart) + route).zipWithNext().forEach { (a, b) -> assertTrue(b in m.neighbors(a)) }
        val same = Maze(7, 11, 42L)
        assertEquals(m.dots, same.dots)
    }

    @Test
    fun neighboursEatingAndDistances() {
        val m = Maze(7, 11, 42L)
        val left = GridPos(0, m.tunnelRow)
        val others = m.portals.filter { it != left }
        assertTrue(m.neighbors(left).containsAll(others))
        assertTrue(m.isPortalJump(left, others[0]))
        // The tunnel wraps only when the right edge of its row is open too.
        val right = GridPos(m.cols - 1, m.tunnelRow)
        assertEquals(m.isPath(right), right in m.neighbors(left))
        assertTrue(m.isWrap(left, right))

        val dot = m.dots.first()
        assertEquals(10, m.eatDot(dot))
        assertEquals(0, m.eatDot(dot))
        // A pellet cell returns -1 from eatDot, which tells it apart from a dot worth 10, and
        // returns 0 once it is gone.
        assertEquals(-1, m.eatDot(GridPos(1, 1)))
        assertEquals(0, m.eatDot(GridPos(1, 1)))

        val d = m.distanceMap(m.playerStart)
        assertEquals(0, d[m.playerStart.row][m.playerStart.col])
        val far = GridPos(13, 21)
        assertEquals(m.path(m.playerStart, far).size, d[far.row][far.col])
        // The corner (0, 0) is a wall, so it cannot be reached as a target or used as a start;
        // MAX_VALUE marks that there is no route.
        assertEquals(Int.MAX_VALUE, d[0][0])
        assertEquals(Int.MAX_VALUE, m.distanceMap(GridPos(0, 0))[m.playerStart.row][m.playerStart.col])
    }
}
