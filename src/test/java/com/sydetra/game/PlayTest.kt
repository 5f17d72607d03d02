/*
 * Integration tests that play real runs on the shared desktop window. Each test starts a run with
 * ghost contact made harmless, draws routes with touch events, and waits in real time while the
 * game loop walks them. The helpers keep the maze and player created by the run; place() teleports
 * the hero, draw() traces a route and holds the finger down long enough, and touchGhost() stages a
 * single contact with one ghost and then restores invulnerability.
 */
package com.sydetra.game

import com.badlogic.gdx.math.Rectangle
import com.sydetra.game.SydeTraGame.St
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayTest {
    private lateinit var maze: Maze
    private lateinit var player: Player

    private fun run() {
        Desktop.startRun()
        // These are cached from the game, so after a level change the maze has to be read again,
        // as the upgrade test does.
        maze = Desktop["maze"]
        player = Desktop["player"]
    }

    private fun place(cell: GridPos) = Desktop.gl {
        // Cell and position are set together so they agree, and the route is cleared so that no
        // earlier route carries on.
        player.cell = cell
        player.pos.set(Desktop.at(cell))
        player.route.clear()
    }

    /** Draws a route from the hero to [to] and lifts the finger once a swipe is ruled out. */
    private fun draw(to: GridPos): List<GridPos> {
        val from = Desktop.at(player.cell)
        val p = Desktop.at(to)
        // Down and drag run in one GL block so no frame passes between them, and the route is
        // copied before the game can advance it.
        val route = Desktop.gl {
            Desktop.down(from.x, from.y)
            Desktop.drag(p.x, p.y)
            ArrayList(player.route)
        }
        // Holding for 0.4 s of game time before lifting keeps the gesture from counting as a quick
        // flick, which would drop the route.
        Desktop.seconds(0.4f)
        Desktop.up(p.x, p.y)
        return route
    }

    /** Puts ghost [i] on the hero for one touch; the other ghosts stay harmless. */
    private fun touchGhost(i: Int) {
        val ghost = Desktop.gl {
            Desktop["invulnUntil"] = 0f
            Desktop.get<List<Ghost>>("ghosts")[i].apply { released = true; cell = player.cell; pos.set(player.pos) }
        }
        // The wait relies on the contact leaving this ghost unreleased, or on the run ending.
        assertTrue(Desktop.until { !ghost.released || Desktop.game.state == St.GAMEOVER })
        Desktop["invulnUntil"] = 1e9f
    }

    @Test
    fun drawnRouteIsWalkedEatingDotsWithTheCombo() {
        run()
        // The dots are copied before the walk so the test can tell which route cells held one.
        val dots = Desktop.gl { HashSet(maze.dots) }
        val route = draw(GridPos(13, 1))
        assertEquals(14, route.size)
        assertTrue(Desktop.until(10f) { player.route.isEmpty() && player.cell == route.last() })
        var combo = 0
        // combo counts the dots eaten in order, and the n-th scores 10 × (min(n / 10, 4) + 1) with
        // integer division: dots 1–9 give 10, dots 10–19 give 20, and from dot 40 on each gives
        // 50; the final combo must equal the saved dot count.
        val expected = route.filter { dots.remove(it) }.sumOf { combo++; 10 * (minOf(combo / 10, 4) + 1) }
        assertEquals(expected, Desktop.get<Int>("score"))
        assertEquals(combo, Desktop.gl { Prefs.getInt("st_dots") })
        val lit: Map<GridPos, Float> = Desktop["litExpiry"]
        assertTrue(Desktop.gl { lit.keys.containsAll(route.takeLast(5)) })
    }

    @Test
    fun quickFlickSetsADirectionAndDropsTheRoute() {
        run()
        val start = player.cell
        // Takes the first of the four single steps that lands on an open cell.
        val dir = listOf(1 to 0, -1 to 0, 0 to -1, 0 to 1).first { maze.isPath(GridPos(start.col + it.first, start.row + it.second)) }
        val from = Desktop.at(start)
        val to = Desktop.at(GridPos(start.col + dir.first, start.row + dir.second))
        Desktop.gl {
            Desktop.down(from.x, from.y)
            Desktop.drag(to.x, to.y)
            // While the finger is down the short drag still builds a route; lifting it quickly
            // turns the gesture into a direction instead.
            assertFalse(player.route.isEmpty())
            Desktop.up(to.x, to.y)
            assertTrue(player.route.isEmpty())
        }
        assertEquals(dir, Desktop.get<Pair<Int, Int>?>("desiredDir"))
        assertEquals(1, Desktop.get<Int>("controlMode"))
        assertTrue(Desktop.until { player.cell != start && player.dir == dir })
    }

    @Test
    fun pelletFrightensGhostsAndEatingOneScores200() {
        run()
        val pellet = GridPos(1, 21)
        // Starting beside the pellet on a cell that is not a portal means the one-step route
        // cannot be a portal jump.
        place(maze.neighbors(pellet).first { it !in maze.portals })
        draw(pellet)
        assertTrue(Desktop.until { Desktop.get<Float>("frightenedUntil") > Desktop.get<Float>("clock") })
        assertTrue(Desktop.until { Desktop.get<List<Ghost>>("ghosts").all { it.visual != GhostVisual.NORMAL } })
        val before: Int = Desktop["score"]
        touchGhost(1)
        assertEquals(before + 200, Desktop.get<Int>("score"))
        assertEquals(maze.ghostStart, Desktop.get<List<Ghost>>("ghosts")[1].cell)
    }

    @Test
    fun ghostTouchCostsALifeShieldAbsorbsReviveRefillsLastLifeEnds() {
        run()
        val far = Desktop.at(GridPos(1, 1))
        place(GridPos(1, 1))
        // The finger goes down before the contact and stays down through it.
        Desktop.down(far.x, far.y)
        touchGhost(0)
        assertEquals(2, Desktop.get<Int>("lives"))
        assertEquals(maze.playerStart, player.cell)
        // The finger still down traces on from where the hero now stands.
        val next = Desktop.at(maze.neighbors(maze.playerStart).first())
        Desktop.gl {
            Desktop.drag(next.x, next.y)
            assertTrue(player.route.first() in maze.neighbors(player.cell))
        }
        Desktop.up(next.x, next.y)
        // The same run continues through each stage: a shield absorbs one touch, a revive charge
        // turns the last life into two, and with neither left the last life ends the game.
        Desktop["shields"] = 1
        touchGhost(0)
        assertEquals(0, Desktop.get<Int>("shields"))
        assertEquals(2, Desktop.get<Int>("lives"))
        Desktop["lives"] = 1
        Desktop["reviveCharges"] = 1
        touchGhost(0)
        assertEquals(0, Desktop.get<Int>("reviveCharges"))
        assertEquals(2, Desktop.get<Int>("lives"))
        assertEquals(St.PLAYING, Desktop.state())
        Desktop["lives"] = 1
        touchGhost(0)
        assertTrue(Desktop.waitFor(St.GAMEOVER))
    }

    @Test
    fun fruitAppearsAtHalfTheDotsAndItsEffectApplies() {
        run()
        // Removing half the dots plus four always crosses the halfway mark: with 100 dots, 54 are
        // removed and 46 remain.
        Desktop.gl { maze.dots.removeAll(maze.dots.shuffled().take(maze.dots.size / 2 + 4)) }
        assertTrue(Desktop.until { Desktop.get<GridPos?>("fruitCell") != null })
        val fruit: GridPos = Desktop["fruitCell"]!!
        // Kind 2 is forced so that the effect checked is fruitMagnetUntil, the field RulesTest
        // ties to kind 2.
        Desktop["fruitKind"] = 2
        place(maze.neighbors(fruit).first())
        draw(fruit)
        assertTrue(Desktop.until { Desktop.get<GridPos?>("fruitCell") == null })
        assertEquals(1, Desktop.gl { Prefs.getInt("st_fruits") })
        assertTrue(Desktop.get<Float>("fruitMagnetUntil") > Desktop.get<Float>("clock"))
        // A light vibration must have been requested at some point in the run.
        assertTrue("vibrate light" in Desktop.platform.lines)
    }

    @Test
    fun levelClearOffersUpgradesAndAChoiceLoadsTheNextLevel() {
        run()
        fun clearLevel() {
            val last = Desktop.gl {
                maze.dots.clear()
                maze.pellets.clear()
                // Leaves one dot next to the hero, off the portals, as the only thing left to eat.
                maze.neighbors(player.cell).first { it !in maze.portals }.also { maze.dots.add(it) }
            }
            draw(last)
            assertTrue(Desktop.waitFor(St.UPGRADE))
        }
        // The last dot eaten in the frame that a ghost reaches the hero clears the level at no cost;
        // the hero already stands on the dot's point, so the step lands whatever the frame's length.
        val p = Desktop.gl {
            maze.dots.clear()
            maze.pellets.clear()
            val last = maze.neighbors(player.cell).first { it !in maze.portals }.also { maze.dots.add(it) }
            val from = Desktop.at(player.cell)
            val p = Desktop.at(last)
            Desktop.down(from.x, from.y)
            Desktop.drag(p.x, p.y)
            player.pos.set(p)
            // Ghost 0 is released onto the same cell and point with its target cleared and
            // invulnerability off, so the touch and the last dot fall in the same frame.
            Desktop.get<List<Ghost>>("ghosts")[0].apply { released = true; cell = last; target = null; pos.set(p) }
            Desktop["invulnUntil"] = 0f
            p
        }
        assertTrue(Desktop.waitFor(St.UPGRADE))
        Desktop.up(p.x, p.y)
        assertEquals(3, Desktop.get<Int>("lives"))
        assertEquals(3, Desktop.get<List<*>>("upgradeChoices").size)
        assertTrue(Desktop.get<Float>("celebrateAge") >= 0f)
        // Two frames first, so upgradeRects holds the card bounds that were drawn.
        Desktop.frames(2)
        val r = Desktop.get<Array<Rectangle>>("upgradeRects")[0]
        // A finger that slides on the card while it lifts draws no route in the new level.
        Desktop.down(r.x + r.width / 2f, r.y + r.height / 2f)
        Desktop.drag(r.x + r.width / 2f + 40f, r.y + r.height / 2f)
        Desktop.up(r.x + r.width / 2f + 40f, r.y + r.height / 2f)
        assertTrue(Desktop.gl { player.route.isEmpty() })
        assertTrue(Desktop.waitFor(St.PLAYING))
        assertEquals(2, Desktop.get<Int>("level"))
        assertEquals(1, Desktop.gl { Prefs.getInt("st_upgrades") })
        // The new level brings a new maze, so the cached one is replaced before clearLevel uses
        // it.
        maze = Desktop["maze"]
        // Invulnerability was turned off for the staged touch, so it is raised again before
        // clearing level 2.
        Desktop["invulnUntil"] = 1e9f
        clearLevel()
        Desktop.frames(2)
        Desktop.tap("rUpgHome")
        assertTrue(Desktop.waitFor(St.HOME))
    }

    @Test
    fun pauseResumesOnATapAndGoesHome() {
        run()
        Desktop.frames(2)
        Desktop.tap("rPause")
        assertEquals(St.PAUSED, Desktop.state())
        val elapsed: Float = Desktop["levelElapsed"]
        // Timed effects wait out the pause.
        Desktop.gl { Desktop["frightenedUntil"] = Desktop.get<Float>("clock") + 0.2f }
        // Waits half a second of real time with no early stop, so frames run while paused and
        // levelElapsed must not move.
        Desktop.until(0.5f) { false }
        assertEquals(elapsed, Desktop.get<Float>("levelElapsed"))
        Desktop.tap(20f, 20f)
        assertEquals(St.PLAYING, Desktop.state())
        // The 0.2 s fright set before the wait is still running, so the pause did not use it up.
        assertTrue(Desktop.call("isFrightened") as Boolean)
        Desktop.frames(2)
        Desktop.tap("rPause")
        Desktop.frames(2)
        Desktop.tap("rHome")
        assertTrue(Desktop.waitFor(St.HOME))
    }

    @Test
    fun gameOverSavesTheRunAndRestarts() {
        run()
        // Score and lives are forced so that one touch ends the run with a known score to save.
        Desktop["score"] = 1234
        Desktop["lives"] = 1
        touchGhost(2)
        assertTrue(Desktop.waitFor(St.GAMEOVER))
        Desktop.gl {
            assertEquals(1234, Prefs.getInt("bestScore"))
            assertEquals(1, Prefs.getInt("bestLevel"))
            assertEquals("1234", Prefs.getStr("scoreHistory"))
            assertEquals(setOf("first"), Badges.unlocked())
        }
        Desktop.frames(2)
        Desktop.tap("rRestart")
        assertTrue(Desktop.waitFor(St.PLAYING))
        assertEquals(0, Desktop.get<Int>("score"))
        assertEquals(3, Desktop.get<Int>("lives"))
        // The restarted run has full lives again, so lives is forced to 1 once more for the second
        // game over.
        Desktop["lives"] = 1
        touchGhost(2)
        assertTrue(Desktop.waitFor(St.GAMEOVER))
        Desktop.frames(2)
        Desktop.tap("rHome")
        assertTrue(Desktop.waitFor(St.HOME))
    }
}
