/*
 * End-to-end tests of the menu screens on the shared desktop window. Each test starts a fresh game
 * with cleared preferences and moves between states by tapping the button rectangles the game has
 * recorded. Preferences are seeded on the GL thread before the screen that reads them opens, and
 * the last test restarts without clearing them to check what persists.
 */
package com.sydetra.game

import com.badlogic.gdx.Files
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3FileHandle
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences
import com.badlogic.gdx.math.Rectangle
import com.sydetra.game.SydeTraGame.St
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class HomeScreensTest {
    private fun go(button: String, to: St) {
        Desktop.frames(2)
        Desktop.tap(button)
        assertTrue("$button → $to", Desktop.waitFor(to))
    }

    private fun tapHome() {
        // A tap near the left edge, away from the named buttons, is expected to bring the
        // leaderboard and how-to screens back to HOME.
        Desktop.tap(10f, 300f)
        assertTrue(Desktop.waitFor(St.HOME))
    }

    @Test
    fun homeButtonsLeadWhereTheySay() {
        Desktop.start()
        go("rLb", St.LEADERBOARD)
        tapHome()
        go("rHowto", St.HOWTO)
        tapHome()
        go("rBadge", St.BADGES)
        go("rBack", St.HOME)
        go("rStart", St.PLAYING)
    }

    @Test
    fun leaderboardListsTheSavedHistory() {
        Desktop.start()
        assertEquals(emptyList<Int>(), Desktop.call("topScores"))
        Desktop.gl { Prefs.setStr("scoreHistory", "300,900,x,500") }
        go("rLb", St.LEADERBOARD)
        // The seeded history contains one entry that is not a number; topScores leaves it out and
        // sorts the rest from high to low.
        assertEquals(listOf(900, 500, 300), Desktop.call("topScores"))
        tapHome()
    }

    @Test
    fun badgeWallOpensDetailsScrollsAndGoesBack() {
        Desktop.start()
        Desktop.gl {
            Prefs.setInt("st_fruits", 8)
            Prefs.setInt("st_combo", 16)
            Prefs.setInt("st_tunnel", 45)
            Prefs.setStr("badges", "first")
        }
        go("rBadge", St.BADGES)
        Desktop.frames(2)
        val cells: List<Pair<Rectangle, String>> = Desktop.gl { ArrayList(Desktop.get<List<Pair<Rectangle, String>>>("badgeCellRects")) }
        // The three nearest first: most done, then fewest remaining.
        assertEquals(listOf("tunnel", "fruit", "c20"), cells.take(3).map { it.second })
        // There are three more cells than entries in Badges.all, which matches the three nearest
        // cells shown in front of the full wall.
        assertEquals(3 + Badges.all.size, cells.size)
        val (cell, id) = cells[4]
        Desktop.tap(cell.x + cell.width / 2f, cell.y + cell.height / 2f)
        assertEquals(id, Desktop.get<String?>("badgeDetailId"))
        // A tap in the bottom-left corner, away from every cell, closes the detail without leaving
        // BADGES.
        Desktop.tap(10f, 10f)
        assertNull(Desktop.get<String?>("badgeDetailId"))
        assertEquals(St.BADGES, Desktop.state())

        // World y grows upward, so this 100-unit drag moves the finger up and must raise
        // badgeScroll above zero; the later 20-unit drag down must lower it again.
        Desktop.down(200f, 300f)
        Desktop.drag(200f, 340f)
        Desktop.drag(200f, 400f)
        Desktop.up(200f, 400f)
        val scrolled = Desktop.get<Float>("badgeScroll")
        assertTrue(scrolled > 0f)
        Desktop.down(200f, 400f)
        Desktop.drag(200f, 380f)
        Desktop.up(200f, 380f)
        assertTrue(Desktop.get<Float>("badgeScroll") < scrolled)
        assertEquals(St.BADGES, Desktop.state())
        go("rBack", St.HOME)
    }

    @Test
    fun howtoShowsItsLinesAndATapGoesHome() {
        Desktop.start()
        go("rHowto", St.HOWTO)
        assertEquals(8, Desktop.get<List<String>>("howtoLines").size)
        tapHome()
    }

    @Test
    fun soundSwitchFlipsIsSavedAndSetsTheMusicVolume() {
        Desktop.start()
        assertTrue(Desktop["soundEnabled"])
        go("rSound", St.HOME)
        assertFalse(Desktop["soundEnabled"])
        // The read uses true as its default, so false can only come from a saved value.
        assertFalse(Desktop.gl { Prefs.getBool("soundEnabled", true) })
        assertEquals(0f, Desktop.get<Float>("bgmTargetVol"))
        // The second tap turns sound back on, and the read below uses false as its default, so
        // true proves the value was actually written.
        Desktop.tap("rSound")
        assertTrue(Desktop.gl { Prefs.getBool("soundEnabled", false) })
        assertEquals(0.4f, Desktop.get<Float>("bgmTargetVol"))
    }

    @Test
    fun privacyAndSupportOpenTheirPages() {
        Desktop.start()
        go("rPrivacy", St.HOME)
        assertEquals("open https://game-support.example/privacy.html", Desktop.platform.lines.last())
        Desktop.tap("rSupport")
        assertEquals("open https://game-support.example/", Desktop.platform.lines.last())
    }

    @Test
    fun whatIsSavedSurvivesARestart() {
        Desktop.start()
        go("rSound", St.HOME)
        go("rStart", St.PLAYING)
        // Score and lives are written straight into the running game, so a single ghost touch ends
        // the run with a known score.
        Desktop["score"] = 4321
        Desktop["lives"] = 1
        Desktop.gl {
            val player: Player = Desktop["player"]
            // Ghost 0 is released onto the hero's cell and position with invulnerability lifted,
            // which sets up an immediate contact.
            Desktop.get<List<Ghost>>("ghosts")[0].apply { released = true; cell = player.cell; pos.set(player.pos) }
            Desktop["invulnUntil"] = 0f
        }
        assertTrue(Desktop.waitFor(St.GAMEOVER))

        // Restarting without clearing preferences makes the new game load what the previous run
        // saved.
        Desktop.start(clearPrefs = false)
        assertEquals(4321, Desktop.get<Int>("best"))
        assertEquals(1, Desktop.get<Int>("bestLevel"))
        assertFalse(Desktop["soundEnabled"])
        // A new preferences object reads the file from disk, which shows that the values were
        // written out and not just held in memory.
        val saved = Lwjgl3Preferences(Lwjgl3FileHandle(File(Desktop.prefsDir, "sydetra"), Files.FileType.Absolute))
        assertEquals("4321", saved.getString("scoreHistory"))
        assertEquals(1, saved.getInteger("st_games"))
        assertTrue("first" in saved.getString("badges").split(","))
        assertFalse(saved.getBoolean("soundEnabled", true))
    }
}
