package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.Align

class SydeTraGame(
    val platform: Platform,
    private val maxRouteLen: Int,
    private val flashCol: Color,
) : ApplicationAdapter() {

    enum class St { HOME, PLAYING, PAUSED, UPGRADE, GAMEOVER, BADGES, HOWTO, LEADERBOARD }
    var state = St.HOME
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private var screenWidth = 0f
    private var screenHeight = 0f
    private var bgm: Music? = null
    private lateinit var maze: Maze
    private lateinit var player: Player
    private var clock = 0f
    private var badgeScroll = 0f
    // 描摹路线当前末端所在的格子
    private var lastTraced = GridPos(0, 0)
    private var updateInfo: UpdateInfo? = null
    private var updateBusy = false

    private val fadingBgms = ArrayList<FadingMusic>()
    private var updateError = false
    // 更新弹窗的状态文本
    private var updateMsg: String? = null
    // 全屏闪光
    private var flashAge = 0f
    private var flashLife = 0f
    private var flashText: String? = null

    // 当前展开详情的徽章 id
    private var badgeDetailId: String? = null

    // 一次性飞行气泡
    private class Popup(var x: Float, var y: Float, val text: String, val color: Color, val size: Float) {
        var age = 0f
    }
    private val popups = ArrayList<Popup>()

    private class Confetti(var x: Float, var y: Float, var vx: Float, var vy: Float, val color: Color) {
        var age = 0f
    }

    private val confetti = ArrayList<Confetti>()

    // 墙面跑马灯
    private val wallMarquees = ArrayList<WallMarquee>()

    // 转场:幕布落下 → 执行切换回调 → 幕布移开
    private var transitioning = false
    private var transitionAge = 0f
    private var transitionApplied = false
    private var transitionChange: (() -> Unit)? = null

    // 更新检查弹窗
    private var updateDialog = false

    // 跑马灯沿不同方向推进时,格子 (c, r) 的先后序号
    private fun wallMetric(mode: Int, c: Int, r: Int): Int = when (mode) {
        0 -> c + r
        1 -> maze.cols - c + r
        2 -> c
        3 -> maze.cols - c
        4 -> r
        else -> maze.rows - r
    }

    private fun wallPulse(c: Int, r: Int): WallPulse {
        var strongHit = false
        var best = 0f
        for (m in wallMarquees) {
            // Each cell starts later by its metric times step, so the pulse sweeps across the
            // maze. Cells outside the fade-in, on and fade-out window are skipped.
            val t = clock - m.start - wallMetric(m.mode, c, r) * m.step
            if (t < 0f || t > m.fadeIn + m.onTime + m.fadeOut) continue
            val k = (if (t < m.fadeIn) {
                t / m.fadeIn
            } else if (t < m.fadeIn + m.onTime) {
                1f
            } else {
                1f - (t - m.fadeIn - m.onTime) / m.fadeOut
            }).coerceIn(0f, 1f)
            // Weak marquees peak at 0.72, so a strong one always wins where both overlap.
            val v = if (m.strong) k else 0.72f * k
            if (v > best) best = v
            // strongHit is set only while a strong marquee is visibly lit.
            if (m.strong && k > 0.01f) strongHit = true
        }
        return WallPulse(best, strongHit)
    }

    private fun blend(a: Color, b: Color, t: Float): Color {
        val k = t.coerceIn(0f, 1f)
        return Color(a.r + (b.r - a.r) * k, a.g + (b.g - a.g) * k, a.b + (b.b - a.b) * k, a.a + (b.a - a.a) * k)
    }

    // 转场进行中再次请求时直接执行切换
    private fun transition(change: () -> Unit) {
        // A nested request runs its change at once. The pending change still runs at 0.3s.
        if (transitioning) {
            change()
            return
        }
        transitioning = true
        transitionAge = 0f
        transitionApplied = false
        transitionChange = change
    }

    private fun updateTransition(dt: Float) {
        if (!transitioning) return
        transitionAge += dt
        // The change runs once, at 0.3s, when the curtain fully covers the screen (topY = 0).
        if (!transitionApplied && transitionAge >= 0.3f) {
            transitionApplied = true
            transitionChange?.invoke()
            transitionChange = null
        }
        if (transitionAge >= 0.64f) {
            transitioning = false
            transitionAge = 0f
            transitionApplied = false
            transitionChange = null
        }
    }

    private fun openUpdateDialog(info: UpdateInfo) {
        updateInfo = info
        updateError = false
        updateMsg = "发现新版本"
        updateDialog = true
    }

    private fun manualCheck() {
        // This ignores clicks while a check is still in flight.
        if (updateBusy) return
        updateBusy = true
        updateError = false
        updateInfo = null
        updateMsg = "正在检查更新…"
        updateDialog = true
        UpdateChecker.check(platform.currentVersionCode()) { st, info ->
            updateBusy = false
            when (st) {
                UpdateStatus.AVAILABLE -> {
                    updateInfo = info
                    updateError = false
                    updateMsg = "发现新版本"
                }
                UpdateStatus.UP_TO_DATE -> {
                    updateInfo = null
                    updateError = false
                    updateMsg = "已是最新版本 (${platform.currentVersionName()})"
                }
                else -> {
                    updateInfo = null
                    updateError = true
                    updateMsg = "检查失败：连不上更新服务器"
                }
            }
        }
    }

    override fun dispose() {
        bgm?.stop()
        // Music that is still fading out must be stopped too.
        for (f in fadingBgms) f.music.stop()
        batch.dispose()
        shapes.dispose()
        Assets.dispose()
    }

    // 延长描摹:从上一格沿迷宫路径延伸到 p,超出剩余长度的部分截掉
    private fun extendTrace(x: Float, y: Float) {
        val p = nearestPath(gridPosAt(x, y)) ?: return
        if (p == lastTraced) return
        val budget = maxRouteLen - player.route.size
        if (budget <= 0) return
        val seg = maze.path(lastTraced, p)
        if (seg.isEmpty()) return
        // The trace is cut at the remaining budget. With budget 3 and a 5-cell segment, only the
        // first 3 cells are kept. Here budget > 0 and seg is not empty, so keep is never empty.
        val keep = seg.take(budget)
        player.route.addAll(keep)
        // The next extension starts from the last kept cell, not from p.
        lastTraced = keep.lastOrNull() ?: lastTraced
    }

    internal fun openBadges() {
        state = St.BADGES
        badgeScroll = 0f
        badgeDetailId = null
    }

    private fun popup(text: String, x: Float, y: Float, color: Color, size: Float) {
        // Popups beyond 30 are dropped silently.
        if (popups.size < 30) popups.add(Popup(x, y, text, color, size))
    }

    private fun flash(c: Color, txt: String? = null) {
        // This writes into the Color passed to the constructor, so that shared instance changes
        // too.
        flashCol.set(c)

        flashAge = 0f
        flashLife = 0.45f
        flashText = txt
    }

    private fun spawnConfetti() {
        // A new burst replaces any pieces still falling.
        confetti.clear()
        val pal = arrayOf(
            Color(1f, 0.4f, 0.45f, 1f),
            Color(0.4f, 0.95f, 1f, 1f),
            Color(1f, 0.85f, 0.35f, 1f),
            Color(0.5f, 1f, 0.7f, 1f),
            Color(0.7f, 0.5f, 1f, 1f),
        )
        repeat(70) {
            confetti.add(Confetti(rand(screenWidth.toInt()).toFloat(), screenHeight + rand(40), (rand(120) - 60).toFloat(), -(140 + rand(160)).toFloat(), pal[rand(pal.size)]))
        }
    }

    private fun updateConfetti(dt: Float) {
        // Iterating backwards keeps removeAt from skipping the next element.
        for (i in confetti.size - 1 downTo 0) {
            val c = confetti[i]
            c.age += dt
            c.vy -= 220f * dt
            c.x += c.vx * dt
            c.y += c.vy * dt
            // A piece is dropped once it is 20 units below the screen or older than 3s.
            if (c.y < -20f || c.age > 3f) confetti.removeAt(i)
        }
    }

    // 全屏闪光与提示文字
    private fun drawFlash() {
        if (flashLife <= 0f) return
        // Alpha fades linearly from 1 to 0 over flashLife.
        val k = (1f - flashAge / flashLife).coerceIn(0f, 1f)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(flashCol.r, flashCol.g, flashCol.b, 0.32f * k)
        shapes.rect(0f, 0f, screenWidth, screenHeight)
        shapes.end()
        flashText?.let { s ->
            batch.begin()
            text(s, screenWidth / 2f, screenHeight * 0.66f, 40f, Color(flashCol.r, flashCol.g, flashCol.b, k), Align.center)
            batch.end()
        }
    }

    private fun drawTransition() {
        if (!transitioning) return
        // The curtain rises from below over 0.3s, holds for 0.04s, then slides up over 0.3s and
        // ends at 0.64s. For example, at 0.15s topY = -screenHeight / 2.
        val topY = if (transitionAge < 0.3f) {
            -screenHeight + screenHeight * (transitionAge / 0.3f)
        } else if (transitionAge < 0.34f) {
            0f
        } else {
            screenHeight * ((transitionAge - 0.3f - 0.04f) / 0.3f).coerceIn(0f, 1f)
        }
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.04f, 0.05f, 0.1f, 1f)
        shapes.rect(0f, topY, screenWidth, screenHeight)
        // 顶缘亮线 + 叠加发光带
        shapes.setColor(0.4f, 0.95f, 1f, 0.98f)
        shapes.rect(0f, screenHeight + topY - 3f, screenWidth, 3f)
        shapes.end()
        // Additive blending makes the glow band brighten what lies under it. The normal alpha
        // blend is restored below, and later draws rely on it.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.4f, 0.95f, 1f, 0.18f)
        shapes.rect(0f, topY + screenHeight - 10f, screenWidth, 20f)
        shapes.end()
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

}
