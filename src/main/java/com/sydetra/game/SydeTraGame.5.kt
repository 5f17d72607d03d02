package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import java.util.Random

// Part 5 of the SydeTraGame class. It covers collision checks with ghosts,
// level completion and upgrades, score history, and background music and wall marquee updates.
// The members it uses from other parts are:
//   private fun isFrightened(): Boolean
//   private fun rand(n: Int): Int
//   private fun point(p: GridPos): Vector2
//   private fun loadLevel()
//   private fun popup(text: String, x: Float, y: Float, color: Color, size: Float)
//   private fun flash(c: Color, txt: String)
//   private fun spawnConfetti()
//   class FadingMusic
//   private class Upgrade
//   private class WallMarquee
class SydeTraGame(private val platform: Platform) : ApplicationAdapter() {

    private lateinit var state: St

    private lateinit var maze: Maze

    private lateinit var player: Player

    private val ghosts = ArrayList<Ghost>()
    private var ghostSpeedMul = 1f
    private val bursts = ArrayList<Burst>()

    private val cellSize: Float
    private var W = 0f
    private var clock = 0f
    private var invulnUntil = 0f
    private var timeScale = 1f
    private var shakeMag = 0f
    private val tail = ArrayList<Vector2>()
    private var controlMode = 0
    private var desiredDir: Pair<Int, Int>? = null
    private var frightenedUntil = 0f
    private var frightenedBonus = 0f
    private var levelElapsed = 0f
    private var lastComboMult = 1
    private var fruitCell: GridPos? = null
    private var fruitLucky = false
    private var fruitSpeedUntil = 0f
    private var nearApproachMin = Float.MAX_VALUE
    private var magnet = false
    private var playerSpeedMul = 1f
    private var litDuration = 0f
    private var scoreMul = 1f
    private var comboWindow = 0f
    private var celebrateAge = 0f
    private val wallMarquees = ArrayList<WallMarquee>()
    private val upgradePool: List<Upgrade>
    private var rngState = 0L

    private var score = 0
    private var best = 0
    private var bestLevel = 0
    private var level = 0
    private var lives = 0
    private var reviveCharges = 0
    private var caughtThisLevel = false
    private var shields = 0
    private var clearedFlawless = false
    private var badgeToastAge = 0f
    private var newBadges: List<Badges.Item> = emptyList()
    private var frenzyUntil = 0f
    private var frenzyPrev: GridPos? = null

    private var soundEnabled = false

    private var dotCombo = 0
    private var ghostChain = 0
    private lateinit var upgradeChoices: List<Upgrade>

    private class Burst(val x: Float, val y: Float, val color: Color) {
        var age = 0f
    }

    enum class St {
        HOME,
        PLAYING,
        PAUSED,
        UPGRADE,
        GAMEOVER,
        BADGES,
        HOWTO,
        LEADERBOARD
    }

    private fun checkCollisions() {
        // During the invulnerability window set by resetPositions, no ghost can hurt the player or
        // be eaten.
        if (clock < invulnUntil) return
        // Contact counts when centres are closer than 0.55 of a cell, slightly over half a cell.
        val thresh = cellSize * 0.55f
        for (g in ghosts) {
            // Ghosts not yet released sit at the start cell and never collide.
            if (!g.released) continue
            if (player.pos.dst(g.pos) < thresh) {
                if (isFrightened()) {
                    // Points double with each ghost in the chain and cap at 1600: chain 0, 1, 2,
                    // 3+ gives 200, 400, 800, 1600. The chain is read before it is incremented.
                    var pts = minOf(200 shl ghostChain, 1600)
                    // The elite bonus applies after the cap, so one ghost can give up to 3200.
                    if (g.elite) pts *= 2
                    ghostChain++
                    score += pts
                    Badges.bump("st_ghosts")
                    Badges.maxv("st_chain", ghostChain)
                    val tc =
                        if (g.elite) Color(1f, 0.45f, 0.35f, 1f) else Color(0.5f, 0.95f, 1f, 1f)
                    popup(if (g.elite) "精英! +$pts" else "+$pts", g.pos.x, g.pos.y, tc, if (g.elite) 28f else 24f)
                    bursts.add(Burst(g.pos.x, g.pos.y, tc))
                    play("eatghost")
                    platform.vibrate(if (g.elite) "heavy" else "medium")
                    // The slow-motion and shake only start from the fourth ghost in a chain, or on
                    // any elite ghost.
                    if (ghostChain >= 3 || g.elite) {
                        timeScale = 0.4f
                        shakeMag = maxOf(shakeMag, 8f)
                    }
                    // A ghost is elite only until it is first eaten.
                    if (g.elite) g.elite = false
                    // An eaten ghost goes back to the start cell unreleased, so it cannot collide
                    // again this frame.
                    g.cell = maze.ghostStart
                    g.prevCell = maze.ghostStart
                    g.target = null
                    g.released = false
                    g.pos.set(point(maze.ghostStart))
                } else {
                    hitByGhost()
                    // Stop scanning, because the hit may have reset every ghost and the player.
                    return
                }
            }
        }
    }

