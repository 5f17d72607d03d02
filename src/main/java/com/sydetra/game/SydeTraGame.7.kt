package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.FitViewport
import kotlin.math.min
import kotlin.math.sin

class SydeTraGame : ApplicationAdapter() {

    // ---- 屏幕状态 ----
    enum class St { HOME, PLAYING, PAUSED, UPGRADE, GAMEOVER, BADGES, HOWTO, LEADERBOARD }

    var state = St.HOME

    // ---- 渲染 ----
    private val layout = GlyphLayout()
    private var H: Float = 0f
    private var W: Float = 0f
    private lateinit var batch: SpriteBatch
    private lateinit var cam: OrthographicCamera
    private lateinit var shapes: ShapeRenderer
    private lateinit var viewport: FitViewport
    private var shakeMag = 0f

    private var updateDialog = false

    // ---- 关卡 ----
    private var level = 0
    private var clearedFlawless = false

    // ---- 粒子 ----
    private class Confetti(var x: Float, var y: Float, var vx: Float, var vy: Float, val color: Color) {
        var age = 0f
    }

    private val confetti = ArrayList<Confetti>()
    private var celebrateAge = 0f

    private val segments: List<Segment>

    // ============ 渲染更新 ============

    private fun drawCelebrate() {
        if (confetti.isNotEmpty()) {
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            for (p in confetti) {
                shapes.setColor(p.color)
                shapes.rect(p.x - 4f, p.y - 4f, 8f, 8f)
            }
            shapes.end()
        }
        val a = celebrateAge
        if (a in 0f..2.2f) {
            // Fades in over the first 0.3 s, holds, then fades out from 1.6 s to 2.2 s; at a = 1.9
            // alpha is (2.2 - 1.9) / 0.6 = 0.5.
            val alpha = (if (a < 0.3f) a / 0.3f else if (a > 1.6f) (2.2f - a) / 0.6f else 1f).coerceIn(0f, 1f)
            batch.begin()
            text("第 $level 关 · CLEAR!", W / 2, H * 0.82f, 38f, Color(0.5f, 1f, 0.7f, alpha))
            if (clearedFlawless) text("零失误 · 完美通关", W / 2, H * 0.77f, 18f, Color(1f, 0.85f, 0.4f, alpha))
            batch.end()
        }
    }

    // ---- 舞台光束（加色叠加的上层光效） ----
    private var clock = 0f

    private fun drawStageLights() {
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)  // 加色混合：叠加发光
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        // 4 道从顶部射下、随时间摆动的光束，色取自 segments
        for (b in 0..3) {
            // Beams start at 0.2, 0.4, 0.6 and 0.8 of W, and each tip sways up to 0.18 W either
            // side with its own phase.
            val sway = sin(clock * 0.5f + b * 1.7f) * W * 0.18f
            val ox = W * (0.2f + b * 0.2f)
            val tx = ox + sway
            val c = segments[b % segments.size].color
            shapes.setColor(c.r, c.g, c.b, 0.06f)
            shapes.triangle(ox - W * 0.045f, H, ox + W * 0.045f, H,
                tx, H * 0.45f)
        }
        shapes.end()
        // Restores normal alpha blending; without it everything drawn afterwards would stay
        // additive.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /** 统一位图字渲染 */
    private fun text(s: String, x: Float, y: Float, pt: Float, color: Color, align: Int = Align.center) {
        val fnt = Assets.font
        // Scales relative to a 48-unit base, so pt 24 draws at half size.
        fnt.data.setScale(pt / 48f)
        layout.setText(fnt, s, color, 0f, Align.left, false)
        val dx = when (align) {
            Align.right -> x - layout.width
            Align.center -> x - layout.width / 2
            else -> x
        }
        // Adds half the height so y is the vertical centre of the text, not its top.
        fnt.draw(batch, layout, dx, y + layout.height / 2)
    }

