package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class SydeTraGame(private val platform: Platform) : ApplicationAdapter() {

    private var clock = 0f
    private var controlMode = 1
    private var desiredDir: Pair<Int, Int>? = null
    private var dotCombo = 0
    private var frenzyPrev: GridPos? = null
    private var frightenedBonus = 0f
    private var frightenedUntil = 0f
    private var fruitCell: GridPos? = null
    private var fruitExpiry = 0f
    private var fruitKind = 0
    private var fruitLucky = false
    private var fruitMagnetUntil = 0f
    private var fruitSlowUntil = 0f
    private var fruitSpeedUntil = 0f
    private var fruitsSpawnedCount = 0
    private var ghostChain = 0
    private var lastDotTime = 0f
    private var magnet = false
    private lateinit var maze: Maze
    private lateinit var player: Player
    private var score = 0
    private var shields = 0
    private val cellSize: Float
    private val litExpiry = HashMap<GridPos, Float>()
    private var litDuration = 0f
    private var level = 0
    private var frightenedTotal = 0f
    private var totalDots = 0
    private var scoreMul = 1.0f
    private var comboWindow = 0f
    private var lastComboMult = 0

    private fun movePlayer(dt: Float) {
        if (isFrenzy()) {
            // 狂暴模式：随机游走，尽量不走回头路
            if (player.route.isEmpty()) {
                // Leaving out the cell just left stops frenzy wandering from turning back. At a
                // dead end this leaves nothing, so the fallback allows the reversal.
                var options = maze.neighbors(player.cell).filter { it != frenzyPrev }
                if (options.isEmpty()) {
                    options = maze.neighbors(player.cell)
                }
                if (options.isNotEmpty()) {
                    player.route.add(options[rand(options.size)])
                    // Records the cell being left, so the next random pick avoids stepping back
                    // into it.
                    frenzyPrev = player.cell
                }
            }
        } else if (player.route.isEmpty() && controlMode == 1) {
            val next = dirNext()
            if (next != null) {
                player.route.add(next)
            }
        }

        // With no route the player stands still, and the scale recovery below is skipped for this
        // frame. The tunnel and portal jumps also return before it.
        val next = player.route.firstOrNull() ?: return

        // 隧道：直接跳到另一侧
        if (maze.isWrap(player.cell, next)) {
            // After a wrap, landing anywhere but column 0 means the player left through the left
            // edge, so the facing becomes left.
            player.dir = Pair(if (next.col != 0) -1 else 1, 0)
            player.pos.set(point(next))
            player.cell = next
            player.route.removeAt(0)
            Badges.bump("st_tunnel")
            onPlayerEnter(next)
            return
        }

        // 传送门
        if (maze.isPortalJump(player.cell, next)) {
            player.pos.set(point(next))
            player.cell = next
            player.route.removeAt(0)
            onPlayerEnter(next)
            return
        }

        val tx = px(next)
        val ty = py(next)
        val dx = tx - player.pos.x
        val dy = ty - player.pos.y
        val dist = sqrt(dx * dx + dy * dy)
        val step = currentPlayerSpeed() * cellSize * dt
        // Moves toward the target at speed × cellSize × dt. When this step would reach or pass the
        // target, the player snaps onto it instead, so it never overshoots. The dist != 0 check
        // keeps the division well defined.
        if (dist > step && dist != 0f) {
            player.pos.x += dx / dist * step
            player.pos.y += dy / dist * step
        } else {
            player.dir = Pair(next.col - player.cell.col, next.row - player.cell.row)
            player.pos.set(tx, ty)
            player.cell = next
            player.route.removeAt(0)
            onPlayerEnter(next)
        }

        // 变身后的放大效果逐渐恢复
        if (player.scale > 1f) {
            // The pellet sets scale to 1.5, so at 1.6 per second it returns to 1 in about 0.31 s.
            player.scale = max(1f, player.scale - dt * 1.6f)
        }
    }

    private fun dirNext(): GridPos? {
        fun step(d: Pair<Int, Int>): GridPos =
            GridPos(player.cell.col + d.first, player.cell.row + d.second)

        val desired = desiredDir
        if (desired != null) {
            val next = step(desired)
            if (maze.isPath(next)) {
                player.dir = desired
                return next
            }
        }
        // Pair(0, 0) means no heading. Otherwise the player keeps going straight while the desired
        // turn is blocked.
        if (player.dir != Pair(0, 0)) {
            val next = step(player.dir)
            if (maze.isPath(next)) {
                return next
            }
        }
        return null
    }

    private fun onPlayerEnter(cell: GridPos) {
        litExpiry[cell] = clock + litDuration
        consume(cell, true)
        // 磁吸：顺带吃掉相邻格子的豆子
        if (magnet || fruitMagnetUntil > clock) {
            for (n in maze.neighbors(cell)) {
                if (maze.dots.contains(n)) {
                    consume(n, false)
                }
            }
        }
        eatFruitIfHere(cell)
        // This is checked after the magnet pulls, so dots eaten by the magnet can also finish the
        // level.
        if (maze.dots.isEmpty() && maze.pellets.isEmpty()) {
            levelComplete()
        }
    }

    private fun consume(cell: GridPos, sound: Boolean) {
        val eaten = maze.eatDot(cell)
        if (eaten == -1) {
            // 能量豆：进入变身状态
            frightenedTotal = max(3f, 7f - level * 0.4f) + frightenedBonus
            frightenedUntil = clock + frightenedTotal
            ghostChain = 0
            popup("\u53d8\u8eab!", player.pos.x, player.pos.y, Color(0.5f, 0.9f, 1f, 1f), 30f)
            player.scale = 1.5f
            play("pellet")
            platform.vibrate("medium")
        } else if (eaten > 0) {
            if (sound) {
                // The streak continues only if this dot comes within comboWindow of the previous
                // one. Otherwise it restarts at 1.
                dotCombo = if (clock - lastDotTime <= comboWindow) dotCombo + 1 else 1
                lastDotTime = clock
                Badges.maxv("st_combo", dotCombo)
                // For example, eaten = 10 with a combo of 25 gives ×3, so 30 points at scoreMul
                // 1.0, and 60 in frenzy.
                val gained = (eaten * comboMult() * scoreMul).toInt()
                score += if (isFrenzy()) gained * 2 else gained
                play("eat")
                val mult = comboMult()
                // Announces each time the multiplier reaches a new tier. lastComboMult falls back
                // to 1 when the streak breaks, so tier 2 is announced again later.
                if (mult > lastComboMult && mult >= 2) {
                    popup(
                        "\u8fde\u51fb \u00d7$mult!", player.pos.x, player.pos.y + cellSize * 0.4f,
                        Color(1f, 0.78f, 0.25f, 1f), 30f
                    )
                    play("pellet")
                    platform.vibrate("light")
                } else if (dotCombo >= 10 && dotCombo % 10 == 0) {
                    popup(
                        "\u8fde\u51fb $dotCombo!  \u00d7$mult", player.pos.x, player.pos.y,
                        Color(1f, 0.7f, 0.2f, 1f), 22f
                    )
                }
                lastComboMult = mult
            } else {
                // Dots pulled in by the magnet neither extend the streak nor use the combo
                // multiplier.
                score += (eaten * scoreMul).toInt()
            }
            Badges.bump("st_dots")
        }
    }

    // 每 10 连击倍率 +1，最高 ×5
    private fun comboMult(): Int = min(dotCombo / 10, 4) + 1

    private fun updateFruit(dt: Float) {
        val remaining = maze.dots.size + maze.pellets.size
        val progress = if (totalDots > 0) (totalDots - remaining).toFloat() / totalDots else 0f
        // 按吃豆进度触发水果出现
        val thresholds = if (fruitLucky) floatArrayOf(0.3f, 0.62f) else floatArrayOf(0.5f)
        // Thresholds are used in order, one per spawn. A threshold crossed while a fruit is still
        // out waits until that fruit is gone.
        if (fruitsSpawnedCount < thresholds.size && fruitCell == null && progress >= thresholds[fruitsSpawnedCount]) {
            spawnFruit()
        }
        if (fruitCell != null && clock > fruitExpiry) {
            fruitCell = null
        }
    }

    private fun spawnFruit() {
        // Counted before the empty check, so a threshold is used up even when no dot is left to
        // host the fruit.
        fruitsSpawnedCount++
        val dots = maze.dots.toList()
        if (dots.isEmpty()) return
        fruitCell = dots[rand(dots.size)]
        // When rand(10) returns 0 the fruit is kind 5, which starts frenzy. Otherwise it is one of
        // kinds 0–4.
        fruitKind = if (rand(10) != 0) rand(5) else 5
        fruitExpiry = clock + 9f
    }

    private fun eatFruitIfHere(cell: GridPos) {
        if (cell != fruitCell) return
        Badges.bump("st_fruits")
        applyFruitEffect(fruitKind)
        fruitCell = null
    }

    private fun applyFruitEffect(idx: Int) {
        fun fx(x: Float, y: Float, text: String, color: Color) {
            popup(text, x, y, color, 26f)
        }

        val x = player.pos.x
        val y = player.pos.y
        when (idx) {
            0 -> {
                score += 600
                fx(x, y, "\u6a31\u6843 +600", Color(1f, 0.5f, 0.6f, 1f))
            }
            1 -> {
                score += 200
                fruitSlowUntil = clock + 6f
                fx(x, y, "\u6a59\u5b50 \u00b7 \u9b3c\u51cf\u901f", Color(1f, 0.7f, 0.3f, 1f))
            }
            2 -> {
                score += 200
                fruitMagnetUntil = clock + 7f
                fx(x, y, "\u8461\u8404 \u00b7 \u78c1\u5438", Color(0.7f, 0.5f, 1f, 1f))
            }
            3 -> {
                score += 200
                shields++
                fx(x, y, "\u8349\u8393 \u00b7 \u62a4\u76fe+1", Color(1f, 0.4f, 0.55f, 1f))
            }
            4 -> {
                score += 200
                fruitSpeedUntil = clock + 6f
                fx(x, y, "\u871c\u6843 \u00b7 \u75be\u901f", Color(1f, 0.6f, 0.5f, 1f))
            }
            else -> startFrenzy()
        }
    }
}
