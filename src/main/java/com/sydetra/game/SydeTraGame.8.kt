package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import kotlin.math.sin

class SydeTraGame : ApplicationAdapter() {

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private var W = 0f
    private val cellSize: Float

    var level = 1

    private lateinit var maze: Maze
    private val litExpiry = HashMap<GridPos, Float>()

    private lateinit var player: Player
    private val ghosts = ArrayList<Ghost>()
    private var litDuration = TUNING.baseLitDuration

    private var fruitCell: GridPos? = null
    private var fruitKind = -1

    private var clock = 0f
    private val maxRouteLen = TUNING.maxRouteLen
    private var dangerAlpha = 0f

    private val tail = ArrayList<Vector2>()
    private var frightFrac = 0f

    private val glyphAssets = arrayOf("rune_tian", "rune_di", "rune_ren", "rune_seal", "rune_lightning")
    private val fruitAssets = arrayOf("fruit_lotus", "fruit_rabbit", "fruit_dan", "fruit_peach", "fruit_gourd")

    // ============================================================================================
    //  Drawing
    // ============================================================================================

    // Draws the playing field: background, maze walls and glyphs, the lit trail, fruit, portals,
    // dots and pellets, the player's route, the ghosts, the player's tail and sprite, and the
    // frightened, danger and frenzy overlays, then the HUD and popups.
    private fun drawPlaying() {
        val mapH = maze.rows * cellSize

        val wC = wallColor()
        val wallFill = Color(0.04f + wC.r * 0.42f, 0.04f + wC.g * 0.42f, 0.05f + wC.b * 0.50f, 1f)
        val wallEdge = Color(wC.r, wC.g, wC.b, 0.32f)

        // ==== Textured passes ====
        batch.begin()
        // Levels 1–5 use bg_seg1, 6–10 bg_seg2, and so on up to bg_seg5; level 26 wraps back to
        // bg_seg1.
        val seg = ((level - 1) / 5) % 5 + 1
        val bgTex = Assets.tex("bg_seg$seg")
        if (bgTex != null) {
            val lt = levelTint()
            batch.setColor(lt.r, lt.g, lt.b, 0.6f)
            batch.draw(bgTex, 0f, 0f, W, mapH)
            // The batch colour is reset so that later textures are not tinted.
            batch.setColor(1f, 1f, 1f, 1f)
        }

        // Walls
        for (r in 0 until maze.rows) for (c in 0 until maze.cols) if (maze.grid[r][c] == Cell.WALL) {
            val wx = (c + 0.5f) * cellSize
            // Rows are flipped so row 0 sits at the top of the screen, as the GL origin is
            // bottom-left; with 20 rows, r = 0 gives wy = 19.5 cells.
            val wy = (maze.rows - 1 - r + 0.5f) * cellSize
            val wallPulse = wallPulse(c, r)
            val impactColor = if (wallPulse.strong) Color.WHITE else blend(wC, Color.WHITE, 0.70f)
            val fill = blend(wallFill, impactColor, wallPulse.intensity)
            texAt("wall_base", wx, wy, cellSize, cellSize, fill)
            val h = (c * 31 + r * 7)
            // Glyph placement depends only on cell position, so the same walls carry glyphs on
            // every frame.
            if (h % 3 == 0) {
                // The double modulo keeps the index within 0 until glyphAssets.size even if the
                // sum is negative.
                val gi = ((c * 13 + r * 5) % glyphAssets.size + glyphAssets.size) % glyphAssets.size
                val edge = blend(wallEdge, impactColor, wallPulse.intensity)
                edge.a = minOf(0.95f, wallEdge.a + wallPulse.intensity * 0.58f)
                texAt(glyphAssets[gi], wx, wy, cellSize * 0.44f, cellSize * 0.44f, edge)
            }
        }

        // Trail tiles
        for ((pos, expiry) in litExpiry) {
            val remain = expiry - clock
            // Expired entries can still be in the map, so they are skipped here.
            if (remain <= 0f) continue
            // Alpha fades linearly from 0.6 with a full litDuration left to 0 at expiry; half the
            // duration left gives 0.3.
            val a = (remain / litDuration) * 0.6f
            texAt("trail_tile", px(pos), py(pos), cellSize, cellSize, Color(0.30f, 0.95f, 1f, a))
        }

        // Fruit
        fruitCell?.let {
            // Kinds 0–4 use textures; kind 5 is drawn with shapes after the batch ends.
            if (fruitKind < 5) texAt(fruitAssets[fruitKind], px(it), py(it), cellSize * 0.8f, cellSize * 0.8f)
        }

        // Portals
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        for (p in maze.portals) {
            // The portal size pulses between 0.7 and 1.0 of a cell.
            val pulse = 0.85f + 0.15f * sin(clock * 4f)
            texAt("spark", px(p), py(p), cellSize * pulse, cellSize * pulse, Color(0.30f, 0.95f, 1f, 0.85f))
        }
        // Additive blending is restored to normal alpha blending so that later batch draws are not
        // brightened.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        // The batch must end before the ShapeRenderer begins, because the two cannot be active at
        // the same time.
        batch.end()

        // ==== Shape pass: shape-drawn fruit + dots ====
        fruitCell?.let {
            if (fruitKind == 5) {
                val fx = px(it); val fy = py(it); val fr = cellSize * 0.4f
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                // Base body (watermelon green)
                shapes.setColor(0.2f, 0.7f, 0.3f, 1f); shapes.circle(fx, fy, fr)
                // Red interior
                shapes.setColor(1f, 0.30f, 0.35f, 1f); shapes.circle(fx, fy, cellSize * 0.3f)
                // Black seeds
                shapes.setColor(0.10f, 0.12f, 0.10f, 1f)
                for (s in 0..4) {
                    // 1.256 is close to 2π/5, which spaces the five seeds evenly around the
                    // circle.
                    val angle = s * 1.256f
                    shapes.circle(cellSize * 0.16f * MathUtils.cos(angle) + fx, cellSize * 0.16f * MathUtils.sin(angle) + fy, cellSize * 0.025f)
                }
                shapes.end()
                // Danger aura (pulsing ring)
                shapes.begin(ShapeRenderer.ShapeType.Line)
                Gdx.gl.glLineWidth(2.5f)
                val pulse = 0.48f + 0.08f * sin(clock * 6f)
                shapes.setColor(1f, 0.30f, 0.30f, 0.9f)
                shapes.circle(fx, fy, cellSize * pulse)
                shapes.end()
                // Line width is global GL state, so it is reset to stop later lines being drawn
                // thick.
                Gdx.gl.glLineWidth(1f)
            }
        }

        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.98f, 0.92f, 0.70f, 1f)
        for (d in maze.dots) shapes.circle(px(d), py(d), cellSize * 0.09f)
        val pp = 0.7f + 0.3f * sin(clock * 4f)
        shapes.setColor(0.40f, 0.95f, 1f, 1f)
        for (p in maze.pellets) shapes.circle(px(p), py(p), cellSize * (0.18f + 0.04f * pp))
        shapes.end()