    /** 贴图；[tint] 非空时叠色（原色×tint） */
    private fun texAt(name: String, cx: Float, cy: Float, w: Float, h: Float, tint: Color? = null) {
        val t = Assets.tex(name) ?: return
        if (tint != null) batch.setColor(tint) else batch.setColor(1f, 1f, 1f, 1f)
        batch.draw(t, cx - w / 2, cy - h / 2, w, h)
        // Resets the colour so the tint does not carry over to later batch draws.
        batch.setColor(1f, 1f, 1f, 1f)
    }

    // 圆角矩形（ShapeRenderer 无内建圆角）
    private fun rrect(cx: Float, cy: Float, w: Float, h: Float, r: Float) {
        val x = cx - w / 2
        val y = cy - h / 2
        // Clamps the radius to half the shorter side so the edge rects never get a negative size.
        val rr = min(r, minOf(w, h) / 2)
        shapes.rect(x + rr, y, w - 2 * rr, h)
        shapes.rect(x, y + rr, rr, h - 2 * rr)
        shapes.rect(x + w - rr, y + rr, rr, h - 2 * rr)
        shapes.arc(x + rr, y + rr, rr, 180f, 90f)
        shapes.arc(x + w - rr, y + rr, rr, 270f, 90f)
        shapes.arc(x + w - rr, y + h - rr, rr, 0f, 90f)
        shapes.arc(x + rr, y + h - rr, rr, 90f, 90f)
    }

    // ---- 绘制 ----
    private fun draw() {
        Gdx.gl.glClearColor(0.04f, 0.04f, 0.07f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        Gdx.gl.glEnable(GL20.GL_BLEND)

        // 屏震：camera 偏移
        var ox = 0f; var oy = 0f
        if (shakeMag > 0f) {
            ox = (rand(100) / 100f - 0.5f) * shakeMag
            oy = (rand(100) / 100f - 0.5f) * shakeMag
        }
        cam.position.set(W / 2 + ox, H / 2 + oy, 0f)
        cam.update()
        viewport.apply()
        batch.projectionMatrix = cam.combined
        shapes.projectionMatrix = cam.combined

        // Overlay states draw on top of the running play field.
        when (state) {
            St.HOME -> drawHome()
            St.HOWTO -> drawHowto()
            St.LEADERBOARD -> drawLeaderboard()
            St.BADGES -> drawBadges()
            else -> {
                drawPlaying()
                when (state) {
                    St.PAUSED -> drawPause()
                    St.UPGRADE -> drawUpgrades()
                    St.GAMEOVER -> drawGameOver()
                    else -> {}
                }
            }
        }
        // These layers draw last so they cover every screen.
        drawFlash()
        if (updateDialog) drawUpdateDialog()

        drawTransition()
    }

    // 关卡配色：每 5 关轮换一个主题色，组内及每轮循环推移色相
    private fun wallColor(): Color {
        val base = segments[((level - 1) / 5) % segments.size].color
        val step = (level - 1) % 5
        val perCycle = ((level - 1) / (segments.size * 5)).toFloat()  // 每轮循环额外推移色相
        val hsv = FloatArray(3); base.toHsv(hsv)
        // With four segments, level 7 uses segment 1 at step 1 (hue +46.8°), and level 21 wraps to
        // segment 0 with one cycle of extra shift (also +46.8°).
        hsv[0] = (hsv[0] + step * 0.13f * 360f + perCycle * 0.13f * 360f) % 360f
        // Saturation moves from -0.10 to +0.10 across the group of five, but never drops below
        // 0.35.
        hsv[1] = (hsv[1] + (step - 2) * 0.05f).coerceIn(0.35f, 1f)
        hsv[2] = min(1f, hsv[2] + step * 0.05f)
        return Color().fromHsv(hsv).also { it.a = 1f }
    }

    /** 当前关卡底色：取墙色色相，固定饱和度与亮度 */
    private fun levelTint(): Color {
        // Keeps only the wall hue, so the tint follows the level theme.
        val hsv = FloatArray(3); wallColor().toHsv(hsv)
        return Color().fromHsv(hsv[0], 0.55f, 0.7f).also { it.a = 1f }
    }

}