    private fun hitByGhost() {
        // A shield absorbs the hit without costing a life or marking the level as caught.
        if (shields > 0) {
            shields--
            resetPositions()
            popup("护盾!", player.pos.x, player.pos.y, Color(0.4f, 0.9f, 1f, 1f), 26f)
            platform.vibrate("medium")
            return
        }
        play("death")
        platform.vibrate("error")
        caughtThisLevel = true
        shakeMag = 11f
        timeScale = 0.35f
        bursts.add(Burst(player.pos.x, player.pos.y, Color(1f, 0.35f, 0.35f, 1f)))
        lives--
        if (lives <= 0) {
            if (reviveCharges > 0) {
                reviveCharges--
                lives = 2
                resetPositions()
                flash(Color(0.5f, 1f, 0.6f, 1f), "复活!")
            } else {
                gameOver()
            }
        } else {
            resetPositions()
            flash(Color(1f, 0.3f, 0.3f, 1f), "被抓!")
            popup("被抓!", player.pos.x, player.pos.y, Color(1f, 0.3f, 0.3f, 1f), 26f)
        }
    }

    private fun resetPositions() {
        tail.clear()
        player.cell = maze.playerStart
        player.route.clear()
        player.dir = Pair(0, 0)
        player.pos.set(point(maze.playerStart))
        controlMode = 0
        desiredDir = null
        frightenedUntil = 0f
        levelElapsed = 0f
        dotCombo = 0
        ghostChain = 0
        lastComboMult = 1
        frenzyUntil = 0f
        frenzyPrev = null
        fruitSpeedUntil = 0f
        // The player gets 1.3 clock units of invulnerability after every reset.
        invulnUntil = clock + 1.3f
        nearApproachMin = Float.MAX_VALUE
        timeScale = 1f
        for (g in ghosts) {
            g.cell = maze.ghostStart
            g.prevCell = maze.ghostStart
            g.target = null
            g.released = false
            g.pos.set(point(maze.ghostStart))
            g.visual = GhostVisual.NORMAL
        }
    }

    private fun levelComplete() {
        if (score > best) {
            best = score
            Prefs.setInt("bestScore", best)
        }
        if (level > bestLevel) {
            bestLevel = level
            Prefs.setInt("bestLevel", bestLevel)
        }
        // A flawless badge needs a level cleared without losing a life. Hits absorbed by shields
        // still count as flawless.
        if (!caughtThisLevel) Badges.maxv("st_flawless", 1)
        checkBadges()
        fruitCell = null
        frenzyUntil = 0f
        frenzyPrev = null
        play("pellet")
        platform.vibrate("medium")
        bursts.add(Burst(W / 2f, maze.rows * cellSize * 0.5f, Color(0.5f, 1f, 0.7f, 1f)))
        startClearWallMarquee()
        clearedFlawless = !caughtThisLevel
        celebrateAge = 0f
        spawnConfetti()
        // The shuffle is seeded from rngState, so the same state always offers the same three
        // upgrades. A pool of fewer than three gives fewer choices.
        upgradeChoices = upgradePool.shuffled(Random(rngState)).take(3)
        state = St.UPGRADE
    }

    private fun applyUpgrade(key: String) {
        // The badge counter rises even when the key matches no branch below.
        Badges.bump("st_upgrades")
        when (key) {
            "fastfeet" -> playerSpeedMul *= 1.12f
            "slowtime" -> ghostSpeedMul *= 0.85f
            "magnet" -> magnet = true
            "frightlong" -> frightenedBonus += 2f
            "score" -> scoreMul *= 1.3f
            "life" -> lives++
            "longtrail" -> litDuration *= 1.5f
            "revive" -> reviveCharges++
            "combohold" -> comboWindow += 1f
            "luckyfruit" -> fruitLucky = true
            "shield" -> shields++
        }
    }

    private fun chooseUpgrade(u: Upgrade) {
        applyUpgrade(u.key)
        level++
        loadLevel()
    }

    private fun gameOver() {
        if (score > best) {
            best = score
            Prefs.setInt("bestScore", best)
        }
        if (level > bestLevel) {
            bestLevel = level
            Prefs.setInt("bestLevel", bestLevel)
        }
        Badges.bump("st_games")
        Badges.bump("st_score_cum", score)
        recordScore(score)
        checkBadges()
        play("death")
        state = St.GAMEOVER
    }