        // Route line (brush trace)
        if (player.route.isNotEmpty()) {
            shapes.begin(ShapeRenderer.ShapeType.Line)
            Gdx.gl.glLineWidth(3f)
            // The route colour shifts from yellow (G 0.85, B 0.35) to red (G 0.30, B 0.05) as the
            // route nears maxRouteLen; half full gives G 0.575, B 0.20.
            val warn = (player.route.size.toFloat() / maxRouteLen).coerceAtMost(1f)
            shapes.setColor(1f, 0.85f - 0.55f * warn, 0.35f - 0.30f * warn, 0.7f)
            // The route line starts at the player's current position, not at the first route cell.
            var lx = player.pos.x
            var ly = player.pos.y
            for (r in player.route) {
                val rx = px(r!!); val ry = py(r)
                shapes.line(lx, ly, rx, ry); lx = rx; ly = ry
            }
            shapes.end()
            Gdx.gl.glLineWidth(1f)
        }

        // ==== Entities ====
        batch.begin()
        // Ghosts
        for (g in ghosts) {
            // Elite ghosts are drawn 28% larger, along with their glow.
            val baseScale = if (g.elite) 1.28f else 1f
            val pulse = 1.0f + 0.05f * sin(g.pulse * 5.7f)
            if (g.elite) {
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
                texAt("spark", g.pos.x, g.pos.y, cellSize * 0.82f * baseScale * pulse * 1.55f, cellSize * 0.82f * baseScale * pulse * 1.55f, Color(1f, 0.28f, 0.20f, 0.45f + 0.3f * sin(clock * 4f)))
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
            }
            val lunge = g.elite && clock < g.eliteLungeUntil
            when (g.visual) {
                GhostVisual.FRIGHTENED ->
                    texAt("ghost_frightened", g.pos.x, g.pos.y, cellSize * 0.82f * baseScale * pulse, cellSize * 0.82f * baseScale * pulse)
                GhostVisual.FRIGHTENED_BLINK ->
                    texAt(if (Assets.has("ghost_frightened_white")) "ghost_frightened_white" else "ghost_frightened", g.pos.x, g.pos.y, cellSize * 0.82f * baseScale * pulse, cellSize * 0.82f * baseScale * pulse)
                else -> {
                    // Two frames alternate every 0.45 s; if a frame asset is missing, the base
                    // sprite is used instead.
                    val idx = ((g.animTime / 0.45f).toInt() % 2) + 1
                    val key = g.personality.asset + "_" + idx
                    val sprite = if (Assets.has(key)) key else g.personality.asset
                    val tint = if (g.visual == GhostVisual.TELEGRAPH || lunge) Color(1f, 0.45f, 0.40f, 1f) else null
                    texAt(sprite, g.pos.x, g.pos.y, cellSize * 0.82f * baseScale * pulse, cellSize * 0.82f * baseScale * pulse, tint)
                }
            }
        }

