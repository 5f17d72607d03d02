/*
 * Rule-level tests that call private game methods directly by reflection instead of playing
 * through touch. @Before starts a fresh run on the shared desktop window before every test and
 * keeps its maze and player. Most tests do all their work inside one GL block, so game time stands
 * still while fields are set and methods are called, which keeps expiry times and scores exact.
 */
package com.sydetra.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class RulesTest {
    private lateinit var maze: Maze
    private lateinit var player: Player
    private val clock get() = Desktop.get<Float>("clock")

    @Before
    fun run() {
        Desktop.startRun()
        maze = Desktop["maze"]
        player = Desktop["player"]
    }

    @Test
    fun badgesOnOneKeyUnlockTogetherAndNothingNewWritesNothing() = Desktop.gl {
        Prefs.setInt("bestLevel", 12)
        // bestLevel 12 satisfies both d5 and d10, and one check() unlocks them together in that
        // order.
        assertEquals(listOf("d5", "d10"), Badges.check().map { it.id })
        assertEquals(setOf("d5", "d10"), Badges.unlocked())
        // The saved list is rewritten with empty entries; since nothing is new, check() must leave
        // that exact string as it is.
        Prefs.setStr("badges", "d5,,d10,")
        assertEquals(emptyList<Badges.Item>(), Badges.check())
        assertEquals("d5,,d10,", Prefs.getStr("badges"))
    }

    @Test
    fun scoreHistoryKeepsTheTopTenAndNoZero() {
        Desktop.call("recordScore", 0)
        assertEquals("", Desktop.gl { Prefs.getStr("scoreHistory") })
        // Sorted from high to low the twelve scores are 100 … 20, 10, 10, 5; only the first ten
        // are kept, so one 10 and the 5 are dropped.
        for (s in listOf(50, 10, 70, 10, 90, 30, 20, 80, 60, 40, 100, 5)) Desktop.call("recordScore", s)
        assertEquals("100,90,80,70,60,50,40,30,20,10", Desktop.gl { Prefs.getStr("scoreHistory") })
    }

    @Test
    fun comboMultiplierGrowsEveryTenDotsUpToFiveAndBreaksAfterItsWindow() = Desktop.gl {
        val dots = maze.dots.toList()
        // Each call sets the combo count and the time since the last dot, then returns the score
        // gained from one consume.
        fun eat(i: Int, combo: Int, sinceLast: Float, sound: Boolean = true): Int {
            Desktop["dotCombo"] = combo
            Desktop["lastDotTime"] = clock - sinceLast
            val before: Int = Desktop["score"]
            Desktop.call("consume", dots[i], sound)
            return Desktop.get<Int>("score") - before
        }
        // From combo 0 the dot is the first and scores 10; 19 + 1 = 20 gives 20 / 10 = 2, so 10 ×
        // 3 = 30; 60 + 1 = 61 hits the cap of 4, giving 50; 1.6 s after the last dot the window
        // has passed, so the combo restarts at 1 and scores 10.
        assertEquals(10, eat(0, 0, 0f))
        assertEquals(30, eat(1, 19, 1f))
        assertEquals(50, eat(2, 60, 0f))
        assertEquals(10, eat(3, 60, 1.6f))
        assertEquals(1, Desktop.get<Int>("dotCombo"))
        // Dots pulled in by the magnet don't use the combo.
        assertEquals(10, eat(4, 60, 0f, sound = false))
        assertEquals(60, Desktop.get<Int>("dotCombo"))
    }

    @Test
    fun ghostPointsDoubleUpTo1600AndEliteDoublesAfterTheCap() {
        val ghosts: List<Ghost> = Desktop["ghosts"]
        fun eatGhost(i: Int, chain: Int, elite: Boolean): Int {
            val before: Int = Desktop["score"]
            val g = Desktop.gl {
                Desktop["frightenedUntil"] = clock + 5f
                Desktop["ghostChain"] = chain
                Desktop["invulnUntil"] = 0f
                ghosts[i].apply { this.elite = elite; released = true; pos.set(player.pos) }
            }
            assertTrue(Desktop.until { !g.released })
            Desktop["invulnUntil"] = 1e9f
            return Desktop.get<Int>("score") - before
        }
        // The results fit 200 × 2^chain capped at 1600: chain 1 gives 400, chain 4 would give 3200
        // and is held at 1600, and an elite ghost at chain 5 doubles the cap to 3200.
        assertEquals(400, eatGhost(0, 1, false))
        assertEquals(1600, eatGhost(1, 4, false))
        assertEquals(3200, eatGhost(2, 5, true))
        assertEquals(false, ghosts[2].elite)
        assertEquals(6, Desktop.get<Int>("ghostChain"))
    }

    @Test
    fun eachUpgradeKeyApplies() {
        val pool: List<Any> = Desktop["upgradePool"]
        val keys = pool.map { it.javaClass.getDeclaredField("key").apply { isAccessible = true }.get(it) as String }
        val effects = mapOf<String, Pair<String, Any>>(
            "magnet" to ("magnet" to true), "slowtime" to ("ghostSpeedMul" to 0.85f),
            "longtrail" to ("litDuration" to 3.2f * 1.5f), "shield" to ("shields" to 1), "life" to ("lives" to 4),
            "fastfeet" to ("playerSpeedMul" to 1.12f), "score" to ("scoreMul" to 1.3f),
            "frightlong" to ("frightenedBonus" to 2f), "revive" to ("reviveCharges" to 1),
            "combohold" to ("comboWindow" to 2.5f), "luckyfruit" to ("fruitLucky" to true)
        )
        assertEquals(effects.keys, keys.toSet())
        for (key in keys) {
            Desktop.call("applyUpgrade", key)
            val (field, value) = effects.getValue(key)
            // Each key is applied once, in pool order, on the same fresh run, so the expected
            // values are single applications to run defaults: longtrail gives 3.2 × 1.5 = 4.8 and
            // life takes 3 lives to 4.
            assertEquals(key, value, Desktop[field])
        }
        assertEquals(keys.size, Desktop.gl { Prefs.getInt("st_upgrades") })
    }

    @Test
    fun eachFruitKindHasItsEffectAndAFruitExpires() {
        val speed = Desktop.call("currentGhostSpeed") as Float
        // Every effect is applied inside this one block, so clock stays at t and each expiry can
        // be compared exactly.
        Desktop.gl {
            val t = clock
            val score: Int = Desktop["score"]
            fun eat(kind: Int, field: String): Float {
                Desktop.call("applyFruitEffect", kind)
                return Desktop.get<Number>(field).toFloat()
            }
            assertEquals(score + 600f, eat(0, "score"))
            assertEquals(t + 6f, eat(1, "fruitSlowUntil"))
            assertEquals(t + 7f, eat(2, "fruitMagnetUntil"))
            assertEquals(1f, eat(3, "shields"))
            assertEquals(t + 6f, eat(4, "fruitSpeedUntil"))
            assertEquals(t + 4f, eat(5, "frenzyUntil"))
        }
        // Of all the effects now active, the only change to ghost speed is a halving.
        assertEquals(speed * 0.5f, Desktop.call("currentGhostSpeed") as Float, 1e-4f)
        assertTrue(Desktop.call("isFrenzy") as Boolean)

        Desktop.gl {
            Desktop["fruitCell"] = maze.dots.first()
            Desktop["fruitExpiry"] = clock - 1f
        }
        Desktop.frames(2)
        assertNull(Desktop.get<GridPos?>("fruitCell"))
    }

    @Test
    fun ghostsWaitTheirDelayScatterThenChaseByPersonalityAndAvoidLitCells() = Desktop.gl {
        val ghosts: List<Ghost> = Desktop["ghosts"]
        assertEquals(listOf(true, false, false, false), ghosts.map { it.released })
        fun target(g: Ghost) = Desktop.call("targetCell", g) as GridPos
        // At 3 s into the level every ghost aims at its scatter corner; at 10 s each chases by its
        // own rule.
        Desktop["levelElapsed"] = 3f
        ghosts.forEach { assertEquals(it.scatterCorner, target(it)) }
        Desktop["levelElapsed"] = 10f
        // With the hero at (7, 11) facing +x, ghost 1's (11, 11) is four cells ahead, and ghost
        // 2's (13, 11) is checked with ghost 0 placed at (5, 11).
        player.cell = GridPos(7, 11)
        player.dir = 1 to 0
        ghosts[0].cell = GridPos(5, 11)
        assertEquals(GridPos(7, 11), target(ghosts[0]))
        assertEquals(GridPos(11, 11), target(ghosts[1]))
        assertEquals(GridPos(13, 11), target(ghosts[2]))
        // Ghost 3 chases from (7, 1), ten rows from the hero, but aims at its corner from (7, 13),
        // two rows away.
        ghosts[3].cell = GridPos(7, 1)
        assertEquals(GridPos(7, 11), target(ghosts[3]))
        ghosts[3].cell = GridPos(7, 13)
        assertEquals(ghosts[3].scatterCorner, target(ghosts[3]))

        val fork = (0 until maze.rows).flatMap { r -> (0 until maze.cols).map { GridPos(it, r) } }
            .first { maze.isPath(it) && it !in maze.portals && maze.neighbors(it).size >= 3 }
        val ways = maze.neighbors(fork)
        val g = ghosts[0].apply { cell = fork; prevCell = fork; target = null }
        val lit: HashMap<GridPos, Float> = Desktop["litExpiry"]
        // Every way except the first is lit for 3 s, leaving ways[0] as the only unlit exit;
        // taking it is counted as one scare.
        ways.drop(1).forEach { lit[it] = clock + 3f }
        Desktop.call("chooseGhostTarget", g)
        assertEquals(ways[0], g.target)
        assertEquals(1, Prefs.getInt("st_scares"))
    }
}