    private fun recordScore(s: Int) {
        // Zero and negative scores are never stored.
        if (s <= 0) return
        val cur =
            Prefs.getStr("scoreHistory").let {
                // Entries that do not parse as integers are dropped silently.
                if (it.isEmpty()) emptyList() else it.split(",").mapNotNull { p -> p.toIntOrNull() }
            }
        // Equal scores are kept as separate entries, and only the best ten survive.
        val top = (cur + s).sortedDescending().take(10)
        Prefs.setStr("scoreHistory", top.joinToString(","))
    }

    private fun topScores(): List<Int> =
        Prefs.getStr("scoreHistory").let {
            if (it.isEmpty()) emptyList()
            else it.split(",").mapNotNull { p -> p.toIntOrNull() }.sortedDescending().take(10)
        }

    private fun checkBadges() {
        val n = Badges.check()
        if (n.isNotEmpty()) {
            newBadges = n
            badgeToastAge = 0f
        }
    }

    private fun tierColor(t: Int): Color =
        when (t) {
            2 -> Color(0.75f, 0.8f, 0.95f, 1f)
            3 -> Color(1f, 0.78f, 0.3f, 1f)
            else -> Color(0.85f, 0.55f, 0.35f, 1f)
        }

    private fun tierTitle(l: Int): String =
        when {
            l < 5 -> "拾光者"
            l < 10 -> "织线者"
            l < 15 -> "逐光者"
            l < 20 -> "深行者"
            else -> "深渊行者"
        }

    private fun play(name: String) {
        if (soundEnabled) Assets.sound(name)?.play(0.7f)
    }

    private var bgm: com.badlogic.gdx.audio.Music? = null

    private var bgmIndex = 0

    private val fadingBgms = mutableListOf<FadingMusic>()

    private var bgmTargetVol = 0f

    private fun playBGM(i: Int) {
        // Wrap any index, negative ones too, into the three tracks 0..2.
        val idx = ((i % 3) + 3) % 3
        // Asking for the current track does nothing, so it does not restart.
        if (idx == bgmIndex) return
        // The outgoing track fades from its present volume instead of cutting off.
        bgm?.let { fadingBgms.add(FadingMusic(it, bgmVol)) }
        bgmIndex = idx
        val m = Assets.music("bgm${idx + 1}")
        // If the new track was still fading out, drop it from the fade list so the fade does not
        // stop it.
        fadingBgms.removeAll { it.music === m }
        bgmTargetVol = if (soundEnabled) 0.4f else 0f
        bgmVol = 0f
        bgm =
            m?.apply {
                isLooping = true
                volume = 0f
                play()
            }
    }

    private var bgmVol = 0f

    private fun updateBGM(dt: Float) {
        bgmTargetVol = if (soundEnabled) 0.4f else 0f
        bgm?.let {
            // The volume moves 1.6 per second, so going from 0 to 0.4 takes 0.25 s and never
            // overshoots.
            bgmVol = approach(bgmVol, bgmTargetVol, dt * 1.6f)
            it.volume = bgmVol
        }
        val it = fadingBgms.iterator()
        while (it.hasNext()) {
            val f = it.next()
            f.volume = (f.volume - dt * 1.6f).coerceAtLeast(0f)
            f.music.volume = f.volume
            // Faded tracks are stopped and removed once their volume is near zero.
            if (f.volume <= 0.001f) {
                f.music.stop()
                it.remove()
            }
        }
    }

    private fun approach(v: Float, target: Float, step: Float): Float =
        if (v < target) minOf(target, v + step) else maxOf(target, v - step)

    private fun applyBGMVolume() {
        // This only sets the target. updateBGM moves the actual volume toward it.
        bgmTargetVol = if (soundEnabled) 0.4f else 0f
    }

    private fun startClearWallMarquee() {
        wallMarquees.add(WallMarquee(clock, 0, 0.055f, 0.5f, 0.08f, 0.22f, true))
    }

    private fun startAmbientMarquee() {
        wallMarquees.add(WallMarquee(clock, rand(6), 0.05f, 0.45f, 0.12f, 0.35f, false))
    }

    private fun updateWallMarquees() {
        // The sweep covers cols + rows + 2 steps. A 20×15 maze gives 37 steps.
        val steps = maze.cols + maze.rows + 2
        val it = wallMarquees.iterator()
        while (it.hasNext()) {
            val m = it.next()
            val end = steps * m.step + m.onTime + m.fadeIn + m.fadeOut
            // A marquee is removed once its full sweep and all its timing phases have passed.
            if (clock - m.start > end) it.remove()
        }
    }
}
