package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Align
import kotlin.math.max

class SydeTraGame(private val platform: Platform) : ApplicationAdapter() {
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private lateinit var maze: Maze
    private var screenWidth = 0f
    private var screenHeight = 0f
    private var cellSize = 0f
    private var topMargin = 0f

    private var level = 0
    private var score = 0
    private var lives = 0

    private var bannerText: String? = null
    private var bannerLife = 0f; private var bannerAge = 0f; private var bannerColor = Color.WHITE
    private var clock = 0f

    private val popups = ArrayList<Popup>()
    private val bursts = ArrayList<Burst>()
    private val homeSparks = ArrayList<Spark>()

    private val rStart = Rectangle()
    private val rLb = Rectangle()
    private val rBadge = Rectangle()
    private val rHowto = Rectangle()
    private val rSound = Rectangle()
    private val rUpdate = Rectangle()
    private val rPrivacy = Rectangle()
    private val rSupport = Rectangle()
    private val rPause = Rectangle()
    private var soundEnabled = false

    private class Burst(val x: Float, val y: Float, val color: Color) { var age = 0f }

    private class Popup(var x: Float, var y: Float, val text: String, val color: Color, val size: Float) {
        var age = 0f
    }

    private class Spark(var x: Float, var y: Float, var vy: Float, var size: Float)

    // ---------------- HUD ----------------
    private fun drawHUD() {
        /**
         * The HUD bar sits directly above the maze.
         */
        val y0 = maze.rows * cellSize
        val seg = currentSegment()
        /**
         * The pause button is centred vertically in the top bar and sits 16 px from the right
         * edge.
         */
        rPause.set(screenWidth - 162f, y0 + topMargin * 0.5f - 38f, 146f, 76f)

        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.08f, 0.09f, 0.14f, 0.9f)
        rrect(screenWidth / 2f, y0 + topMargin / 2f, screenWidth - 16f, topMargin - 16f, 16f)
        shapes.setColor(0.45f, 0.6f, 1f, 0.6f)
        /**
         * This slightly larger rectangle behind the button forms a 2 px border.
         */
        rrect(rPause.x + rPause.width / 2f, rPause.y + rPause.height / 2f, rPause.width + 4f, rPause.height + 4f, 16f)
        shapes.setColor(0.18f, 0.22f, 0.38f, 1f)
        rrect(rPause.x + rPause.width / 2f, rPause.y + rPause.height / 2f, rPause.width, rPause.height, 14f)
        shapes.end()

        batch.begin()
        text(score.toString(), 24f, y0 + topMargin * 0.66f, 34f, Color(1f, 1f, 1f, 1f), Align.left)
        text("第 $level 层 · ${seg.name}", 24f, y0 + topMargin * 0.30f, 16f, seg.color, Align.left)

        /**
         * The count is clamped because String.repeat throws on a negative count.
         */
        val hearts = "♥".repeat(max(0, lives))
        text(hearts, screenWidth * 0.52f, y0 + topMargin * 0.5f, 22f, Color(1f, 0.4f, 0.45f, 1f), Align.center)
        text("‖ 暂停", rPause.x + rPause.width / 2f, rPause.y + rPause.height / 2f, 22f, Color(0.8f, 0.88f, 1f, 1f), Align.center)

