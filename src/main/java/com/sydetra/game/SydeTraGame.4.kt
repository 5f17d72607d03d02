package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.MathUtils
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class SydeTraGame(private val platform: Platform) : ApplicationAdapter() {
    // maze
    private lateinit var maze: Maze
    private var cellSize = 0f

    private val ghosts = ArrayList<Ghost>()

    // trail: cell → expiry time
    private val litExpiry = HashMap<GridPos, Float>()

    private val lastFear = HashMap<Ghost, Float>()   // 幽灵各自上次"吓到"动画的时间（冷却）
    private var frightenedTotal = 0.1f          // 本轮受惊持续秒数（反推剩余比例）

    private var dangerAlpha = 0f                 // 危险边缘晕影
    private var nearApproachMin = Float.MAX_VALUE
    private var nearMissCooldownUntil = 0f

    private class Burst(val x: Float, val y: Float, val color: Color) {
        var age = 0f
    }

    private val bursts = ArrayList<Burst>()

    private var levelElapsed = 0f
    private var invulnUntil = 0f
    private var frenzyUntil = 0f
    private var frenzyPrev: GridPos? = null

    /** 水果效果的反馈：飘字、爆炸粒子、音效与轻震动。 */
    private fun fx(g: SydeTraGame, x: Float, y: Float, txt: String, c: Color) {
        g.popup(txt, x, y, c, 24f)
        g.bursts += Burst(x, y, c); g.play("eatghost"); g.platform.vibrate("light")
    }

    // 西瓜·疯狂模式：持续 4 秒，清空路线并失去操控
    private fun startFrenzy() {
        frenzyUntil = clock + 4f
        frenzyPrev = null
        player.route.clear()
        controlMode = 0; desiredDir = null
        flash(Color(1f, 0.3f, 0.4f, 1f), "西瓜 · 失控!")
        popup("疯狂极速!", player.pos.x, player.pos.y, Color(1f, 0.35f, 0.4f, 1f), 28f)
        shakeMag = 14f
        play("pellet"); platform.vibrate("heavy")
    }

    private fun moveGhost(g: Ghost, dt: Float) {
        // 未到释放时间则不动
        if (!g.released) {
            g.released = levelElapsed >= g.releaseDelay
            if (!g.released) return
        }
        if (g.target == null) chooseGhostTarget(g)
        val target = g.target ?: return
        // Wrap and portal moves teleport straight to the target instead of sliding across the
        // board.
        if (maze.isWrap(g.cell, target) || maze.isPortalJump(g.cell, target)) {
            g.pos.set(point(target)); g.prevCell = g.cell; g.cell = target; g.target = null
            return
        }

        val tx = px(target); val ty = py(target)
        val dx = tx - g.pos.x; val dy = ty - g.pos.y
        val dist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        var speed = if (isFrightened()) currentGhostSpeed() * 0.70f else currentGhostSpeed()
        if (g.elite && !isFrightened()) {
            // Elite ghosts lunge at 1.95x for 1 s every 6 s and run at 1.25x otherwise.
            if (clock >= g.eliteNextLunge) {
                g.eliteLungeUntil = clock + 1.0f
                g.eliteNextLunge = clock + 6.0f
            }
            speed *= if (clock < g.eliteLungeUntil) 1.95f else 1.25f
        }
        val step = speed * cellSize * dt
        // The zero check keeps the else branch from dividing by zero.
        if (dist <= step || dist == 0f) {
            g.pos.set(tx, ty); g.prevCell = g.cell; g.cell = target; g.target = null
        } else { g.pos.x += dx / dist * step; g.pos.y += dy / dist * step }
    }

    // Pac-Man ghost AI: on reaching an intersection, pick the neighbour cell
    // (never back-tracking) that minimises straight-line distance to the target.
    private fun chooseGhostTarget(g: Ghost) {
        val all = maze.neighbors(g.cell)
        var options = all.filter { it != g.prevCell }   // no U-turns
        // At a dead end the previous cell is the only way out, so a U-turn is allowed.
        if (options.isEmpty()) options = maze.neighbors(g.cell)   // dead end
        if (options.isEmpty()) return

        if (isFrightened()) {
            // 受惊时：选离玩家最远的格子
            g.target = options.maxByOrNull { dist2(it, player.cell) }
            return
        }

        // 避开光迹未过期的格子；两种格子都有时幽灵受惊
        val clear = options.filter { (litExpiry[it] ?: 0f) <= clock }
        val fog = options.filter { (litExpiry[it] ?: 0f) > clock }
        if (clear.isNotEmpty() && fog.isNotEmpty()) {
            ghostFearReact(g)
            options = clear   // 优先走无光迹的格子
        } else if (clear.isNotEmpty()) {
            options = clear
        }

        val t = targetCell(g)
        g.target = options.minByOrNull { dist2(it, t) }
    }

    private fun ghostFearReact(g: Ghost) {
        val last = lastFear[g]
        if (last != null && clock - last < 0.7f) return  // 冷却
        lastFear[g] = clock
        // 记入徽章统计，并在幽灵头顶弹出"!"
        Badges.bump("st_scares")
        popup("!", g.pos.x, g.pos.y + cellSize * 0.55f, Color(0.35f, 0.95f, 1f, 1f), 24f)
    }

    /**
     * The first 7 s of every 27 s cycle is scatter time.
     */
    private fun inScatterPhase(): Boolean = (levelElapsed % 27f) < 7f

    private fun targetCell(g: Ghost): GridPos {
        if (inScatterPhase()) return g.scatterCorner
        return when (g.personality) {
            Personality.CHASER -> player.cell
            Personality.AMBUSHER ->
                GridPos(player.cell.col + player.dir.first * 4, player.cell.row + player.dir.second * 4)
            Personality.FLANKER -> {
                // 取玩家前方 2 格，再以其为中心对 CHASER 的位置作镜像
                val ahead = GridPos(player.cell.col + player.dir.first * 2, player.cell.row + player.dir.second * 2)
                val chaser = ghosts.firstOrNull { it.personality == Personality.CHASER }?.cell ?: player.cell
                // Mirror the chaser through the point ahead: ahead (10,5) and chaser (8,5) give
                // (12,5).
                GridPos(2 * ahead.col - chaser.col, 2 * ahead.row - chaser.row)
            }
            Personality.WANDERER ->
                if (dist2(g.cell, player.cell) > 64) player.cell else g.scatterCorner
        }
    }

    private fun updateGhostVisuals() {
        val remaining = frightenedUntil - clock
        for (g in ghosts) {
            val v = when {
                // In the last 2 s the sprite toggles every 1/6 s.
                isFrightened() && remaining < 2f && ((clock * 6).toInt() % 2 == 0) -> GhostVisual.FRIGHTENED_BLINK
                isFrightened() -> GhostVisual.FRIGHTENED
                g.released && Math.hypot((player.pos.x - g.pos.x).toDouble(),
                    (player.pos.y - g.pos.y).toDouble()).toFloat() < cellSize * 1.7f -> GhostVisual.TELEGRAPH
                else -> GhostVisual.NORMAL
            }
            g.visual = v
        }
    }

    private var frightFrac = 0f

    private fun updateFeedback() {
        // 受惊剩余比例（0~1）
        frightFrac = if (isFrightened())
            // Remaining share of the fright time, clamped to 0..1; with frightenedTotal 8 s and 2
            // s left this gives 0.25, and the max(0.1) floor keeps the division away from zero.
            MathUtils.clamp((frightenedUntil - clock) / max(0.1f, frightenedTotal), 0f, 1f) else 0f

        // 危险晕影：最近的已释放幽灵
        var nearest = Float.MAX_VALUE
        if (!isFrightened()) {
            for (g in ghosts) if (g.released) {
                nearest = min(nearest, hypot((player.pos.x - g.pos.x).toDouble(), (player.pos.y - g.pos.y).toDouble()).toFloat())
            }
        }
        val trigger = cellSize * 3.2f
        if (nearest < trigger) {
            // At half the trigger radius t is 0.5, so alpha pulses between 0.18 and 0.25; outside
            // the radius it fades by 0.08 per call.
            val t = 1f - nearest / trigger
            val pulse = (0.72f + 0.28f * sin(clock * 9f))
            dangerAlpha = 0.5f * t * pulse
        } else dangerAlpha = max(0f, dangerAlpha - 0.08f)

        // 好险！检测：接近过极近，现在又拉开了一段距离——说明第一时刻险些被吃
        if (nearest < nearApproachMin) nearApproachMin = nearest
        // Fires once the player has opened at least 0.45 cell beyond the closest approach seen so
        // far.
        if (nearest > nearApproachMin + cellSize * 0.45f) {
            // 刚刚走远
            if (nearApproachMin > cellSize * 0.55f && nearApproachMin < cellSize) {
                // 曾经进入过"好险"距离再拉开
                if (clock > nearMissCooldownUntil) {
                    timeScale = 0.35f; nearMissCooldownUntil = clock + 1.6f
                    popup("好险!", player.pos.x, player.pos.y, Color(1f, 0.9f, 0.4f, 1f), 22f)
                    flash(Color(1f, 0.5f, 0.3f, 1f))
                    platform.vibrate("light")
                }
            }
            // Restart tracking from the current distance so one approach triggers at most once.
            nearApproachMin = nearest
        }
        // Leaving the danger radius clears the record; while frightened nearest stays at
        // MAX_VALUE, so this always resets then.
        if (nearest > trigger) nearApproachMin = Float.MAX_VALUE

        // During invulnerability the player flickers, switching every 0.1 s.
        player.alpha = if (clock < invulnUntil && ((clock * 10).toInt() % 2 == 0)) 0.35f else 1f
    }

    private fun updateTrail() {
        // Removing through the iterator avoids a ConcurrentModificationException; removed cells
        // read as 0 and count as clear.
        val it = litExpiry.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value - clock <= 0f) it.remove()
        }
    }

}
