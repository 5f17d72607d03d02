/*
 * Sets bestLevel to 6, restarts without clearing prefs and taps start, expecting HOME during the
 * transition, then PLAYING at level 6 with dots, pellets, four ghosts and banner text.
 */
package com.sydetra.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartRunTest {
    @Test
    fun startLeadsToTheBestLevelAfterTheTransition() {
        Desktop.start()
        Desktop.gl { Prefs.setInt("bestLevel", 6) }
        Desktop.start(clearPrefs = false)
        Desktop.tap("rStart")
        assertEquals(SydeTraGame.St.HOME, Desktop.state())
        assertTrue(Desktop.until { Desktop.game.state == SydeTraGame.St.PLAYING })
        assertEquals(6, Desktop.get<Int>("level"))
        val maze: Maze = Desktop["maze"]
        assertTrue(maze.dots.isNotEmpty() && maze.pellets.isNotEmpty())
        assertEquals(4, Desktop.get<List<Ghost>>("ghosts").size)
        assertNotNull(Desktop.get<String?>("bannerText"))
    }
}