        // Player tail
        if (tail.size > 1) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            for (i in tail.indices) {
                // Index 0 is the faintest and smallest, and alpha grows with the square of t; with
                // 10 entries, i = 5 gives t = 0.5, alpha 0.1375 × player.alpha and size 0.43
                // cells.
                val t = i.toFloat() / tail.size
                val a = t * t * 0.55f * player.alpha
                val sz = cellSize * (0.18f + 0.50f * t)
                texAt("spark", tail[i].x, tail[i].y, sz, sz, Color(1f, 0.84f, 0.40f, a))
            }
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }

        // Three frames cycle every 0.35 s, falling back to "player" when a frame is missing.
        val pi = ((clock / 0.35f).toInt() % 3) + 1
        val playerKey = "player_$pi"
        val playerSprite = if (Assets.has(playerKey)) playerKey else "player"
        val basePlayerSize = cellSize * 0.82f
        val playerSize = basePlayerSize * player.scale
        texAt(playerSprite, player.pos.x, player.pos.y, playerSize, playerSize, Color(1f, 1f, 1f, player.alpha))
        batch.end()

        // Frightened arc
        if (isFrightened()) {
            shapes.begin(ShapeRenderer.ShapeType.Line)
            Gdx.gl.glLineWidth(4f)
            // Below 30% remaining, the arc switches colour every 0.125 s as a warning.
            if (frightFrac < 0.30f && ((clock * 8).toInt() % 2 == 0)) shapes.setColor(1f, 1f, 1f, 1f)
            else shapes.setColor(0.40f, 0.95f, 1f, 0.95f)
            // The arc has up to 40 segments and starts at the top (HALF_PI), running clockwise;
            // frightFrac 0.5 gives 20 segments, a half circle.
            val steps = (frightFrac * 40).toInt()
            val r = cellSize * 0.62f
            for (i in 0 until steps) {
                val a0 = MathUtils.HALF_PI - (i / 40f) * MathUtils.PI2
                val a1 = MathUtils.HALF_PI - ((i + 1) / 40f) * MathUtils.PI2
                shapes.line(player.pos.x + MathUtils.cos(a0) * r, player.pos.y + MathUtils.sin(a0) * r,
                    player.pos.x + MathUtils.cos(a1) * r, player.pos.y + MathUtils.sin(a1) * r)
            }
            shapes.end()
            Gdx.gl.glLineWidth(1f)
        }

        // Danger vignette
        if (dangerAlpha > 0.01f) {
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            shapes.setColor(1f, 0.15f, 0.20f, dangerAlpha)
            val m = cellSize * 0.6f
            shapes.rect(0f, 0f, W, m); shapes.rect(0f, mapH - m, W, m)
            shapes.rect(0f, 0f, m, mapH); shapes.rect(W - m, 0f, m, mapH)
            shapes.end()
        }

        // Frenzy red vignette
        if (isFrenzy()) {
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            // The alpha oscillates between 0.02 and 0.18.
            shapes.setColor(1f, 0.15f, 0.25f, 0.10f + 0.08f * sin(clock * 8f))
            shapes.rect(0f, 0f, W, mapH)
            shapes.end()
        }

        // The HUD and popups are drawn last so that they sit above every overlay.
        drawHUD()
        drawPopupsAndBursts()
    }

}