        bannerText?.let {
            val t = bannerAge
            // The banner fades in over 0.3 s and out over its last 0.5 s. For example, with
            // bannerLife 2 and age 1.75 the alpha is 0.5. The clamp keeps alpha in range past the
            // end or when the two fades overlap.
            val alpha = if (t < 0.3f) t / 0.3f else if (t > bannerLife - 0.5f) (bannerLife - t) / 0.5f else 1f
            text(it, screenWidth / 2f, y0 * 0.62f, 30f, Color(bannerColor.r, bannerColor.g, bannerColor.b, alpha.coerceIn(0f, 1f)), Align.center)
        }
        batch.end()
    }

    private fun drawPopupsAndBursts() {
        if (bursts.isNotEmpty()) {
            shapes.begin(ShapeRenderer.ShapeType.Line)
            Gdx.gl.glLineWidth(3f)
            for (b in bursts) {
                // Alpha falls from 1 at age 0 to 0 at age 0.5, while the radius grows from 10 to
                // 55.
                val t = b.age / 0.5f
                shapes.setColor(b.color.r, b.color.g, b.color.b, (1 - t))
                shapes.circle(b.x, b.y, 10f + b.age * 90f)
            }
            shapes.end()
            // The line width is reset so later line drawing is not left 3 px wide.
            Gdx.gl.glLineWidth(1f)
        }
        if (popups.isNotEmpty()) {
            batch.begin()
            for (p in popups) {
                // Popups fade out over 0.9 s, and the clamp stops alpha going negative after that.
                val t = (p.age / 0.9f).coerceIn(0f, 1f)
                text(p.text, p.x, p.y, p.size, Color(p.color.r, p.color.g, p.color.b, 1f - t), Align.center)
            }
            batch.end()
        }
    }

    // ---------------- HOME ----------------
    private fun drawHome() {
        // Layout is recomputed every frame so the button rectangles follow the current screen
        // size.
        layoutHome()
        drawStageLights()

        batch.begin()
        // Additive blending makes overlapping sparks brighten instead of covering each other. It
        // lasts only until the blend function is reset below.
        batch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE)
        for (s in homeSparks) texAt("spark", s.x, s.y, s.size, s.size, Color(0.4f, 0.9f, 1f, 0.45f))
        // 首页常驻一条流动的淡淡光线
        val phase = (clock % 7f) / 7f
        val sx = -screenWidth * 0.2f + phase * screenWidth * 1.4f
        val sy = screenHeight * 0.96f - phase * screenHeight * 0.55f
        // Nine trailing sparks shrink from 0.6 to about 0.23 cells, and their alpha falls from 0.5
        // to about 0.06.
        for (i in 0..8) {
            val t = i / 9f
            val sz = cellSize * (0.6f - 0.42f * t)
            texAt("spark", sx - t * cellSize * 1.7f, sy + t * cellSize * 0.7f, sz, sz, Color(1f, 0.85f, 0.45f, (1 - t) * 0.5f))
        }
        // This restores normal alpha blending before the logo and text are drawn. Without it,
        // everything after would also be drawn additively.
        batch.setBlendFunction(com.badlogic.gdx.graphics.GL20.GL_SRC_ALPHA, com.badlogic.gdx.graphics.GL20.GL_ONE_MINUS_SRC_ALPHA)

        // 标题标志（按宽度自适应，保持比例）
        Assets.tex("logo_sydetra")?.let { t ->
            val w = screenWidth * 0.7f
            // The height follows the texture's aspect ratio. A 400×200 logo on a 1080 px screen is
            // drawn 756×378.
            val h = w * t.height / t.width
            batch.setColor(1f, 1f, 1f, 1f)
            batch.draw(t, (screenWidth - w) / 2f, screenHeight * 0.62f, w, h)
        }
        text("画线吃豆 · 光痕挡鬼", screenWidth / 2f, screenHeight * 0.60f, 18f, Color(0.7f, 0.8f, 0.95f, 1f), Align.center)

        val soundLabel = if (soundEnabled) "音 开" else "音 关"
        text(soundLabel, rSound.x + rSound.width / 2f, rSound.y + rSound.height / 2f, 15f,
            if (soundEnabled) Color(0.5f, 0.95f, 1f, 1f) else Color(0.5f, 0.5f, 0.55f, 1f), Align.center)
        // The batch must be ended here because drawButton begins its own ShapeRenderer and batch.
        batch.end()

        drawButton(rStart, "开 始", 26f, Color(0.30f, 0.62f, 1f, 1f), Color.WHITE, primary = true)
        drawButton(rLb, "排行榜", 18f, Color(0.20f, 0.50f, 0.95f, 0.5f), Color(0.8f, 0.9f, 1f, 1f), primary = false)
        drawButton(rBadge, "徽章", 18f, Color(0.20f, 0.50f, 0.95f, 0.5f), Color(0.8f, 0.9f, 1f, 1f), primary = false)
        drawButton(rHowto, "技巧", 18f, Color(0.20f, 0.50f, 0.95f, 0.5f), Color(0.8f, 0.9f, 1f, 1f), primary = false)
        // 应用内更新入口（次要样式）
        drawButton(rUpdate, "检查更新", 15f, Color(0.16f, 0.20f, 0.30f, 0.8f), Color(0.5f, 0.95f, 1f, 1f), primary = false)

        batch.begin()
        text("拖动画一条线，吃光豆子，别被鬼抓到", screenWidth / 2f, screenHeight * 0.18f, 14f, Color(0.55f, 0.6f, 0.7f, 1f), Align.center)
        text("隐私政策", rPrivacy.x + rPrivacy.width / 2f, rPrivacy.y + rPrivacy.height / 2f, 13f, Color(0.5f, 0.55f, 0.65f, 1f), Align.center)
        text("技术支持", rSupport.x + rSupport.width / 2f, rSupport.y + rSupport.height / 2f, 13f, Color(0.5f, 0.55f, 0.65f, 1f), Align.center)
        text("v${platform.currentVersionName()} (${platform.currentVersionCode()})", screenWidth - 16f, screenHeight * 0.025f, 12f, Color(0.4f, 0.42f, 0.50f, 1f), Align.right)
        batch.end()
    }

    private fun layoutHome() {
        rStart.set(screenWidth * 0.18f, screenHeight * 0.42f, screenWidth * 0.64f, screenHeight * 0.06f)
        val sw3 = screenWidth * 0.26f
        val by = screenHeight * 0.33f
        val bh = screenHeight * 0.045f
        // Three buttons 0.26 widths wide leave 0.07-width margins and 0.04-width gaps.
        rLb.set(screenWidth * 0.07f, by, sw3, bh)
        rBadge.set(screenWidth * 0.37f, by, sw3, bh)
        rHowto.set(screenWidth * 0.67f, by, sw3, bh)
        rUpdate.set(screenWidth * 0.33f, screenHeight * 0.255f, screenWidth * 0.34f, screenHeight * 0.04f)
        rSound.set(screenWidth - 64f, screenHeight - 64f, 44f, 44f)
        rPrivacy.set(screenWidth * 0.06f, screenHeight * 0.02f, screenWidth * 0.2f, screenHeight * 0.03f)
        rSupport.set(screenWidth * 0.28f, screenHeight * 0.02f, screenWidth * 0.2f, screenHeight * 0.03f)
    }

    // 按钮：圆角底色 + 描边；主按钮描边用前景色、文字用深色，次要按钮文字用前景色
    private fun drawButton(r: Rectangle, label: String, sizeText: Float, bg: Color, fg: Color, primary: Boolean) {
        // Callers must not have shapes or batch already begun, since this method opens and closes
        // both itself.
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        if (primary) {
            shapes.setColor(fg.r, fg.g, fg.b, 0.9f)
            rrect(r.x + r.width / 2f, r.y + r.height / 2f, r.width + 6f, r.height + 6f, 20f)
        } else {
            shapes.setColor(0.4f, 0.6f, 1f, 0.6f)
            rrect(r.x + r.width / 2f, r.y + r.height / 2f, r.width + 3f, r.height + 3f, 16f)
        }
        shapes.color = bg
        rrect(r.x + r.width / 2f, r.y + r.height / 2f, r.width, r.height, if (primary) 18f else 14f)
        shapes.end()
        batch.begin()
        text(label, r.x + r.width / 2f, r.y + r.height / 2f, sizeText, if (primary) Color(0.03f, 0.10f, 0.20f, 1f) else fg, Align.center)
        batch.end()
    }

}
