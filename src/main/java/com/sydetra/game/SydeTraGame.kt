/*
 * Runs the whole game as one libGDX application listener. Each frame, render caps the delta,
 * advances a shared game clock and calls update and then draw. update ages effects, the screen
 * transition and the music, and runs the play logic only in the PLAYING state: player movement,
 * ghost steering, the lit trail, fruit, feedback and collisions, in that order. draw picks a
 * screen from the current state, and overlays for pause, upgrade and game over are drawn on top of
 * the playing field. The inner Input class turns touches into world coordinates and then starts
 * transitions, edits the player's route or sets a swipe direction. Timed effects store clock plus
 * a duration and are compared against clock.
 */
package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.FitViewport
import java.util.Random
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * platform supplies the version code and name, vibration and URL opening used by the menus, the
 * update dialog and the hit feedback.
 */
class SydeTraGame(val platform: Platform) : ApplicationAdapter() {

    /**
     * An expanding ring effect. update removes it once age passes 0.5 s, and drawPopupsAndBursts
     * uses age / 0.5 for both its radius and its fade.
     */
    private class Burst(val x: Float, val y: Float, val color: Color) {
        var age = 0f
    }

    /**
     * A celebration particle. updateConfetti pulls it down at 220 units/s² and drops it once it
     * falls below y = -20 or is older than 3 s.
     */
    private class Confetti(var x: Float, var y: Float, var vx: Float, var vy: Float, val color: Color) {
        var age = 0f
    }

    /**
     * Floating text. It rises 30 units per second, fades out over 0.9 s and is then removed in
     * update.
     */
    private class Popup(var x: Float, var y: Float, val text: String, val color: Color, val size: Float) {
        var age = 0f
    }

    /**
     * A home-screen particle that drifts upward at vy units per second and wraps back to the
     * bottom at a new random x.
     */
    private class Spark(var x: Float, var y: Float, var vy: Float, var size: Float)

    /**
     * update runs play logic only in PLAYING. draw renders PAUSED, UPGRADE and GAMEOVER over the
     * playing field, and HOME, BADGES, HOWTO and LEADERBOARD as full screens.
     */
    enum class St { HOME, PLAYING, PAUSED, UPGRADE, GAMEOVER, BADGES, HOWTO, LEADERBOARD }

    // ---- 画布 ----
    private val cellW = 7
    /**
     * cellW and cellH are passed to every Maze constructor; the world size is then read back from
     * maze.cols and maze.rows, not from these two values.
     */
    private val cellH = 11
    /**
     * World units per maze cell. Player and ghost speeds are in cells per second and are
     * multiplied by this to get units.
     */
    private val cellSize = 44f
    /**
     * Height of the HUD strip drawn above the maze area.
     */
    private val topMargin = 120f
    /**
     * screenW and screenH are the FitViewport's world size, set once in create as cols × 44 and
     * rows × 44 + 120.
     */
    private var screenW = 0f
    private var screenH = 0f

    /**
     * Replaced on every loadLevel. create builds a first one only so that the world size is known
     * before any run.
     */
    private lateinit var maze: Maze
    /**
     * Built on the first loadLevel and reused afterwards; each level only resets its cell, route,
     * direction, position, alpha and scale.
     */
    private lateinit var player: Player
    private lateinit var cam: OrthographicCamera
    private lateinit var viewport: FitViewport
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    /**
     * Reused by text() to measure each string before it is drawn.
     */
    private val layout = GlyphLayout()
    /**
     * Scratch vector for Input.world; it is overwritten on every touch.
     */
    private val tmpV = Vector3()

    /**
     * Drives both update and draw; setting it to PLAYING resumes play without any further setup.
     */
    var state = St.HOME
    /**
     * makeGhosts rebuilds this list every level. The order matters: the first ghost is the elite
     * candidate, and the FLANKER target searches this list for the CHASER.
     */
    private val ghosts = ArrayList<Ghost>()

    // ---- 玩法状态 ----
    private val basePlayerSpeed = 6.2f
    /**
     * Ghost speed in cells per second before the level ramp, the slowtime multiplier and the
     * orange slow are applied.
     */
    private val baseGhostSpeed = 4.2f
    /**
     * Multiplied by 1.12 for each fastfeet upgrade; startNewGame resets it.
     */
    private var playerSpeedMul = 1f
    private var ghostSpeedMul = 1f

    /**
     * onPlayerEnter writes these entries, updateTrail prunes the expired ones, chooseGhostTarget
     * reads them to steer ghosts, and drawPlaying fades each tile by how much time is left.
     */
    private val litExpiry = HashMap<GridPos, Float>()   // 光痕：cell -> 过期时刻
    /**
     * This sums only the capped frame deltas outside a pause, and every *Until and expiry field
     * is compared against it.
     */
    private var clock = 0f
    /**
     * Each longtrail upgrade multiplies this by 1.5, so one pick gives 3.2 → 4.8 s and two give
     * 7.2 s.
     */
    private var litDuration = 3.2f
    /**
     * The most cells player.route may hold; extendTrace truncates a trace so that the route stays
     * within this limit.
     */
    private val maxRouteLen = 14
    /**
     * Holds the clock time of each ghost's last fear reaction, so ghostFearReact can apply a 0.7 s
     * cooldown per ghost.
     */
    private val lastFear = HashMap<Ghost, Float>()

    /**
     * Only the badge wall uses this, to tell a scroll drag apart from a press made while a detail
     * card is open.
     */
    private var dragging = false
    // 描摹路线当前末端所在的格子
    private var lastTraced = GridPos(0, 0)
    /**
     * touchStart and touchStartTime let touchUp spot a short swipe; lastTouchLoc is the point that
     * touchDragged interpolates from.
     */
    private val touchStart = Vector2()
    private val lastTouchLoc = Vector2()
    private var touchStartTime = 0f
    /**
     * Set by a swipe in touchUp. dirNext tries this direction first and falls back to the current
     * direction.
     */
    private var desiredDir: Pair<Int, Int>? = null

    /**
     * drawHUD sets this every frame, so the pause tap test uses the layout from the last drawn
     * frame.
     */
    private val rPause = Rectangle()

    // ---- 局内 ----
    private var score = 0
    /**
     * best and bestLevel are loaded from Prefs in create and are saved again whenever
     * levelComplete or gameOver beats them.
     */
    private var best = 0
    private var bestLevel = 0
    /**
     * Set by a hit that a shield did not absorb; levelComplete uses it for the flawless badge and
     * the flawless line.
     */
    private var caughtThisLevel = false
    /**
     * hitByGhost decrements this; reaching 0 ends the run unless a revive charge is left.
     */
    private var lives = 3
    private var level = 1
    /**
     * Collisions are ignored while clock is below this: 1 s after a level loads, 1.3 s after a
     * reset.
     */
    private var invulnUntil = 0f
    private var frightenedUntil = 0f
    /**
     * Holds the length of the most recent frightened period, so updateFeedback can turn the time
     * left into a 0..1 fraction.
     */
    private var frightenedTotal = 7f
    /**
     * Each frightlong upgrade adds 2 s on top of the level-based frightened length.
     */
    private var frightenedBonus = 0f
    /**
     * The share of the frightened time still left, from 0 to 1; drawPlaying draws the countdown
     * arc from it.
     */
    private var frightFrac = 0f
    /**
     * While clock is below this, the player moves at 5× speed in a random walk and touches are
     * ignored.
     */
    private var frenzyUntil = 0f
    /**
     * The cell the frenzy walk last left; the next random pick avoids it unless it is the only
     * neighbour.
     */
    private var frenzyPrev: GridPos? = null
    /**
     * Permanent for the run once the magnet upgrade is taken; fruitMagnetUntil grants the same
     * effect for a limited time.
     */
    private var magnet = false
    /**
     * Each shield absorbs one hit in hitByGhost and only resets the positions.
     */
    private var shields = 0
    /**
     * When lives reach 0, each charge restores the player to 2 lives instead of ending the game.
     */
    private var reviveCharges = 0
    /**
     * 0 makes the player follow the traced route. 1 makes dirNext keep the player walking in the
     * swipe direction whenever the route is empty.
     */
    private var controlMode = 0

    private var levelElapsed = 0f      // 本关已用时
    /**
     * Scales player and ghost movement only. A hit or near miss drops it to about 0.35–0.4, and
     * update raises it again by 3 per second.
     */
    private var timeScale = 1f
    private var lastDotTime = 0f       // 上次吃豆时刻
    private var dotCombo = 0
    private var lastComboMult = 1
    /**
     * Multiplied by 1.3 for each score upgrade and applied to every dot.
     */
    private var scoreMul = 1f
    /**
     * The most seconds allowed between eaten dots before dotCombo resets; each combohold upgrade
     * adds 1 s.
     */
    private var comboWindow = 1.5f
    /**
     * Counts ghosts eaten during the current frightened period; it doubles the points per ghost
     * and is reset by each pellet.
     */
    private var ghostChain = 0
    /**
     * Set when touchDown has fully handled a press, so that touchUp and touchDragged ignore the
     * rest of that gesture.
     */
    private var suppressUp = false
    /**
     * Stops the near-miss slow motion from firing again within 1.6 s.
     */
    private var nearMissCooldownUntil = 0f
    /**
     * Strength of the red edge vignette, recomputed each frame in updateFeedback.
     */
    private var dangerAlpha = 0f

    /**
     * The closest distance to a ghost during the current approach; Float.MAX_VALUE means no
     * approach is being tracked.
     */
    private var nearApproachMin = Float.MAX_VALUE
    /**
     * The number of dots plus pellets at level start; updateFruit divides by it to get the share
     * eaten.
     */
    private var totalDots = 1
    /**
     * Fixed for each run in startNewGame; each level's maze seed is derived from it plus the level
     * number.
     */
    private var runSeed = 1L
    /**
     * State of the generator in rand(). Gameplay picks and visual noise such as shake, sparks and
     * confetti all draw from it, so visuals also shift later gameplay rolls.
     */
    private var rngState = 0x2545F4914F6CDD1DL

    // ---- 水果 ----
    private var fruitCell: GridPos? = null
    private var fruitExpiry = 0f
    /**
     * Kinds 0–4 index fruitAssets and are drawn as textures; kind 5 is drawn with shapes and
     * starts a frenzy when eaten.
     */
    private var fruitKind = 0
    private var fruitLucky = false
    private var fruitMagnetUntil = 0f
    private var fruitSlowUntil = 0f
    private var fruitSpeedUntil = 0f
    /**
     * Counts fruit spawned this level and indexes the progress threshold that the next fruit waits
     * for.
     */
    private var fruitsSpawnedCount = 0
    private val fruitAssets = arrayOf("fruit_cherry", "fruit_orange", "fruit_grape", "fruit_strawberry", "fruit_peach")

    /**
     * Five zones, one every five levels. The name and colour feed the banner, the HUD, the wall
     * hue, the badge title colour and the stage lights.
     */
    private val segments = listOf(
        Segment("\u5fae\u5149\u533a", Color(0.25f, 0.45f, 0.95f, 1f)),
        Segment("\u6697\u5f71\u533a", Color(0.55f, 0.35f, 0.92f, 1f)),
        Segment("\u8ff7\u96fe\u533a", Color(0.2f, 0.8f, 0.7f, 1f)),
        Segment("\u70c8\u7130\u533a", Color(1f, 0.45f, 0.3f, 1f)),
        Segment("\u6df1\u6e0a\u533a", Color(0.92f, 0.22f, 0.52f, 1f))
    )
    /**
     * Each key must match a branch in applyUpgrade; a key with no branch would only bump the
     * upgrade counter.
     */
    private val upgradePool = listOf(
        Upgrade("magnet", "\u78c1\u5438", "\u81ea\u52a8\u5438\u9644\u8eab\u8fb9\u7684\u8c46\u5b50"),
        Upgrade("slowtime", "\u7f13\u65f6", "\u9b3c\u6c38\u4e45\u51cf\u901f 15%"),
        Upgrade("longtrail", "\u957f\u5149\u75d5", "\u5149\u75d5\u6301\u7eed\u66f4\u4e45\uff0c\u66f4\u597d\u6321\u9b3c"),
        Upgrade("shield", "\u62a4\u76fe", "\u62b5\u6321\u4e00\u6b21\u88ab\u6293"),
        Upgrade("life", "\u52a0\u547d", "\u989d\u5916 +1 \u6761\u547d"),
        Upgrade("fastfeet", "\u75be\u8db3", "\u73a9\u5bb6\u79fb\u52a8\u901f\u5ea6 +12%"),
        Upgrade("score", "\u62db\u8d22", "\u5403\u8c46\u5f97\u5206 +30%"),
        Upgrade("frightlong", "\u5f3a\u80fd\u91cf", "\u80fd\u91cf\u8c46\u53d8\u8eab\u65f6\u957f +2 \u79d2"),
        Upgrade("revive", "\u590d\u6d3b", "\u9635\u4ea1\u65f6\u6ee1\u8840\u590d\u6d3b\u4e00\u6b21"),
        Upgrade("combohold", "\u8fde\u51fb\u5927\u5e08", "\u8fde\u51fb\u4fdd\u6301\u66f4\u4e45\uff0c\u4e0d\u6613\u65ad"),
        Upgrade("luckyfruit", "\u6c34\u679c\u515a", "\u6c34\u679c\u66f4\u65e9\u51fa\u73b0\uff0c\u6bcf\u5173\u4e24\u4e2a")
    )
    /**
     * Filled with three shuffled picks in levelComplete and drawn as cards in drawUpgrades.
     */
    private var upgradeChoices: List<Upgrade> = emptyList()
    /**
     * One hit box per upgrade card. drawUpgrades sets them each frame, and Input tests them in the
     * UPGRADE state.
     */
    private val upgradeRects = arrayOf(Rectangle(), Rectangle(), Rectangle())
    private val rUpgHome = Rectangle()

    // ---- 特效 ----
    private val popups = ArrayList<Popup>()
    private val bursts = ArrayList<Burst>()
    /**
     * Holds up to 16 recent player positions, which are drawn as a fading glow trail.
     */
    private val tail = ArrayList<Vector2>()
    private var tailTimer = 0f
    private val homeSparks = ArrayList<Spark>()
    private val confetti = ArrayList<Confetti>()
    /**
     * -1 means no celebration text; levelComplete sets it to 0 and update ends it after 2.2 s.
     */
    private var celebrateAge = -1f
    /**
     * Sweeps of light over the wall tiles. updateWallMarquees drops each one after its last cell
     * has faded.
     */
    private val wallMarquees = ArrayList<WallMarquee>()
    private var nextAmbientMarquee = 0f
    /**
     * bannerText is null when no banner is shown. bannerAge counts up with raw frame time until it
     * passes bannerLife.
     */
    private var bannerText: String? = null
    private var bannerAge = 0f
    private var bannerLife = 0f
    private var bannerColor: Color = Color.WHITE
    /**
     * A full-screen colour flash with optional text. A flashLife of 0 means no flash.
     */
    private var flashText: String? = null
    private var flashAge = 0f
    private var flashLife = 0f
    private val flashCol = Color(1f, 1f, 1f, 0f)
    /**
     * Screen shake size in world units; it falls by 60 per second, so a value of 14 lasts about
     * 0.23 s.
     */
    private var shakeMag = 0f

    // ---- 过场 ----
    private var transitioning = false
    private var transitionAge = 0f
    private var transitionApplied = false
    private var transitionChange: (() -> Unit)? = null

    // ---- 音乐 ----
    private var bgm: Music? = null
    private var bgmVol = 0f
    private var bgmTargetVol = 0f
    private var bgmIndex = -1
    private val fadingBgms = ArrayList<FadingMusic>()

    // ---- 更新检查 ----
    private var updateInfo: UpdateInfo? = null
    /**
     * While true, the update dialog captures every touch before any state handling.
     */
    private var updateDialog = false
    /**
     * True while a manual check is in flight; the dialog then shows no buttons and ignores taps.
     */
    private var updateBusy = false
    private var updateError = false
    /**
     * Makes the automatic update check happen only on the first visit to the home screen.
     */
    private var autoChecked = false
    // 更新弹窗的状态文本
    private var updateMsg = ""
    private val updateBtnRect = Rectangle()
    private val updateCloseRect = Rectangle()

    /**
     * Saved to Prefs on each toggle. When it is false, play() is silent and the music fades to 0.
     */
    private var soundEnabled = true
    /**
     * Copied from !caughtThisLevel when a level ends, so the celebration can show its extra line.
     */
    private var clearedFlawless = false  // 是否零损清关

    // ---- 进入界面按钮命中区 ----
    private val rStart = Rectangle()
    private val rLb = Rectangle()
    private val rBadge = Rectangle()
    private val rHowto = Rectangle()
    private val rSound = Rectangle()
    private val rUpdate = Rectangle()
    private val rPrivacy = Rectangle()
    private val rSupport = Rectangle()
    /**
     * Opened by the dialog's main button when an update check has failed.
     */
    private val supportUrl = "https://support.example/projects/sydetra"
    private val rRestart = Rectangle()
    private val rHome = Rectangle()
    private val rBack = Rectangle()
    // ---- 徽章墙/玩法区状态 ----
    private var badgeScroll = 0f; private var badgeScrollMax = 0f
    private var badgeDownY = 0f; private var badgeMoved = false
    // 当前展开详情的徽章 id
    private var badgeDetailId: String? = null
    private var badgeToastAge = 0f
    /**
     * Rebuilt on every badge-wall draw. Each rectangle is shifted up by badgeScroll, and touchUp
     * shifts the touch by the same amount before testing.
     */
    private val badgeCellRects = ArrayList<Pair<Rectangle, String>>()
    /**
     * Set when Badges.check reports new unlocks; badgeToastAge restarts at the same time.
     */
    private var newBadges: List<Badges.Item> = emptyList()
    /**
     * drawPlaying picks one of these glyphs per decorated wall cell from a hash of its column and
     * row.
     */
    private val glyphAssets = arrayOf(
        "glyph_dot", "glyph_cross", "glyph_slash", "glyph_box",
        "glyph_node", "glyph_corner", "glyph_dash"
    )
    /**
     * drawHowto draws these in order, each 8% of the screen height below the previous one.
     */
    private val howtoLines = listOf(
        "\ud83c\udfaf \u76ee\u6807\uff1a\u5403\u5149\u6240\u6709\u8c46\u5b50\u8fc7\u5173",
        "\u270f\ufe0f \u753b\u7ebf\uff1a\u624b\u6307\u62d6\u4e00\u6761\u7ebf\uff0c\u8c46\u795e\u6cbf\u7ebf\u5403\u8c46",
        "\ud83c\udf00 \u957f\u7ebf\u9ad8\u6548\uff1a\u4e00\u7b14\u5708\u4f4f\u6574\u7247\u8c46\uff0c\u66f4\u5feb",
        "\ud83d\udc8e \u80fd\u91cf\u8c46\uff1a\u56db\u89d2\u9752\u8272\u5927\u8c46\uff0c\u5403\u4e0b\u53d8\u8eab\u53cd\u6740",
        "\u2728 \u5149\u75d5\u6321\u9b3c\uff1a\u8d70\u8fc7\u7684\u8def\u53d1\u9752\u5149\uff0c\u9b3c\u4f1a\u56de\u907f",
        "\ud83c\udf81 \u5c40\u5185\u5f3a\u5316\uff1a\u6bcf\u8fc7\u4e00\u5173\u4e09\u9009\u4e00\uff0c\u8d8a\u53e0\u8d8a\u5f3a",
        "\ud83d\udd25 \u65e0\u9650\u95ef\u5173\uff1a\u8d8a\u6df1\u8d8a\u96be\uff0c\u6bcf 5 \u5c42\u6362\u533a\u57df",
        "\ud83d\udc94 \u5c0f\u5fc3\uff1a\u88ab\u9b3c\u78b0\u5230\u6389\u4e00\u547d\uff0c\u547d\u5f52 0 \u5373\u7ed3\u675f"
    )

    /**
     * Both this and isFrenzy compare against clock, so neither changes while the game is paused.
     */
    private fun isFrightened() = frightenedUntil > clock

    private fun isFrenzy() = frenzyUntil > clock

    // 每 5 层换一个区域，循环使用
    private fun currentSegment() = segments[(level - 1) / 5 % segments.size]

    // 线性同余随机数，返回 [0, n)
    private fun rand(n: Int): Int {
        // Advances a 64-bit linear congruential state, with Long overflow wrapping as intended.
        rngState = rngState * 6364136223846793005L + 1442695040888963407L
        // The state still advances when n is 0 or negative, so such a call still shifts every
        // later roll.
        if (n <= 0) return 0
        // ushr 33 keeps the top 31 bits, so toInt is never negative and the result lies in [0, n).
        return (rngState ushr 33).toInt() % n
    }

    /**
     * The maze is built first because the world size and camera centre come from its column and
     * row counts.
     */
    override fun create() {
        maze = Maze(cellW, cellH, 1L)
        screenW = maze.cols * cellSize
        // The world size is computed only here, so every later maze is drawn inside this fixed
        // world.
        screenH = maze.rows * cellSize + topMargin

        cam = OrthographicCamera()
        viewport = FitViewport(screenW, screenH, cam)
        cam.position.set(screenW / 2f, screenH / 2f, 0f)
        cam.update()

        batch = SpriteBatch()
        shapes = ShapeRenderer()
        // Assets are loaded before the input processor is set and before showHome, so that the
        // first draw finds its textures and font.
        Assets.load()
        best = Prefs.getInt("bestScore")
        bestLevel = Prefs.getInt("bestLevel")
        soundEnabled = Prefs.getBool("soundEnabled", true)
        Gdx.input.inputProcessor = Input()
        showHome()
    }

    override fun resize(width: Int, height: Int) {
        // centerCamera is false, so the camera is put back at the world centre by hand.
        viewport.update(width, height, false)
        cam.position.set(screenW / 2f, screenH / 2f, 0f)
        cam.update()
    }

    override fun render() {
        // Delta is capped at 1/30 s, so a long stall moves the game at most about 33 ms in one
        // frame. clock gets the same capped value, except during a pause, so timed effects wait
        // it out.
        val dt = minOf(Gdx.graphics.deltaTime, 1f / 30f)
        if (state != St.PAUSED) clock += dt
        update(dt)
        draw()
    }

    /**
     * Maps a cell to its centre in world space, with row 0 at the top. For example, col 2 gives x
     * = 2.5 × 44 = 110, and row 0 gives y = (rows − 0.5) × 44.
     */
    private fun point(p: GridPos) = Vector2((p.col + 0.5f) * cellSize, (maze.rows - 1 - p.row + 0.5f) * cellSize)

    /**
     * px and py compute the same coordinates as point without allocating a Vector2.
     */
    private fun px(p: GridPos) = (p.col + 0.5f) * cellSize
    private fun py(p: GridPos) = (maze.rows - 1 - p.row + 0.5f) * cellSize

    /**
     * Inverts point by rounding to the nearest centre. For example, x = 100 gives 100/44 − 0.5 ≈
     * 1.77, which rounds to col 2; positions outside the grid give out-of-range cells.
     */
    private fun gridPosAt(x: Float, y: Float) = GridPos(
        Math.round(x / cellSize - 0.5f), Math.round(maze.rows - 0.5f - y / cellSize))


    // 由近及远按方环搜索最近的通路格，找不到返回 null
    private fun nearestPath(p: GridPos): GridPos? {
        // A path cell maps to itself, so a touch on a corridor is used directly.
        if (maze.isPath(p)) {
            return p
        }
        // Searches square rings of radius 1 to 8 around p. A ring is scanned row by row from the
        // top, so the first hit at the smallest ring wins.
        for (r in 1 until 9) {
            for (dy in -r..r) {
                for (dx in -r..r) {
                    // This keeps only the border of each square, so inner cells already checked
                    // are not tested again.
                    if (abs(dy) == r || abs(dx) == r) {
                        val pos = GridPos(p.col + dx, p.row + dy)
                        if (maze.isPath(pos)) {
                            return pos
                        }
                    }
                }
            }
        }
        // No path cell within 8 rings; extendTrace then ignores the touch.
        return null
    }

    /**
     * Squared distance in cells, with no square root. It is used only for comparisons, so 64 here
     * means 8 cells.
     */
    private fun dist2(a: GridPos, b: GridPos): Int {
        val dx = a.col - b.col
        val dy = a.row - b.row
        return dx * dx + dy * dy
    }

    /**
     * Starts a run at the deepest level reached so far and grants one random upgrade for every
     * three skipped levels. For example, bestLevel 10 gives (10−1)/3 = 3 upgrades.
     */
    internal fun startNewGame() {
        score = 0
        // Lives are reset before the bonus upgrades, so a life upgrade adds to 3.
        lives = 3
        level = max(1, bestLevel)
        magnet = false
        shields = 0
        playerSpeedMul = 1f
        ghostSpeedMul = 1f
        litDuration = 3.2f
        scoreMul = 1f
        frightenedBonus = 0f
        reviveCharges = 0
        comboWindow = 1.5f
        fruitLucky = false
        fruitSlowUntil = 0f
        fruitMagnetUntil = 0f
        fruitSpeedUntil = 0f
        frenzyUntil = 0f
        frenzyPrev = null
        lastComboMult = 1
        // Mixes the elapsed clock into the generator state, so different runs get different maze
        // seeds.
        runSeed = (clock * 1000000).toLong() xor rngState
        // 从高层开局时补发相应数量的随机升级
        for (i in 0 until (level - 1) / 3) {
            // Draws with replacement, so the same upgrade can be granted more than once.
            applyUpgrade(upgradePool[rand(upgradePool.size)].key)
        }
        // loadLevel sets the state to PLAYING, so the run starts on the next update.
        loadLevel()
    }

    /**
     * Rebuilds one level. The maze must come first, because the player, the ghosts and totalDots
     * all read from it.
     */
    private fun loadLevel() {
        litExpiry.clear()
        tail.clear()
        frightenedUntil = 0f
        levelElapsed = 0f
        controlMode = 0
        desiredDir = null
        // Seeds the maze with runSeed plus the level times a constant, with Long wrap-around, so
        // each level of a run gets its own fixed layout.
        maze = Maze(cellW, cellH, runSeed + level * -7046029254386353131L)
        // The player object is built once and then reset field by field on later levels.
        if (!::player.isInitialized) {
            player = Player(maze.playerStart)
        }
        player.cell = maze.playerStart
        player.route.clear()
        player.dir = Pair(0, 0)
        player.pos.set(point(maze.playerStart))
        player.alpha = 1f
        player.scale = 1f
        makeGhosts()
        dotCombo = 0
        ghostChain = 0
        lastComboMult = 1
        caughtThisLevel = false
        fruitsSpawnedCount = 0
        fruitCell = null
        fruitSlowUntil = 0f
        fruitMagnetUntil = 0f
        fruitSpeedUntil = 0f
        frenzyUntil = 0f
        frenzyPrev = null
        confetti.clear()
        celebrateAge = -1f
        // Fixed at level start, so updateFruit can measure eating progress against it.
        totalDots = maze.dots.size + maze.pellets.size
        // Tracks cycle every three levels. playBGM returns early when the index is unchanged, so
        // the music keeps playing across those levels.
        playBGM(level - 1)
        // The first ambient wall sweep comes 4 to 7.99 s after loading.
        nextAmbientMarquee = clock + 4f + rand(400) / 100f
        // A 1 s grace period so a ghost near the start cell cannot hit the player at once.
        invulnUntil = clock + 1f
        nearApproachMin = Float.MAX_VALUE
        timeScale = 1f
        state = St.PLAYING
        // The zone banner is shown on levels 1, 6, 11 and so on, the first level of each zone.
        if ((level - 1) % 5 == 0) {
            showSegmentBanner()
        }
    }

    private fun makeGhosts() {
        ghosts.clear()
        // 每只幽灵：性格、颜色、角落格、时间参数
        val specs = listOf(
            arrayOf<Any>(Personality.CHASER, Color(1f, 0.28f, 0.4f, 1f), GridPos(maze.cols - 2, 1), 0f),
            arrayOf<Any>(Personality.AMBUSHER, Color(1f, 0.55f, 0.85f, 1f), GridPos(1, 1), 2.5f),
            arrayOf<Any>(Personality.FLANKER, Color(0.35f, 0.85f, 1f, 1f), GridPos(maze.cols - 2, maze.rows - 2), 5f),
            arrayOf<Any>(Personality.WANDERER, Color(1f, 0.7f, 0.3f, 1f), GridPos(1, maze.rows - 2), 7.5f),
        )
        // Each spec is ordered as personality, colour, scatter corner and release delay in
        // seconds, and the casts below rely on that order.
        for (spec in specs) {
            val ghost = Ghost(
                maze.ghostStart,
                spec[0] as Personality,
                spec[1] as Color,
                spec[2] as GridPos,
                spec[3] as Float
            )
            ghost.pos.set(point(maze.ghostStart))
            // Gives each ghost a random starting bob phase, so the ghosts do not pulse in step.
            ghost.pulse = rand(100) / 100f * 6.28f
            ghosts.add(ghost)
        }
        // 每 5 层首只幽灵成为精英
        if (level % 5 == 0) {
            // On levels 5, 10, 15 and so on, the first ghost, the CHASER, becomes elite; its first
            // lunge comes 4 s after load.
            ghosts.firstOrNull()?.let { ghost ->
                ghost.elite = true
                ghost.eliteNextLunge = clock + 4f
                ghost.eliteLungeUntil = 0f
            }
        }
    }

    private fun showSegmentBanner() {
        val segment = currentSegment()
        // Finds the first level of the zone. For example, level 7 gives start 5, so the banner
        // names levels 6 to 10.
        val start = (level - 1) / 5 * 5
        bannerText = "\u25bc " + segment.name + " \u00b7 \u7b2c " + (start + 1) + "\u2013" + (start + 5) + " \u5c42"
        bannerColor = segment.color
        bannerAge = 0f
        bannerLife = 2.2f
    }

    internal fun showHome() {
        state = St.HOME
        // autoChecked stops later returns to home from starting new checks. The callback can
        // arrive at any time and opens the dialog only when an update is available.
        if (!autoChecked) {
            autoChecked = true
            UpdateChecker.check(platform.currentVersionCode()) { st: UpdateStatus, info: UpdateInfo? ->
                if (st == UpdateStatus.AVAILABLE && info != null) {
                    updateInfo = info
                    openUpdateDialog(info)
                }
            }
        }
    }

    /**
     * The ghost speed rises 5% per level up to +50%. For example, level 11 or beyond gives 4.2 ×
     * 1.5 = 6.3 cells/s, and the orange halves that to 3.15.
     */
    private fun currentGhostSpeed(): Float {
        val levelMul = min((level - 1) * 0.05f, 0.5f) + 1f
        val speed = baseGhostSpeed * ghostSpeedMul * levelMul
        return if (fruitSlowUntil > clock) speed * 0.5f else speed
    }

    /**
     * Speed fruit gives ×1.6, and frenzy multiplies again by 5. For example, 6.2 × 1.6 × 5 = 49.6
     * cells/s.
     */
    private fun currentPlayerSpeed(): Float {
        var speed = basePlayerSpeed * playerSpeedMul
        if (fruitSpeedUntil > clock) {
            speed *= 1.6f
        }
        return if (isFrenzy()) speed * 5f else speed
    }

    private fun updateHomeSparks(dt: Float) {
        // The 26 sparks are created on the first home frame, with rising speeds of 6–27 units/s
        // and sizes of 2–6.
        if (homeSparks.isEmpty()) {
            for (i in 0 until 26) {
                homeSparks.add(
                    Spark(rand(screenW.toInt()).toFloat(), rand(screenH.toInt()).toFloat(), rand(22) + 6f, rand(5) + 2f)
                )
            }
        }
        for (spark in homeSparks) {
            spark.y += spark.vy * dt
            // A spark that leaves the top re-enters just below the bottom at a new random x.
            if (spark.y > screenH) {
                spark.y = -6f
                spark.x = rand(screenW.toInt()).toFloat()
            }
        }
    }

    /**
     * Effects, the transition, the music and the marquees advance in every state. Only the code
     * after the PLAYING check moves the game.
     */
    private fun update(dt: Float) {
        // These loops run backwards so that removeAt does not skip the next element.
        for (i in popups.size - 1 downTo 0) {
            val popup = popups[i]
            popup.age += dt
            popup.y += 30f * dt
            if (popup.age > 0.9f) {
                popups.removeAt(i)
            }
        }
        for (i in bursts.size - 1 downTo 0) {
            val burst = bursts[i]
            burst.age += dt
            if (burst.age > 0.5f) {
                bursts.removeAt(i)
            }
        }
        if (bannerText != null) {
            bannerAge += dt
            if (bannerAge > bannerLife) {
                bannerText = null
            }
        }
        if (shakeMag > 0f) {
            shakeMag = max(0f, shakeMag - 60f * dt)
        }
        if (flashLife > 0f) {
            flashAge += dt
            if (flashAge >= flashLife) {
                flashLife = 0f
                flashText = null
            }
        }
        if (confetti.isNotEmpty()) {
            updateConfetti(dt)
        }
        if (celebrateAge >= 0f) {
            celebrateAge += dt
            if (celebrateAge > 2.2f) {
                celebrateAge = -1f
            }
        }
        updateTransition(dt)
        updateBGM(dt)
        updateWallMarquees()
        if (state == St.HOME) {
            updateHomeSparks(dt)
        }
        // Stops here in every state other than PLAYING, so paused, upgrade and menu screens freeze
        // the board.
        if (state != St.PLAYING) {
            return
        }
        // Uses raw dt, not scaledDt. Ghost release times and the scatter cycle therefore keep real
        // time during slow motion.
        levelElapsed += dt
        if (clock > nextAmbientMarquee) {
            startAmbientMarquee()
            nextAmbientMarquee = clock + 4f + rand(400) / 100f
        }
        // The combo resets once more than comboWindow seconds pass without a dot, even if the
        // player is standing still.
        if (dotCombo > 0 && clock - lastDotTime > comboWindow) {
            dotCombo = 0
            lastComboMult = 1
        }
        // 时间缩放逐步恢复到 1
        timeScale = min(1f, timeScale + 3f * dt)
        // Slow motion recovers quickly. From 0.35 it reaches 1 after about 0.22 s at +3 per
        // second.
        val scaledDt = timeScale * dt
        movePlayer(scaledDt)
        // A level cleared by this step ends play here, so no ghost can still cost a life.
        if (state != St.PLAYING) return
        for (ghost in ghosts) {
            // Ghosts move only after the player, so collision checks compare positions after both
            // have moved.
            moveGhost(ghost, scaledDt)
        }
        tailTimer += dt
        // The threshold is 0.02 s, and frames last up to 1/30 s. Most frames therefore add one
        // sample, and the oldest is dropped beyond 16.
        if (tailTimer > 0.02f) {
            tailTimer = 0f
            tail.add(Vector2(player.pos))
            while (tail.size > 16) {
                tail.removeAt(0)
            }
        }
        for (ghost in ghosts) {
            ghost.animTime += dt
            ghost.pulse += dt
        }
        // Expired trail cells are pruned before ghost visuals, fruit and feedback are updated.
        // checkCollisions runs last, so a lost life resets positions only after this frame's
        // bookkeeping.
        updateTrail()
        updateGhostVisuals()
        updateFruit(dt)
        updateFeedback()
        checkCollisions()
    }

    /**
     * Moves the player at most one cell per call. Frenzy and swipe mode refill an empty route one
     * cell at a time; a traced route is filled by Input.
     */
    private fun movePlayer(dt: Float) {
        if (isFrenzy()) {
            // 狂暴模式：随机游走，尽量不走回头路
            if (player.route.isEmpty()) {
                // The frenzy walk avoids the cell it just left, unless that cell is the only
                // neighbour, as at a dead end.
                var options = maze.neighbors(player.cell).filter { it != frenzyPrev }
                if (options.isEmpty()) {
                    options = maze.neighbors(player.cell)
                }
                if (options.isNotEmpty()) {
                    player.route.add(options[rand(options.size)])
                    // Records the cell being left, which is the one the next pick should avoid.
                    frenzyPrev = player.cell
                }
            }
        } else if (player.route.isEmpty() && controlMode == 1) {
            // Swipe mode queues only the next cell. An empty result leaves the player standing,
            // and the next frame tries again.
            val next = dirNext()
            if (next != null) {
                player.route.add(next)
            }
        }

        // With nothing queued the method returns, so player.scale also stops shrinking until the
        // player moves again.
        val next = player.route.firstOrNull() ?: return

        // 隧道：直接跳到另一侧
        if (maze.isWrap(player.cell, next)) {
            // Wrapping onto a non-zero column means the player left through column 0, so it now
            // faces left (-1); otherwise it faces right.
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
        // The distance covered this frame, in world units. At base speed and 1/30 s that is 6.2 ×
        // 44 / 30 ≈ 9.09, so one cell takes about 5 frames.
        val step = currentPlayerSpeed() * cellSize * dt
        // The player snaps onto the cell when this frame's step would reach or pass its centre.
        // Any leftover step length is dropped, so no frame covers more than one cell.
        if (dist > step && dist != 0f) {
            player.pos.x += dx / dist * step
            player.pos.y += dy / dist * step
        } else {
            // The direction is taken from the cell delta, so AMBUSHER and FLANKER targets follow
            // the last real move.
            player.dir = Pair(next.col - player.cell.col, next.row - player.cell.row)
            player.pos.set(tx, ty)
            player.cell = next
            player.route.removeAt(0)
            onPlayerEnter(next)
        }

        // 变身后的放大效果逐渐恢复
        if (player.scale > 1f) {
            player.scale = max(1f, player.scale - dt * 1.6f)
        }
    }

    /**
     * Returns the next cell for swipe mode, or null when both the swiped direction and the current
     * direction are blocked.
     */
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
        // When the swiped way is blocked, the player keeps going the current way. This is why a
        // swipe made early still takes effect at the next junction.
        if (player.dir != Pair(0, 0)) {
            val next = step(player.dir)
            if (maze.isPath(next)) {
                return next
            }
        }
        return null
    }

    private fun onPlayerEnter(cell: GridPos) {
        // Lights the cell before eating, so a ghost steering away sees the trail at once.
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
        // The level ends only when both the dots and the pellets are gone; the fruit plays no
        // part.
        if (maze.dots.isEmpty() && maze.pellets.isEmpty()) {
            levelComplete()
        }
    }

    /**
     * The value from eatDot decides the branch: -1 is a power pellet, a positive value is a dot
     * worth that many base points, and anything else means nothing was eaten.
     */
    private fun consume(cell: GridPos, sound: Boolean) {
        val eaten = maze.eatDot(cell)
        if (eaten == -1) {
            // 能量豆：进入变身状态
            frightenedTotal = max(3f, 7f - level * 0.4f) + frightenedBonus
            frightenedUntil = clock + frightenedTotal
            // A new pellet restarts the ghost point chain at 200.
            ghostChain = 0
            popup("\u53d8\u8eab!", player.pos.x, player.pos.y, Color(0.5f, 0.9f, 1f, 1f), 30f)
            player.scale = 1.5f
            play("pellet")
            platform.vibrate("medium")
        } else if (eaten > 0) {
            if (sound) {
                // A dot within comboWindow of the last one extends the combo; otherwise the combo
                // starts again at 1.
                dotCombo = if (clock - lastDotTime <= comboWindow) dotCombo + 1 else 1
                lastDotTime = clock
                Badges.maxv("st_combo", dotCombo)
                // For example, 25 combo gives multiplier 3; with one score upgrade (×1.3), a dot
                // worth e base points scores e × 3.9, truncated, and double that during frenzy.
                val gained = (eaten * comboMult() * scoreMul).toInt()
                score += if (isFrenzy()) gained * 2 else gained
                play("eat")
                val mult = comboMult()
                // A popup shows when the multiplier first reaches a new level (10, 20, 30, 40
                // combo). From 50 on the multiplier stays at 5, so the second branch shows every
                // tenth dot instead.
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
                // Dots eaten by the magnet get only scoreMul, with no combo or frenzy bonus.
                score += (eaten * scoreMul).toInt()
            }
            // Counts every dot eaten toward the dots badge, including magnet pickups.
            Badges.bump("st_dots")
        }
    }

    // 每 10 连击倍率 +1，最高 ×5
    private fun comboMult(): Int = min(dotCombo / 10, 4) + 1

    private fun updateFruit(dt: Float) {
        // progress is the share eaten so far. totalDots is at least the starting count, so
        // progress stays within 0..1.
        val remaining = maze.dots.size + maze.pellets.size
        val progress = if (totalDots > 0) (totalDots - remaining).toFloat() / totalDots else 0f
        // 按吃豆进度触发水果出现
        val thresholds = if (fruitLucky) floatArrayOf(0.3f, 0.62f) else floatArrayOf(0.5f)
        // Normally one fruit appears at 50%. With luckyfruit, fruit appear at 30% and 62%, but the
        // second only once the first is gone, since a fruit on the board blocks the next.
        if (fruitsSpawnedCount < thresholds.size && fruitCell == null && progress >= thresholds[fruitsSpawnedCount]) {
            spawnFruit()
        }
        // An uneaten fruit disappears 9 s after spawning.
        if (fruitCell != null && clock > fruitExpiry) {
            fruitCell = null
        }
    }

    /**
     * The counter rises before the empty check. A spawn attempt with no dots left still uses up
     * that threshold.
     */
    private fun spawnFruit() {
        fruitsSpawnedCount++
        val dots = maze.dots.toList()
        if (dots.isEmpty()) return
        // The fruit sits on a random remaining dot, so reaching it also eats that dot.
        fruitCell = dots[rand(dots.size)]
        // Nine times in ten the fruit is one of kinds 0–4, chosen evenly; otherwise it is kind 5,
        // which starts a frenzy.
        fruitKind = if (rand(10) != 0) rand(5) else 5
        fruitExpiry = clock + 9f
    }

    private fun eatFruitIfHere(cell: GridPos) {
        // The fruit is eaten only when the player enters its cell, not by the magnet.
        if (cell != fruitCell) return
        Badges.bump("st_fruits")
        applyFruitEffect(fruitKind)
        fruitCell = null
    }

    /**
     * Kind 0 gives 600 points. Kinds 1–4 give 200 points plus one effect: ghosts at half speed for
     * 6 s, a 7 s magnet, one shield, or 1.6× player speed for 6 s. Any other kind starts a frenzy.
     */
    private fun applyFruitEffect(idx: Int) {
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

    /** 水果效果的反馈：飘字、爆炸粒子、音效与轻震动。 */
    private fun fx(x: Float, y: Float, txt: String, c: Color) {
        // Every fruit pickup uses the same text size, ring and effect sound.
        popup(txt, x, y, c, 24f)
        // These sound and vibration calls are separate from consume's dot feedback, which also
        // fires when the fruit cell holds a dot.
        bursts += Burst(x, y, c); play("eatghost"); platform.vibrate("light")
    }

    // 西瓜·疯狂模式：持续 4 秒，清空路线并失去操控
    private fun startFrenzy() {
        // The frenzy lasts 4 s. Clearing the route and resetting the swipe state ensures that only
        // the random walk drives the player; touchDown also ignores touches until it ends.
        frenzyUntil = clock + 4f
        frenzyPrev = null
        player.route.clear()
        controlMode = 0; desiredDir = null
        flash(Color(1f, 0.3f, 0.4f, 1f), "西瓜 · 失控!")
        popup("疯狂极速!", player.pos.x, player.pos.y, Color(1f, 0.35f, 0.4f, 1f), 28f)
        shakeMag = 14f
        play("pellet"); platform.vibrate("heavy")
    }

    /**
     * Ghosts leave the pen in turn at 0, 2.5, 5 and 7.5 s of levelElapsed. Each call moves a ghost
     * toward one neighbouring cell and picks the next one on arrival.
     */
    private fun moveGhost(g: Ghost, dt: Float) {
        // 未到释放时间则不动
        if (!g.released) {
            g.released = levelElapsed >= g.releaseDelay
            if (!g.released) return
        }
        // A target is chosen only after the previous one was reached, so a ghost commits to each
        // step.
        if (g.target == null) chooseGhostTarget(g)
        val target = g.target ?: return
        // Wrap and portal moves complete in one frame, just as they do for the player.
        if (maze.isWrap(g.cell, target) || maze.isPortalJump(g.cell, target)) {
            g.pos.set(point(target)); g.prevCell = g.cell; g.cell = target; g.target = null
            return
        }

        val tx = px(target); val ty = py(target)
        val dx = tx - g.pos.x; val dy = ty - g.pos.y
        val dist = sqrt(dx * dx + dy * dy)
        // Frightened ghosts move at 70% speed.
        var speed = if (isFrightened()) currentGhostSpeed() * 0.70f else currentGhostSpeed()
        // Elite ghosts move at 1.25× speed and lunge at 1.95× for 1 s every 6 s. While ghosts are
        // frightened the schedule is not checked, so an overdue lunge can start right after fright
        // ends.
        if (g.elite && !isFrightened()) {
            if (clock >= g.eliteNextLunge) {
                g.eliteLungeUntil = clock + 1.0f
                g.eliteNextLunge = clock + 6.0f
            }
            speed *= if (clock < g.eliteLungeUntil) 1.95f else 1.25f
        }
        val step = speed * cellSize * dt
        // As with the player, a ghost snaps onto the cell when the step would pass its centre, and
        // the extra step length is lost.
        if (dist <= step || dist == 0f) {
            g.pos.set(tx, ty); g.prevCell = g.cell; g.cell = target; g.target = null
        } else { g.pos.x += dx / dist * step; g.pos.y += dy / dist * step }
    }

    // Pac-Man ghost AI: on reaching an intersection, pick the neighbour cell
    // (never back-tracking) that minimises straight-line distance to the target.
    private fun chooseGhostTarget(g: Ghost) {
        // Chooses one neighbouring cell, not a full path. It excludes the previous cell, so ghosts
        // cannot reverse except at a dead end.
        val all = maze.neighbors(g.cell)
        var options = all.filter { it != g.prevCell }   // no U-turns
        if (options.isEmpty()) options = maze.neighbors(g.cell)   // dead end
        // A ghost with no path neighbours keeps a null target, and moveGhost does nothing for it.
        if (options.isEmpty()) return

        // A frightened ghost takes the option farthest from the player's cell, by squared
        // distance.
        if (isFrightened()) {
            // 受惊时：选离玩家最远的格子
            g.target = options.maxByOrNull { dist2(it, player.cell) }
            return
        }

        // 避开光迹未过期的格子；两种格子都有时幽灵受惊
        val clear = options.filter { (litExpiry[it] ?: 0f) <= clock }
        val fog = options.filter { (litExpiry[it] ?: 0f) > clock }
        // The fear reaction fires only when the ghost has a real choice, some options lit and some
        // clear.
        if (clear.isNotEmpty() && fog.isNotEmpty()) {
            ghostFearReact(g)
            options = clear   // 优先走无光迹的格子
        } else if (clear.isNotEmpty()) {
            options = clear
        }

        // The option closest to the personality target wins. On a tie, the first in neighbour
        // order is kept.
        val t = targetCell(g)
        g.target = options.minByOrNull { dist2(it, t) }
    }

    /**
     * Counts a scared ghost toward the badge and shows a mark above it, at most once per 0.7 s for
     * each ghost.
     */
    private fun ghostFearReact(g: Ghost) {
        val last = lastFear[g]
        if (last != null && clock - last < 0.7f) return  // 冷却
        lastFear[g] = clock
        // 记入徽章统计，并在幽灵头顶弹出"!"
        Badges.bump("st_scares")
        popup("!", g.pos.x, g.pos.y + cellSize * 0.55f, Color(0.35f, 0.95f, 1f, 1f), 24f)
    }

    /**
     * Ghosts scatter for the first 7 s of every 27 s cycle of levelElapsed. For example, 30 s
     * gives 3 s into a cycle, which is scatter time.
     */
    private fun inScatterPhase(): Boolean = (levelElapsed % 27f) < 7f

    private fun targetCell(g: Ghost): GridPos {
        if (inScatterPhase()) return g.scatterCorner
        return when (g.personality) {
            Personality.CHASER -> player.cell
            // Aims 4 cells ahead along player.dir. A player that has not moved yet has dir (0, 0),
            // so this aims at the player's cell.
            Personality.AMBUSHER ->
                GridPos(player.cell.col + player.dir.first * 4, player.cell.row + player.dir.second * 4)
            Personality.FLANKER -> {
                // 取玩家前方 2 格，再以其为中心对 CHASER 的位置作镜像
                val ahead = GridPos(player.cell.col + player.dir.first * 2, player.cell.row + player.dir.second * 2)
                // Example: ahead (5, 5) with the CHASER at (3, 8) gives target (7, 2). Without a
                // CHASER in the list, the player's cell stands in for it.
                val chaser = ghosts.firstOrNull { it.personality == Personality.CHASER }?.cell ?: player.cell
                GridPos(2 * ahead.col - chaser.col, 2 * ahead.row - chaser.row)
            }
            // Chases only while more than 8 cells away (squared distance over 64), and otherwise
            // heads for its corner.
            Personality.WANDERER ->
                if (dist2(g.cell, player.cell) > 64) player.cell else g.scatterCorner
        }
    }

    private fun updateGhostVisuals() {
        val remaining = frightenedUntil - clock
        for (g in ghosts) {
            g.visual = when {
                // With less than 2 s of fright left, the ghost sprite alternates every 1/6 s as
                // (clock × 6) flips between even and odd.
                isFrightened() && remaining < 2f && ((clock * 6).toInt() % 2 == 0) -> GhostVisual.FRIGHTENED_BLINK
                isFrightened() -> GhostVisual.FRIGHTENED
                // Released ghosts within 1.7 cells (74.8 units) are tinted as a warning.
                // Frightened states take priority.
                g.released && hypot(player.pos.x - g.pos.x, player.pos.y - g.pos.y) < cellSize * 1.7f -> GhostVisual.TELEGRAPH
                else -> GhostVisual.NORMAL
            }
        }
    }

    private fun updateFeedback() {
        // 受惊剩余比例（0~1）
        frightFrac = if (isFrightened())
            // The divisor is at least 0.1, so a zero frightenedTotal cannot divide by zero.
            MathUtils.clamp((frightenedUntil - clock) / max(0.1f, frightenedTotal), 0f, 1f) else 0f

        // 危险晕影：最近的已释放幽灵
        var nearest = Float.MAX_VALUE
        // While ghosts are frightened, nearest stays at Float.MAX_VALUE, which switches off both
        // the vignette and near-miss tracking.
        if (!isFrightened()) {
            for (g in ghosts) if (g.released) {
                nearest = min(nearest, hypot(player.pos.x - g.pos.x, player.pos.y - g.pos.y))
            }
        }
        // Danger starts at 3.2 cells (140.8 units).
        val trigger = cellSize * 3.2f
        if (nearest < trigger) {
            // Example: nearest 70.4 gives t = 0.5, so alpha = 0.25 × pulse, where pulse swings
            // between 0.44 and 1 at about 1.4 Hz.
            val t = 1f - nearest / trigger
            val pulse = (0.72f + 0.28f * sin(clock * 9f))
            dangerAlpha = 0.5f * t * pulse
        } else dangerAlpha = max(0f, dangerAlpha - 0.08f)

        // 好险！检测：接近过极近，现在又拉开了一段距离——说明第一时刻险些被吃
        if (nearest < nearApproachMin) nearApproachMin = nearest
        // A near miss needs a closest approach between 24.2 and 44 units, followed by moving at
        // least 19.8 units farther away. The lower bound equals the collision radius, so only
        // approaches that did not touch the player count.
        if (nearest > nearApproachMin + cellSize * 0.45f) {
            // 刚刚走远
            if (nearApproachMin > cellSize * 0.55f && nearApproachMin < cellSize) {
                // 曾经进入过"好险"距离再拉开
                if (clock > nearMissCooldownUntil) {
                    // Slows the game to 0.35 for a moment and blocks another near miss for 1.6 s.
                    timeScale = 0.35f; nearMissCooldownUntil = clock + 1.6f
                    popup("好险!", player.pos.x, player.pos.y, Color(1f, 0.9f, 0.4f, 1f), 22f)
                    flash(Color(1f, 0.5f, 0.3f, 1f))
                    platform.vibrate("light")
                }
            }
            // The baseline moves to the current distance, so the ghost must come close again to
            // trigger another near miss.
            nearApproachMin = nearest
        }
        // Leaving the danger radius ends the current approach.
        if (nearest > trigger) nearApproachMin = Float.MAX_VALUE

        // While the player is invulnerable, alpha flips every 0.1 s between 0.35 and 1.
        player.alpha = if (clock < invulnUntil && ((clock * 10).toInt() % 2 == 0)) 0.35f else 1f
    }

    private fun updateTrail() {
        // An explicit iterator is used so that entries can be removed while looping.
        val it = litExpiry.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (e.value - clock <= 0f) it.remove()
        }
    }

    private fun checkCollisions() {
        // No collisions are checked during the post-load or post-reset grace time.
        if (clock < invulnUntil) return
        // A catch happens when the player and ghost centres are closer than 24.2 units, just over
        // half a cell.
        val thresh = cellSize * 0.55f
        for (g in ghosts) {
            if (!g.released) continue
            if (player.pos.dst(g.pos) < thresh) {
                if (isFrightened()) {
                    // Points double along the chain: 200, 400, 800, then 1600 from the fourth
                    // ghost on. An elite ghost doubles its value, up to 3200.
                    var pts = minOf(200 shl ghostChain, 1600)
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
                    // Slow motion and a shake are kept for the third ghost or later in a chain, or
                    // for any elite.
                    if (ghostChain >= 3 || g.elite) {
                        timeScale = 0.4f
                        shakeMag = maxOf(shakeMag, 8f)
                    }
                    // An eaten elite loses that status until the next level's makeGhosts.
                    if (g.elite) g.elite = false
                    // The eaten ghost goes back to the pen with released false. If levelElapsed
                    // has already passed its delay, moveGhost releases it again on the next frame.
                    g.cell = maze.ghostStart
                    g.prevCell = maze.ghostStart
                    g.target = null
                    g.released = false
                    g.pos.set(point(maze.ghostStart))
                } else {
                    // Returns after the first hit, so one frame costs at most one life.
                    hitByGhost()
                    return
                }
            }
        }
    }

    /**
     * A shield resets positions without costing a life or setting caughtThisLevel, so the level
     * can still count as flawless.
     */
    private fun hitByGhost() {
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
            // A revive puts the player back at 2 lives and uses up one charge.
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

    /**
     * Sends the player and every ghost back to their starts. levelElapsed resets as well, so the
     * release delays and the scatter cycle start again. The lit trail and the fruit are kept.
     */
    private fun resetPositions() {
        tail.clear()
        player.cell = maze.playerStart
        player.route.clear()
        // A finger still down traces on from the start cell.
        lastTraced = player.cell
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
        // Gives 1.3 s of invulnerability after a reset, longer than the 1 s at level load.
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

    /**
     * Saves records, checks badges, starts the clear effects and switches to UPGRADE. That state
     * stops update, so the board freezes behind the cards.
     */
    private fun levelComplete() {
        if (score > best) {
            best = score
            Prefs.setInt("bestScore", best)
        }
        if (level > bestLevel) {
            bestLevel = level
            Prefs.setInt("bestLevel", bestLevel)
        }
        // The flawless stat is raised to 1 only when no unshielded hit happened this level.
        if (!caughtThisLevel) Badges.maxv("st_flawless", 1)
        checkBadges()
        fruitCell = null
        frenzyUntil = 0f
        frenzyPrev = null
        play("pellet")
        platform.vibrate("medium")
        // The ring is centred on the maze area, not the full screen with the HUD.
        bursts.add(Burst(screenW / 2f, maze.rows * cellSize * 0.5f, Color(0.5f, 1f, 0.7f, 1f)))
        startClearWallMarquee()
        clearedFlawless = !caughtThisLevel
        celebrateAge = 0f
        spawnConfetti()
        // The three choices are distinct upgrades, shuffled with a java.util.Random seeded from
        // rngState. This call does not advance rngState.
        upgradeChoices = upgradePool.shuffled(Random(rngState)).take(3)
        state = St.UPGRADE
    }

    /**
     * Multiplier upgrades stack: two fastfeet give 1.12² ≈ 1.254× speed, and two slowtime give
     * 0.85² ≈ 0.72×.
     */
    private fun applyUpgrade(key: String) {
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

    /**
     * Applies the chosen upgrade and goes straight to the next level. This path has no curtain
     * transition.
     */
    private fun chooseUpgrade(u: Upgrade) {
        applyUpgrade(u.key)
        level++
        loadLevel()
    }

    /**
     * Saves records, adds this run to the history and the badge counters, then shows GAMEOVER.
     */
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

    /**
     * Keeps the 10 best scores as a comma-separated list. For example, a history of "900,500" with
     * s = 700 becomes "900,700,500". Entries that do not parse are dropped, and a score of 0 or
     * less is never stored.
     */
    private fun recordScore(s: Int) {
        if (s <= 0) return
        val cur =
            Prefs.getStr("scoreHistory").let {
                if (it.isEmpty()) emptyList() else it.split(",").mapNotNull { p -> p.toIntOrNull() }
            }
        val top = (cur + s).sortedDescending().take(10)
        Prefs.setStr("scoreHistory", top.joinToString(","))
    }

    /**
     * The stored list is sorted again on each read, so an out-of-order value in Prefs still shows
     * in rank order.
     */
    private fun topScores(): List<Int> =
        Prefs.getStr("scoreHistory").let {
            if (it.isEmpty()) emptyList()
            else it.split(",").mapNotNull { p -> p.toIntOrNull() }.sortedDescending().take(10)
        }

    private fun checkBadges() {
        // Only a non-empty result replaces newBadges, so the last unlock list stays until the next
        // one.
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
            // The title thresholds of 5, 10, 15 and 20 are the same ones rankIndex uses to pick
            // the rank image.
            l < 5 -> "拾光者"
            l < 10 -> "织线者"
            l < 15 -> "逐光者"
            l < 20 -> "深行者"
            else -> "深渊行者"
        }

    private fun play(name: String) {
        // A missing sound asset is skipped; sounds play at 0.7 volume.
        if (soundEnabled) Assets.sound(name)?.play(0.7f)
    }

    private fun playBGM(i: Int) {
        // Wrap any index, negative ones too, into the three tracks 0..2.
        val idx = ((i % 3) + 3) % 3
        // Wraps the index into 0..2, so tracks bgm1–bgm3 repeat. For example, 4 gives 1 (bgm2),
        // and -1 gives ((-1 % 3) + 3) % 3 = 2. An unchanged index leaves the current track alone.
        if (idx == bgmIndex) return
        // The outgoing track fades down from its current volume instead of stopping at once.
        bgm?.let { fadingBgms.add(FadingMusic(it, bgmVol)) }
        bgmIndex = idx
        val m = Assets.music("bgm${idx + 1}")
        // Entries matched by MusicMatcher(m) leave fadingBgms before m starts, so updateBGM cannot
        // stop the track that is now playing.
        if (m != null) fadingBgms.removeAll(MusicMatcher(m))
        bgmTargetVol = if (soundEnabled) 0.4f else 0f
        // The new track starts silent and fades in through updateBGM.
        bgmVol = 0f
        bgm =
            m?.apply {
                isLooping = true
                volume = 0f
                play()
            }
    }

    private fun updateBGM(dt: Float) {
        // The target is read from soundEnabled every frame, so the sound toggle takes effect here
        // even without applyBGMVolume.
        bgmTargetVol = if (soundEnabled) 0.4f else 0f
        bgm?.let {
            // Fades at 1.6 per second, so 0 to 0.4 takes 0.25 s.
            bgmVol = approach(bgmVol, bgmTargetVol, dt * 1.6f)
            it.volume = bgmVol
        }
        val it = fadingBgms.iterator()
        while (it.hasNext()) {
            val f = it.next()
            f.volume = (f.volume - dt * 1.6f).coerceAtLeast(0f)
            f.music.volume = f.volume
            // A track is stopped and removed once it is effectively silent.
            if (f.volume <= 0.001f) {
                f.music.stop()
                it.remove()
            }
        }
    }

    /**
     * Moves v toward target by at most step and never overshoots.
     */
    private fun approach(v: Float, target: Float, step: Float): Float =
        if (v < target) minOf(target, v + step) else maxOf(target, v - step)

    private fun applyBGMVolume() {
        bgmTargetVol = if (soundEnabled) 0.4f else 0f
    }

    private fun startClearWallMarquee() {
        // The level-clear sweep uses mode 0, from the top-left, with strong set, so lit walls go
        // fully white.
        wallMarquees.add(WallMarquee(clock, 0, 0.055f, 0.5f, 0.08f, 0.22f, true))
    }

    private fun startAmbientMarquee() {
        // An ambient sweep uses a random direction and is dimmed to 72% in wallPulse.
        wallMarquees.add(WallMarquee(clock, rand(6), 0.05f, 0.45f, 0.12f, 0.35f, false))
    }

    private fun updateWallMarquees() {
        // steps is larger than any wallMetric value, so the sweep is kept until its last cell has
        // faded.
        val steps = maze.cols + maze.rows + 2
        val it = wallMarquees.iterator()
        while (it.hasNext()) {
            val m = it.next()
            // A sweep lasts steps × step plus its fade-in, hold and fade-out times. For the clear
            // sweep that is 0.055 s per step plus 0.8 s.
            val end = steps * m.step + m.onTime + m.fadeIn + m.fadeOut
            if (clock - m.start > end) it.remove()
        }
    }

    // 跑马灯沿不同方向推进时,格子 (c, r) 的先后序号
    private fun wallMetric(mode: Int, c: Int, r: Int): Int = when (mode) {
        // The order in which cells light up. Mode 0 starts at the top-left, 1 at the top-right, 2
        // left to right, 3 right to left, 4 top to bottom, and any other mode bottom to top.
        0 -> c + r
        1 -> maze.cols - c + r
        2 -> c
        3 -> maze.cols - c
        4 -> r
        else -> maze.rows - r
    }

    /**
     * Returns the brightest contribution of all active sweeps for one wall cell, and whether any
     * strong sweep is lighting it.
     */
    private fun wallPulse(c: Int, r: Int): WallPulse {
        var strongHit = false
        var best = 0f
        for (m in wallMarquees) {
            // Each cell's envelope starts its metric × step seconds after the sweep.
            val t = clock - m.start - wallMetric(m.mode, c, r) * m.step
            if (t < 0f || t > m.fadeIn + m.onTime + m.fadeOut) continue
            // The envelope ramps up, holds, then ramps down. For an ambient sweep at t = 0.06, k =
            // 0.06 / 0.12 = 0.5, which the dimming turns into 0.36.
            val k = (if (t < m.fadeIn) {
                t / m.fadeIn
            } else if (t < m.fadeIn + m.onTime) {
                1f
            } else {
                1f - (t - m.fadeIn - m.onTime) / m.fadeOut
            }).coerceIn(0f, 1f)
            val v = if (m.strong) k else 0.72f * k
            if (v > best) best = v
            if (m.strong && k > 0.01f) strongHit = true
        }
        return WallPulse(best, strongHit)
    }

    private fun blend(a: Color, b: Color, t: Float): Color {
        // t is clamped, so callers can pass raw intensities.
        val k = t.coerceIn(0f, 1f)
        return Color(a.r + (b.r - a.r) * k, a.g + (b.g - a.g) * k, a.b + (b.b - a.b) * k, a.a + (b.a - a.a) * k)
    }

    // 转场进行中再次请求时直接执行切换
    private fun transition(change: () -> Unit) {
        // A second request during a running transition applies at once, without a new curtain.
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
        // The change runs once, at 0.3 s, when the curtain fully covers the screen, so the state
        // swap is hidden.
        if (!transitionApplied && transitionAge >= 0.3f) {
            transitionApplied = true
            transitionChange?.invoke()
            transitionChange = null
        }
        // The transition ends at 0.64 s. Touches are ignored until then.
        if (transitionAge >= 0.64f) {
            transitioning = false
            transitionAge = 0f
            transitionApplied = false
            transitionChange = null
        }
    }

    private fun openUpdateDialog(info: UpdateInfo) {
        // An answer that comes during a run pauses it, so nothing moves under the dialog.
        if (state == St.PLAYING) state = St.PAUSED
        updateInfo = info
        updateError = false
        // Pausing here keeps the run frozen until the dialog closes and the player taps to resume.
        updateMsg = "发现新版本"
        updateDialog = true
    }

    private fun manualCheck() {
        // This ignores clicks while a check, this one or the first visit's, is still in flight: the
        // checker would drop the call, and the dialog would stay busy.
        if (updateBusy || UpdateChecker.checking) return
        updateBusy = true
        updateError = false
        updateInfo = null
        updateMsg = "正在检查更新…"
        updateDialog = true
        // Both outcomes clear updateBusy. An error leaves updateError set, so the dialog offers
        // its fallback button.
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
        // Every playing or fading track is stopped before the assets that own them are disposed.
        bgm?.stop()
        for (f in fadingBgms) f.music.stop()
        batch.dispose()
        shapes.dispose()
        Assets.dispose()
    }

    // 延长描摹:从上一格沿迷宫路径延伸到 p,超出剩余长度的部分截掉
    private fun extendTrace(x: Float, y: Float) {
        // Snaps the touch to a nearby corridor, then appends the maze path from the end of the
        // route toward it.
        val p = nearestPath(gridPosAt(x, y)) ?: return
        if (p == lastTraced) return
        // The remaining route space. For example, with 12 cells queued, only 2 more are kept, even
        // if the path is 5 cells long.
        val budget = maxRouteLen - player.route.size
        if (budget <= 0) return
        val seg = maze.path(lastTraced, p)
        if (seg.isEmpty()) return
        val keep = seg.take(budget)
        player.route.addAll(keep)
        // The trace continues from the last cell actually kept, so a truncated trace does not
        // leave gaps.
        lastTraced = keep.lastOrNull() ?: lastTraced
    }

    internal fun openBadges() {
        // Opening the wall resets the scroll and closes any open detail card.
        state = St.BADGES
        badgeScroll = 0f
        badgeDetailId = null
    }

    private fun popup(text: String, x: Float, y: Float, color: Color, size: Float) {
        // Further popups are dropped while 30 are on screen.
        if (popups.size < 30) popups.add(Popup(x, y, text, color, size))
    }

    private fun flash(c: Color, txt: String? = null) {
        // A new flash replaces any running one and restarts its 0.45 s fade.
        flashCol.set(c)

        flashAge = 0f
        flashLife = 0.45f
        flashText = txt
    }

    private fun spawnConfetti() {
        confetti.clear()
        val pal = arrayOf(
            Color(1f, 0.4f, 0.45f, 1f),
            Color(0.4f, 0.95f, 1f, 1f),
            Color(1f, 0.85f, 0.35f, 1f),
            Color(0.5f, 1f, 0.7f, 1f),
            Color(0.7f, 0.5f, 1f, 1f),
        )
        // Drops 70 pieces from just above the top edge, with sideways speeds from -60 to 59 and
        // downward speeds from 140 to 299 units/s.
        repeat(70) {
            confetti.add(Confetti(rand(screenW.toInt()).toFloat(), screenH + rand(40), (rand(120) - 60).toFloat(), -(140 + rand(160)).toFloat(), pal[rand(pal.size)]))
        }
    }

    private fun updateConfetti(dt: Float) {
        for (i in confetti.size - 1 downTo 0) {
            val c = confetti[i]
            c.age += dt
            // Gravity is applied before the position update.
            c.vy -= 220f * dt
            c.x += c.vx * dt
            c.y += c.vy * dt
            if (c.y < -20f || c.age > 3f) confetti.removeAt(i)
        }
    }

    // 全屏闪光与提示文字
    private fun drawFlash() {
        if (flashLife <= 0f) return
        // k falls from 1 to 0 over the flash life, fading both the tint (up to 0.32 alpha) and the
        // text.
        val k = (1f - flashAge / flashLife).coerceIn(0f, 1f)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(flashCol.r, flashCol.g, flashCol.b, 0.32f * k)
        shapes.rect(0f, 0f, screenW, screenH)
        shapes.end()
        flashText?.let { s ->
            batch.begin()
            text(s, screenW / 2f, screenH * 0.66f, 40f, Color(flashCol.r, flashCol.g, flashCol.b, k), Align.center)
            batch.end()
        }
    }

    private fun drawTransition() {
        if (!transitioning) return
        // The curtain rises from below over 0.3s, holds for 0.04s, then slides up over 0.3s and
        // ends at 0.64s. For example, at 0.15s topY = -screenH / 2.
        val topY = if (transitionAge < 0.3f) {
            -screenH + screenH * (transitionAge / 0.3f)
        } else if (transitionAge < 0.34f) {
            0f
        } else {
            screenH * ((transitionAge - 0.3f - 0.04f) / 0.3f).coerceIn(0f, 1f)
        }
        // The curtain is a full-screen rectangle offset by topY, with a bright line along its top
        // edge.
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.04f, 0.05f, 0.1f, 1f)
        shapes.rect(0f, topY, screenW, screenH)
        // 顶缘亮线 + 叠加发光带
        shapes.setColor(0.4f, 0.95f, 1f, 0.98f)
        shapes.rect(0f, screenH + topY - 3f, screenW, 3f)
        shapes.end()
        // Additive blending makes the glow band brighten what is under it. The standard blend is
        // restored before anything else draws.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.4f, 0.95f, 1f, 0.18f)
        shapes.rect(0f, topY + screenH - 10f, screenW, 20f)
        shapes.end()
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    // ============ 渲染更新 ============

    private fun drawCelebrate() {
        // The confetti is drawn whether or not the celebration text has ended.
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
            // The text fades in over 0.3 s, holds until 1.6 s, and fades out by 2.2 s.
            val alpha = (if (a < 0.3f) a / 0.3f else if (a > 1.6f) (2.2f - a) / 0.6f else 1f).coerceIn(0f, 1f)
            batch.begin()
            text("第 $level 关 · CLEAR!", screenW / 2, screenH * 0.82f, 38f, Color(0.5f, 1f, 0.7f, alpha))
            if (clearedFlawless) text("零失误 · 完美通关", screenW / 2, screenH * 0.77f, 18f, Color(1f, 0.85f, 0.4f, alpha))
            batch.end()
        }
    }

    private fun drawStageLights() {
        // Additive blending lets overlapping beams add up. The standard blend is restored at the
        // end.
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE)  // 加色混合：叠加发光
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        // 4 道从顶部射下、随时间摆动的光束，色取自 segments
        for (b in 0..3) {
            // Beams start at 0.2, 0.4, 0.6 and 0.8 of screenW, and each tip sways up to 0.18 screenW
            // either side with its own phase.
            val sway = sin(clock * 0.5f + b * 1.7f) * screenW * 0.18f
            // Each beam is a triangle from a fixed base at the top edge to a swaying tip at 45% of
            // the screen height.
            val ox = screenW * (0.2f + b * 0.2f)
            val tx = ox + sway
            val c = segments[b % segments.size].color
            shapes.setColor(c.r, c.g, c.b, 0.06f)
            shapes.triangle(ox - screenW * 0.045f, screenH, ox + screenW * 0.045f, screenH,
                tx, screenH * 0.45f)
        }
        shapes.end()
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    /** 统一位图字渲染 */
    private fun text(s: String, x: Float, y: Float, pt: Float, color: Color, align: Int = Align.center) {
        val fnt = Assets.font
        // Scales the shared font to the requested point size; every text call sets the scale
        // again.
        fnt.data.setScale(pt / Assets.FONT_BASE)
        layout.setText(fnt, s, color, 0f, Align.left, false)
        // The string is measured left-aligned, and x is then shifted by hand for right or centre
        // alignment.
        val dx = when (align) {
            Align.right -> x - layout.width
            Align.center -> x - layout.width / 2
            else -> x
        }
        // Adds half the text height because BitmapFont.draw places y at the top of the text, so y
        // ends up as the vertical centre.
        fnt.draw(batch, layout, dx, y + layout.height / 2)
    }

    /** 贴图；[tint] 非空时叠色（原色×tint） */
    private fun texAt(name: String, cx: Float, cy: Float, w: Float, h: Float, tint: Color? = null) {
        // A missing texture is skipped without drawing.
        val t = Assets.tex(name) ?: return
        if (tint != null) batch.setColor(tint) else batch.setColor(1f, 1f, 1f, 1f)
        batch.draw(t, cx - w / 2, cy - h / 2, w, h)
        // The batch colour is reset, so a tint never leaks into the next draw.
        batch.setColor(1f, 1f, 1f, 1f)
    }

    // 圆角矩形（ShapeRenderer 无内建圆角）
    private fun rrect(cx: Float, cy: Float, w: Float, h: Float, r: Float) {
        // Must be called inside a Filled ShapeRenderer pass. It builds the shape from three
        // rectangles and four quarter-circle arcs, with the radius capped at half the shorter
        // side.
        val x = cx - w / 2
        val y = cy - h / 2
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
            // Each frame the shake shifts the camera by up to ±shakeMag/2 on each axis.
            ox = (rand(100) / 100f - 0.5f) * shakeMag
            oy = (rand(100) / 100f - 0.5f) * shakeMag
        }
        cam.position.set(screenW / 2 + ox, screenH / 2 + oy, 0f)
        cam.update()
        viewport.apply()
        batch.projectionMatrix = cam.combined
        shapes.projectionMatrix = cam.combined

        // PAUSED, UPGRADE and GAMEOVER draw over the field, so the board stays visible behind
        // them.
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
        // The flash, the update dialog and the transition curtain are drawn last, in that order,
        // above any screen.
        drawFlash()
        if (updateDialog) drawUpdateDialog()

        drawTransition()
    }

    // 关卡配色：每 5 关轮换一个主题色，组内及每轮循环推移色相
    private fun wallColor(): Color {
        // Uses the zone colour. Within a zone, each level turns the hue by 0.13 of a turn (46.8°),
        // and after every 25 levels the whole cycle turns one step more.
        val base = segments[((level - 1) / 5) % segments.size].color
        val step = (level - 1) % 5
        // Example: level 7 gives step 1 and perCycle 6/25 = 0, so the hue moves by 46.8°.
        val perCycle = ((level - 1) / (segments.size * 5)).toFloat()  // 每轮循环额外推移色相
        val hsv = FloatArray(3); base.toHsv(hsv)
        hsv[0] = (hsv[0] + step * 0.13f * 360f + perCycle * 0.13f * 360f) % 360f
        // Saturation shifts from -0.1 to +0.1 across a zone, clamped to 0.35–1, and value rises
        // 0.05 per level.
        hsv[1] = (hsv[1] + (step - 2) * 0.05f).coerceIn(0.35f, 1f)
        hsv[2] = min(1f, hsv[2] + step * 0.05f)
        return Color().fromHsv(hsv).also { it.a = 1f }
    }

    /** 当前关卡底色：取墙色色相，固定饱和度与亮度 */
    private fun levelTint(): Color {
        // Keeps only the wall hue, with fixed saturation and value, so backgrounds stay in a
        // similar tone.
        val hsv = FloatArray(3); wallColor().toHsv(hsv)
        return Color().fromHsv(hsv[0], 0.55f, 0.7f).also { it.a = 1f }
    }

    // ============================================================================================
    //  Drawing
    // ============================================================================================

    // Draws the playing field: background, maze walls and glyphs, the lit trail, fruit, portals,
    // dots and pellets, the player's route, the ghosts, the player's tail and sprite, and the
    // frightened, danger and frenzy overlays, then the HUD and popups.
    private fun drawPlaying() {
        val mapH = maze.rows * cellSize

        val wC = wallColor()
        // The wall fill is a darkened version of the wall colour, so lit glyphs and sweeps stand
        // out against it.
        val wallFill = Color(0.04f + wC.r * 0.42f, 0.04f + wC.g * 0.42f, 0.05f + wC.b * 0.50f, 1f)
        val wallEdge = Color(wC.r, wC.g, wC.b, 0.32f)

        // ==== Textured passes ====
        batch.begin()
        // Picks one of five background textures, bg_seg1 to bg_seg5, by zone.
        val seg = ((level - 1) / 5) % 5 + 1
        val bgTex = Assets.tex("bg_seg$seg")
        if (bgTex != null) {
            val lt = levelTint()
            batch.setColor(lt.r, lt.g, lt.b, 0.6f)
            batch.draw(bgTex, 0f, 0f, screenW, mapH)
            batch.setColor(1f, 1f, 1f, 1f)
        }

        // Walls
        for (r in 0 until maze.rows) for (c in 0 until maze.cols) if (maze.grid[r][c] == Cell.WALL) {
            // The same cell-to-world formula as px and py.
            val wx = (c + 0.5f) * cellSize
            val wy = (maze.rows - 1 - r + 0.5f) * cellSize
            val wallPulse = wallPulse(c, r)
            // A strong sweep flashes walls pure white; a weak one blends toward a pale wall
            // colour.
            val impactColor = if (wallPulse.strong) Color.WHITE else blend(wC, Color.WHITE, 0.70f)
            val fill = blend(wallFill, impactColor, wallPulse.intensity)
            texAt("wall_base", wx, wy, cellSize, cellSize, fill)
            // Since 31 and 7 both leave remainder 1 when divided by 3, this decorates exactly the
            // walls where (c + r) % 3 == 0.
            val h = (c * 31 + r * 7)
            if (h % 3 == 0) {
                // The second modulo keeps the glyph index non-negative.
                val gi = ((c * 13 + r * 5) % glyphAssets.size + glyphAssets.size) % glyphAssets.size
                val edge = blend(wallEdge, impactColor, wallPulse.intensity)
                edge.a = minOf(0.95f, wallEdge.a + wallPulse.intensity * 0.58f)
                texAt(glyphAssets[gi], wx, wy, cellSize * 0.44f, cellSize * 0.44f, edge)
            }
        }

        // Trail tiles
        for ((pos, expiry) in litExpiry) {
            // Fades each trail tile with its remaining time. For example, 1.6 s left of 3.2 gives
            // alpha 0.3.
            val remain = expiry - clock
            if (remain <= 0f) continue
            val a = (remain / litDuration) * 0.6f
            texAt("trail_tile", px(pos), py(pos), cellSize, cellSize, Color(0.30f, 0.95f, 1f, a))
        }

        // Fruit
        fruitCell?.let {
            // Kind 5 has no texture and is drawn in the shape pass below.
            if (fruitKind < 5) texAt(fruitAssets[fruitKind], px(it), py(it), cellSize * 0.8f, cellSize * 0.8f)
        }

        // Portals
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        // Portals are drawn with the additive blend set just above and pulse between 0.7 and 1
        // cell in size.
        for (p in maze.portals) {
            val pulse = 0.85f + 0.15f * sin(clock * 4f)
            texAt("spark", px(p), py(p), cellSize * pulse, cellSize * pulse, Color(0.30f, 0.95f, 1f, 0.85f))
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        batch.end()

        // ==== Shape pass: shape-drawn fruit + dots ====
        fruitCell?.let {
            // The watermelon is drawn from circles: a body, a red interior, five seeds, and a
            // pulsing warning ring.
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
                    // 1.256 rad is about 72°, so the five seeds are evenly spaced.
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
                Gdx.gl.glLineWidth(1f)
            }
        }

        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.98f, 0.92f, 0.70f, 1f)
        for (d in maze.dots) shapes.circle(px(d), py(d), cellSize * 0.09f)
        val pp = 0.7f + 0.3f * sin(clock * 4f)
        shapes.setColor(0.40f, 0.95f, 1f, 1f)
        // The pellet radius oscillates between about 0.196 and 0.22 cells.
        for (p in maze.pellets) shapes.circle(px(p), py(p), cellSize * (0.18f + 0.04f * pp))
        shapes.end()

        // Route line (brush trace)
        if (player.route.isNotEmpty()) {
            shapes.begin(ShapeRenderer.ShapeType.Line)
            Gdx.gl.glLineWidth(3f)
            // The route line shifts from yellow toward red as it fills. For example, 7 of 14 cells
            // gives green 0.575 and blue 0.2.
            val warn = (player.route.size.toFloat() / maxRouteLen).coerceAtMost(1f)
            shapes.setColor(1f, 0.85f - 0.55f * warn, 0.35f - 0.30f * warn, 0.7f)
            // The line starts at the player's current position, so it joins the sprite to the
            // first queued cell.
            var lx = player.pos.x
            var ly = player.pos.y
            for (r in player.route) {
                val rx = px(r); val ry = py(r)
                shapes.line(lx, ly, rx, ry); lx = rx; ly = ry
            }
            shapes.end()
            Gdx.gl.glLineWidth(1f)
        }

        // ==== Entities ====
        batch.begin()
        // Ghosts
        for (g in ghosts) {
            // Elite ghosts are drawn 28% larger, with a red additive glow behind them.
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
                    // Frames 1 and 2 alternate every 0.45 s; without them, the base personality
                    // sprite is used.
                    val idx = ((g.animTime / 0.45f).toInt() % 2) + 1
                    val key = g.personality.asset + "_" + idx
                    val sprite = if (Assets.has(key)) key else g.personality.asset
                    // Red marks danger: a ghost that is near the player or an elite that is
                    // lunging.
                    val tint = if (g.visual == GhostVisual.TELEGRAPH || lunge) Color(1f, 0.45f, 0.40f, 1f) else null
                    texAt(sprite, g.pos.x, g.pos.y, cellSize * 0.82f * baseScale * pulse, cellSize * 0.82f * baseScale * pulse, tint)
                }
            }
        }

        // Player tail
        if (tail.size > 1) {
            // The tail is drawn additively; the oldest samples, at the lowest indices, are
            // smallest and faintest.
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
            for (i in tail.indices) {
                val t = i.toFloat() / tail.size
                // Alpha grows with the square of the position in the list, so only the newest
                // samples glow brightly.
                val a = t * t * 0.55f * player.alpha
                val sz = cellSize * (0.18f + 0.50f * t)
                texAt("spark", tail[i].x, tail[i].y, sz, sz, Color(1f, 0.84f, 0.40f, a))
            }
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        }

        // The player animation cycles through three frames, 0.35 s each, if they exist.
        val pi = ((clock / 0.35f).toInt() % 3) + 1
        val playerKey = "player_$pi"
        val playerSprite = if (Assets.has(playerKey)) playerKey else "player"
        val basePlayerSize = cellSize * 0.82f
        // player.scale enlarges the sprite after a pellet until movePlayer shrinks it back.
        val playerSize = basePlayerSize * player.scale
        texAt(playerSprite, player.pos.x, player.pos.y, playerSize, playerSize, Color(1f, 1f, 1f, player.alpha))
        batch.end()

        // Frightened arc
        if (isFrightened()) {
            shapes.begin(ShapeRenderer.ShapeType.Line)
            Gdx.gl.glLineWidth(4f)
            // Below 30% time left, the arc flashes white every 1/8 s.
            if (frightFrac < 0.30f && ((clock * 8).toInt() % 2 == 0)) shapes.setColor(1f, 1f, 1f, 1f)
            else shapes.setColor(0.40f, 0.95f, 1f, 0.95f)
            // The arc has up to 40 segments; it starts at the top and runs clockwise, so the full
            // circle means the whole frightened time is left.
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
            // Red bands 0.6 cells wide line all four maze edges, with alpha set by updateFeedback.
            val m = cellSize * 0.6f
            shapes.rect(0f, 0f, screenW, m); shapes.rect(0f, mapH - m, screenW, m)
            shapes.rect(0f, 0f, m, mapH); shapes.rect(screenW - m, 0f, m, mapH)
            shapes.end()
        }

        // Frenzy red vignette
        if (isFrenzy()) {
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            // During a frenzy, the whole maze area is washed with a red tint that pulses at about
            // 1.3 Hz.
            shapes.setColor(1f, 0.15f, 0.25f, 0.10f + 0.08f * sin(clock * 8f))
            shapes.rect(0f, 0f, screenW, mapH)
            shapes.end()
        }

        drawHUD()
        drawPopupsAndBursts()
    }

    // ---------------- HUD ----------------
    private fun drawHUD() {
        val y0 = maze.rows * cellSize
        val seg = currentSegment()
        // drawHUD sets this rectangle every frame. touchDown also accepts any tap in the right 170
        // units of the HUD strip as a pause.
        rPause.set(screenW - 162f, y0 + topMargin * 0.5f - 38f, 146f, 76f)

        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.08f, 0.09f, 0.14f, 0.9f)
        rrect(screenW / 2f, y0 + topMargin / 2f, screenW - 16f, topMargin - 16f, 16f)
        shapes.setColor(0.45f, 0.6f, 1f, 0.6f)
        rrect(rPause.x + rPause.width / 2f, rPause.y + rPause.height / 2f, rPause.width + 4f, rPause.height + 4f, 16f)
        shapes.setColor(0.18f, 0.22f, 0.38f, 1f)
        rrect(rPause.x + rPause.width / 2f, rPause.y + rPause.height / 2f, rPause.width, rPause.height, 14f)
        shapes.end()

        batch.begin()
        text(score.toString(), 24f, y0 + topMargin * 0.66f, 34f, Color(1f, 1f, 1f, 1f), Align.left)
        text("第 $level 层 · ${seg.name}", 24f, y0 + topMargin * 0.30f, 16f, seg.color, Align.left)

        // max keeps the heart string empty rather than failing if lives goes below 0.
        val hearts = "♥".repeat(max(0, lives))
        text(hearts, screenW * 0.52f, y0 + topMargin * 0.5f, 22f, Color(1f, 0.4f, 0.45f, 1f), Align.center)
        text("‖ 暂停", rPause.x + rPause.width / 2f, rPause.y + rPause.height / 2f, 22f, Color(0.8f, 0.88f, 1f, 1f), Align.center)

        bannerText?.let {
            val t = bannerAge
            // The banner fades in over 0.3 s and out over its last 0.5 s.
            val alpha = if (t < 0.3f) t / 0.3f else if (t > bannerLife - 0.5f) (bannerLife - t) / 0.5f else 1f
            text(it, screenW / 2f, y0 * 0.62f, 30f, Color(bannerColor.r, bannerColor.g, bannerColor.b, alpha.coerceIn(0f, 1f)), Align.center)
        }
        batch.end()
    }

    private fun drawPopupsAndBursts() {
        if (bursts.isNotEmpty()) {
            shapes.begin(ShapeRenderer.ShapeType.Line)
            Gdx.gl.glLineWidth(3f)
            for (b in bursts) {
                // Rings grow from radius 10 by 90 units per second while fading over 0.5 s.
                val t = b.age / 0.5f
                shapes.setColor(b.color.r, b.color.g, b.color.b, (1 - t))
                shapes.circle(b.x, b.y, 10f + b.age * 90f)
            }
            shapes.end()
            Gdx.gl.glLineWidth(1f)
        }
        if (popups.isNotEmpty()) {
            batch.begin()
            for (p in popups) {
                val t = (p.age / 0.9f).coerceIn(0f, 1f)
                text(p.text, p.x, p.y, p.size, Color(p.color.r, p.color.g, p.color.b, 1f - t), Align.center)
            }
            batch.end()
        }
    }

    // ---------------- HOME ----------------
    private fun drawHome() {
        // layoutHome runs each frame before drawing, and the home tap tests use the rectangles it
        // last set.
        layoutHome()
        drawStageLights()

        batch.begin()
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE)
        for (s in homeSparks) texAt("spark", s.x, s.y, s.size, s.size, Color(0.4f, 0.9f, 1f, 0.45f))
        // 首页常驻一条流动的淡淡光线
        val phase = (clock % 7f) / 7f
        // A streak of nine sparks crosses the screen diagonally every 7 s.
        val sx = -screenW * 0.2f + phase * screenW * 1.4f
        val sy = screenH * 0.96f - phase * screenH * 0.55f
        for (i in 0..8) {
            val t = i / 9f
            val sz = cellSize * (0.6f - 0.42f * t)
            texAt("spark", sx - t * cellSize * 1.7f, sy + t * cellSize * 0.7f, sz, sz, Color(1f, 0.85f, 0.45f, (1 - t) * 0.5f))
        }
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)

        // 标题标志（按宽度自适应，保持比例）
        Assets.tex("logo_sydetra")?.let { t ->
            val w = screenW * 0.7f
            // Height follows the texture's aspect ratio at 70% of the screen width.
            val h = w * t.height / t.width
            batch.setColor(1f, 1f, 1f, 1f)
            batch.draw(t, (screenW - w) / 2f, screenH * 0.62f, w, h)
        }
        text("画线吃豆 · 光痕挡鬼", screenW / 2f, screenH * 0.60f, 18f, Color(0.7f, 0.8f, 0.95f, 1f), Align.center)

        val soundLabel = if (soundEnabled) "音 开" else "音 关"
        text(soundLabel, rSound.x + rSound.width / 2f, rSound.y + rSound.height / 2f, 15f,
            if (soundEnabled) Color(0.5f, 0.95f, 1f, 1f) else Color(0.5f, 0.5f, 0.55f, 1f), Align.center)
        batch.end()

        drawButton(rStart, "开 始", 26f, Color(0.30f, 0.62f, 1f, 1f), Color.WHITE, primary = true)
        drawButton(rLb, "排行榜", 18f, Color(0.20f, 0.50f, 0.95f, 0.5f), Color(0.8f, 0.9f, 1f, 1f), primary = false)
        drawButton(rBadge, "徽章", 18f, Color(0.20f, 0.50f, 0.95f, 0.5f), Color(0.8f, 0.9f, 1f, 1f), primary = false)
        drawButton(rHowto, "技巧", 18f, Color(0.20f, 0.50f, 0.95f, 0.5f), Color(0.8f, 0.9f, 1f, 1f), primary = false)
        // 应用内更新入口（次要样式）
        drawButton(rUpdate, "检查更新", 15f, Color(0.16f, 0.20f, 0.30f, 0.8f), Color(0.5f, 0.95f, 1f, 1f), primary = false)

        batch.begin()
        text("拖动画一条线，吃光豆子，别被鬼抓到", screenW / 2f, screenH * 0.18f, 14f, Color(0.55f, 0.6f, 0.7f, 1f), Align.center)
        text("隐私政策", rPrivacy.x + rPrivacy.width / 2f, rPrivacy.y + rPrivacy.height / 2f, 13f, Color(0.5f, 0.55f, 0.65f, 1f), Align.center)
        text("技术支持", rSupport.x + rSupport.width / 2f, rSupport.y + rSupport.height / 2f, 13f, Color(0.5f, 0.55f, 0.65f, 1f), Align.center)
        text("v${platform.currentVersionName()} (${platform.currentVersionCode()})", screenW - 16f, screenH * 0.025f, 12f, Color(0.4f, 0.42f, 0.50f, 1f), Align.right)
        batch.end()
    }

    private fun layoutHome() {
        rStart.set(screenW * 0.18f, screenH * 0.42f, screenW * 0.64f, screenH * 0.06f)
        val sw3 = screenW * 0.26f
        val by = screenH * 0.33f
        val bh = screenH * 0.045f
        rLb.set(screenW * 0.07f, by, sw3, bh)
        rBadge.set(screenW * 0.37f, by, sw3, bh)
        rHowto.set(screenW * 0.67f, by, sw3, bh)
        rUpdate.set(screenW * 0.33f, screenH * 0.255f, screenW * 0.34f, screenH * 0.04f)
        rSound.set(screenW - 64f, screenH - 64f, 44f, 44f)
        rPrivacy.set(screenW * 0.06f, screenH * 0.02f, screenW * 0.2f, screenH * 0.03f)
        rSupport.set(screenW * 0.28f, screenH * 0.02f, screenW * 0.2f, screenH * 0.03f)
    }

    // 按钮：圆角底色 + 描边；主按钮描边用前景色、文字用深色，次要按钮文字用前景色
    private fun drawButton(r: Rectangle, label: String, sizeText: Float, bg: Color, fg: Color, primary: Boolean) {
        // Each button opens and closes its own shape and batch passes, so it can be called between
        // other passes.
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

    // ---- 暂停 / 升级页 / 游戏结束画面 ----
    private fun drawPause() {
        // drawPause and drawGameOver both set rHome, each where its own screen draws it, so the
        // tap test matches the screen on show.
        dimOverlay(0.72f)
        rHome.set(screenW * 0.25f, screenH * 0.4f, screenW * 0.5f, screenH * 0.06f)
        batch.begin()
        text("暂停", screenW / 2, screenH * 0.62f, 40f, Color(1f, 0.9f, 0.4f, 1f), Align.center)
        text("轻点空白处继续", screenW / 2, screenH * 0.54f, 16f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        batch.end()
        drawButton(rHome, "返回首页", 20f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.6f, 0.8f, 1f, 1f), false)
    }

    private fun drawUpgrades() {
        dimOverlay(0.78f)
        batch.begin()
        text("第 $level 关清场 · 选择强化", screenW / 2, screenH * 0.70f, 24f, Color.WHITE, Align.center)
        batch.end()

        val bw = screenW * 0.8f
        val bh = screenH * 0.10f
        val top = screenH * 0.55f
        for (i in upgradeChoices.indices) {
            // Each card steps down by its height plus 2% of screenH. At screenH = 1776, bh is 177.6 and
            // the step is 213.12, so centres fall at 976.8, 763.68 and 550.56.
            val cy = top - i * (bh + screenH * 0.02f)
            // Each card's hit box is set as it is drawn, in the same order as upgradeChoices.
            upgradeRects[i].set((screenW - bw) / 2f, cy - bh / 2f, bw, bh)
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            shapes.setColor(0.4f, 0.7f, 1f, 0.7f)
            rrect(screenW / 2f, cy, bw + 4f, bh + 4f, 16f)
            shapes.setColor(0.12f, 0.15f, 0.26f, 1f)
            rrect(screenW / 2f, cy, bw, bh, 14f)
            shapes.end()
            batch.begin()
            text(upgradeChoices[i].title, screenW / 2, cy + bh * 0.22f, 24f, Color(0.5f, 0.9f, 1f, 1f), Align.center)
            text(upgradeChoices[i].desc, screenW / 2, cy - bh * 0.22f, 15f, Color(0.8f, 0.85f, 0.95f, 1f), Align.center)
            batch.end()
        }
        rUpgHome.set(screenW * 0.28f, screenH * 0.16f, screenW * 0.44f, screenH * 0.05f)
        drawButton(rUpgHome, "← 返回主页", 18f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.65f, 0.75f, 0.9f, 1f), false)
        // The clear celebration is drawn over the cards.
        drawCelebrate()
    }

    private fun drawGameOver() {
        dimOverlay(0.80f)
        // 按钮区域固定（与绘制对应），布局上半部给数字、下半部给按钮，互不重叠
        rRestart.set(screenW * 0.2f, screenH * 0.40f, screenW * 0.6f, screenH * 0.06f)
        rHome.set(screenW * 0.2f, screenH * 0.31f, screenW * 0.6f, screenH * 0.055f)
        batch.begin()
        text("游戏结束", screenW / 2, screenH * 0.72f, 40f, Color(1f, 0.4f, 0.45f, 1f), Align.center)
        text("本局得分", screenW / 2, screenH * 0.64f, 16f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        text("$score", screenW / 2, screenH * 0.58f, 44f, Color(1f, 0.9f, 0.4f, 1f), Align.center)
        text("最深 第 $bestLevel 层 · 最高 $best", screenW / 2, screenH * 0.51f, 15f, Color(0.7f, 0.75f, 0.85f, 1f), Align.center)
        batch.end()

        drawButton(rRestart, "再来一局", 22f, Color(0.3f, 0.62f, 1f, 1f), Color(1f, 1f, 1f, 1f), true)
        drawButton(rHome, "返回首页", 18f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.6f, 0.8f, 1f, 1f), false)
    }

    // ---- 玩法技巧 ----
    private fun drawHowto() {
        dimOverlay(1f)
        batch.begin()
        text("玩法技巧", screenW / 2, screenH * 0.90f, 36f, Color(0.4f, 0.95f, 1f, 1f), Align.center)
        var ty = screenH * 0.80f
        for (line in howtoLines) {
            text(line, screenW * 0.10f, ty, 17f, Color(0.85f, 0.9f, 1f, 1f), Align.left)
            ty -= screenH * 0.08f
        }
        text("← 轻点返回", screenW / 2, screenH * 0.06f, 20f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        batch.end()
    }

    // ---- 排行榜 ----
    private fun drawLeaderboard() {
        dimOverlay(1f)
        // The history is read from Prefs on every frame the leaderboard is shown.
        val scores = topScores()
        batch.begin()
        text("排行榜 · 本地", screenW / 2, screenH * 0.90f, 32f, Color(0.4f, 0.95f, 1f, 1f), Align.center)
        if (scores.isEmpty()) {
            text("还没有记录，快去刷个高分！", screenW / 2, screenH * 0.60f, 18f, Color(0.7f, 0.75f, 0.85f, 1f), Align.center)
        } else {
            var ry = screenH * 0.80f
            scores.forEachIndexed { i, s ->
                val color = when {
                    i == 0 -> Color(1f, 0.84f, 0.3f, 1f)
                    i < 3 -> Color(0.8f, 0.85f, 0.95f, 1f)
                    else -> Color(0.7f, 0.72f, 0.8f, 1f)
                }
                // Rank numbers are right-aligned at 32% of the width and scores at 68%, so the
                // digits line up.
                text("${i + 1}.", screenW * 0.32f, ry, 20f, color, Align.right)
                text("$s", screenW * 0.68f, ry, 20f, color, Align.right)
                ry -= screenH * 0.055f
            }
        }
        text("最深抵达 第 $bestLevel 层", screenW / 2, screenH * 0.14f, 15f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center)
        text("← 轻点返回", screenW / 2, screenH * 0.06f, 20f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        batch.end()
    }

    private fun drawBadges() {
        dimOverlay(1f)
        val unlocked = Badges.unlocked()
        badgeCellRects.clear()

        // 返回按钮 + 标题
        rBack.set(screenW * 0.05f, screenH * 0.92f, screenW * 0.2f, screenH * 0.05f)
        batch.begin()
        text("徽章墙  ${unlocked.size}/${Badges.all.size}", screenW / 2f, screenH * 0.945f, 28f, Color(0.4f, 0.95f, 1f, 1f), Align.center)
        batch.end()
        drawButton(rBack, "‹ 返回", 18f, Color(0.14f, 0.16f, 0.3f, 1f), Color(0.4f, 0.95f, 1f, 1f), false)

        // —— 我的段位（可滚动内容，起始于 88% 处）——
        val titY = screenH * 0.88f + badgeScroll
        // The rank image, rank_1 to rank_5, uses the same level thresholds as tierTitle.
        val ri = rankIndex(bestLevel)
        batch.begin()
        val rt = Assets.tex("rank_$ri")
        if (rt != null) {
            val iw = screenW * 0.27f
            batch.setColor(1f, 1f, 1f, 1f)
            batch.draw(rt, screenW / 2f - iw / 2f, titY - iw, iw, iw)
        }
        // The title's offset scales with the screen width, matching the icon's width-based size.
        val by = titY - screenW * 0.30f // 按屏宽缩放
        text("称号 · ${tierTitle(bestLevel)}", screenW / 2f, by, 24f, currentSegment().color, Align.center)
        var ty = by - screenH * 0.040f

        // —— 即将解锁 ——
        batch.end()

        // Each triple holds the badge, the share done (capped at need) and the count still needed.
        // For example, need 50 with a stored 20 gives 0.4 and 30. The top three after sorting are
        // shown.
        val pending = Badges.all.filter { it.id !in unlocked }
            .map { item -> Triple(item, (Prefs.getInt(item.key).coerceAtMost(item.need)).toFloat() / item.need, item.need - Prefs.getInt(item.key).coerceAtMost(item.need)) }
            .sortedWith(ThenByThird(BadgeSecondDescending()))
            .take(3)
        if (pending.isNotEmpty()) {
            batch.begin()
            // 即将解锁标题左对齐
            val lx = screenW * 0.09f
            text("即将解锁", lx, ty, 18f, Color(1f, 0.85f, 0.4f, 1f), Align.left)
            batch.end()
            ty -= screenH * 0.024f
            val rw = screenW * 0.84f
            val rh = screenW * 0.155f
            for ((item, pct, remain) in pending) {
                val cy = ty - rh / 2f
                // Upcoming badges are also tappable and open the same detail card as the grid.
                badgeCellRects.add(Pair(Rectangle(screenW / 2f - rw / 2f, cy - rh / 2f + badgeScroll, rw, rh), item.id))
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                shapes.setColor(0.10f, 0.12f, 0.20f, 1f)
                rrect(screenW / 2f, cy, rw, rh, 12f)
                shapes.end()
                batch.begin()
                if (Assets.has("badge_${item.id}")) {
                    texAt("badge_${item.id}", screenW * 0.15f, cy, rh * 0.62f, rh * 0.62f, Color(1f, 1f, 1f, 0.85f))
                }
                text(item.name, screenW * 0.24f, cy + rh * 0.22f, 15f, tierColor(item.tier), Align.left)
                text("还差 $remain · ${item.desc}", screenW * 0.24f, cy - rh * 0.02f, 11f, Color(0.6f, 0.6f, 0.65f, 1f), Align.left)
                batch.end()
                // 进度条
                val bw = rw * 0.60f
                val by2 = cy - rh * 0.30f
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                shapes.setColor(0.22f, 0.22f, 0.22f, 1f)
                shapes.rect(screenW * 0.24f, by2 - 2.5f, bw, 5f)
                shapes.setColor(0.4f, 0.85f, 1f, 1f)
                // The bar is at least 3 units wide, so a badge with no progress still shows a
                // sliver.
                shapes.rect(screenW * 0.24f, by2 - 2.5f, (bw * pct).coerceAtLeast(3f), 5f)
                shapes.end()
                ty -= rh + screenH * 0.012f
            }
            ty -= screenH * 0.015f
        }

        // —— 全部（左对齐标题）——
        batch.begin()
        text("全部徽章", screenW * 0.09f, ty, 18f, Color(0.4f, 0.95f, 1f, 1f), Align.left)
        batch.end()
        ty -= screenH * 0.028f
        // 三列中心的横向位置（屏宽比例）
        val colX = floatArrayOf(0.2f, 0.5f, 0.8f)
        // Rows are 0.30 of the screen width apart, and cells are 0.27 wide, leaving a 0.03 gap.
        val gap = screenW * 0.30f
        val cs = screenW * 0.27f
        val gridTop = ty - cs * 0.5f
        var y0 = gridTop
        var col = 0
        for (item in Badges.all) {
            val gotIt = item.id in unlocked
            val cx = screenW * colX[col]
            val cy = y0
            badgeCellRects.add(Pair(Rectangle(cx - cs / 2, cy - cs / 2 + badgeScroll, cs, cs), item.id))
            // 背景 + 边框
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            shapes.setColor(if (gotIt) tierColor(item.tier) else Color(0.25f, 0.25f, 0.25f, 1f))
            rrect(cx, cy, cs + 3f, cs + 3f, 14f)
            shapes.setColor(if (gotIt) Color(0.14f, 0.16f, 0.32f, 1f) else Color(0.08f, 0.09f, 0.14f, 1f))
            rrect(cx, cy, cs, cs, 12f)
            shapes.end()
            // 图像+文字
            batch.begin()
            if (Assets.has("badge_${item.id}")) {
                val iconTint = if (!gotIt) Color(0.30f, 0.32f, 0.40f, 0.7f) else null
                texAt("badge_${item.id}", cx, cy + cs * 0.16f, cs * 0.50f, cs * 0.50f, iconTint)
            } else {
                text(if (gotIt) "★" else "锁", cx, cy + cs * 0.16f, 32f, Color(1f, 1f, 1f, if (gotIt) 1f else 0.5f), Align.center)
            }
            text(item.name, cx, cy - cs * 0.14f, 16f, if (gotIt) tierColor(item.tier) else Color(0.5f, 0.5f, 0.5f, 1f), Align.center)
            text(item.desc, cx, cy - cs * 0.32f, 11f, Color(0.6f, 0.6f, 0.65f, if (gotIt) 1f else 0.6f), Align.center)
            batch.end()
            col++
            if (col >= 3) {
                col = 0
                y0 -= gap
            }
        }
        // (n + 2) / 3 is the number of grid rows. For example, 10 badges give 4 rows, so the last
        // row's centre is 3 gaps below gridTop.
        val endY = gridTop - ((Badges.all.size + 2) / 3 - 1) * gap - cs * 0.5f
        badgeScrollMax = (screenH * 0.88f - endY - screenH * 0.02f).coerceAtLeast(0f)
        // 徽章详情弹窗
        val detail = badgeDetailId ?: return
        // The detail card is drawn last, over the grid.
        drawBadgeDetail(detail)
    }

    private fun drawBadgeDetail(id: String) {
        // An unknown id draws nothing, and the wall stays visible.
        val item = Badges.all.firstOrNull { it.id == id } ?: return
        val unlocked = id in Badges.unlocked()
        dimOverlay(0.80f)
        val pw = screenW * 0.76f
        val ph = screenH * 0.40f
        // 卡片
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(if (unlocked) tierColor(item.tier) else Color(0.3f, 0.3f, 0.3f, 1f))
        rrect(screenW / 2f, screenH / 2f, pw + 4f, ph + 4f, 22f)
        shapes.setColor(0.10f, 0.11f, 0.18f, 1f)
        rrect(screenW / 2f, screenH / 2f, pw, ph, 22f)
        shapes.end()
        // 大图标
        batch.begin()
        if (Assets.has("badge_${id}")) {
            val tint = if (!unlocked) Color(0.35f, 0.37f, 0.45f, 0.8f) else null
            texAt("badge_${id}", screenW / 2f, screenH * 0.1f + screenH / 2f, screenW * 0.28f, screenW * 0.28f, tint)
        } else {
            val icon = if (unlocked) "★" else "锁"
            val alpha = if (unlocked) 1f else 0.6f
            text(icon, screenW / 2f, screenH / 2f + screenH * 0.10f, 56f, Color(1f, 1f, 1f, alpha), Align.center)
        }
        // 名称
        val nameColor = if (unlocked) tierColor(item.tier) else Color.WHITE
        text(item.name, screenW / 2f, screenH / 2f + screenH * 0.02f, 28f, nameColor, Align.center)
        // 描述
        text(item.desc, screenW / 2f, screenH / 2f - screenH * 0.04f, 16f, Color(0.82f, 0.82f, 0.85f, 1f), Align.center)
        // 获得进度
        val have = Prefs.getInt(item.key).coerceAtMost(item.need)
        // A locked badge shows progress as current / need, with the current value capped at need.
        if (unlocked) {
            text("✓ 已解锁", screenW / 2f, screenH / 2f - screenH * 0.12f, 20f, Color(0.4f, 0.95f, 0.6f, 1f), Align.center)
        } else {
            text("$have / ${item.need}", screenW / 2f, screenH / 2f - screenH * 0.12f, 18f, Color(0.85f, 0.85f, 0.85f, 1f), Align.center)
        }
        text("轻点任意处关闭", screenW / 2f, screenH / 2f - screenH * 0.18f, 13f, Color(0.5f, 0.5f, 0.55f, 1f), Align.center)
        batch.end()
    }

    // ---------- 更新提示弹窗 ----------
    private fun drawUpdateDialog() {
        // The dialog has three layouts: a download button when an update is known, a fallback
        // button after an error, and a lone close button otherwise. While a check is running it
        // shows only the message.
        dimOverlay(0.8f)
        val w = screenW * 0.82f; val h = screenH * 0.34f
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.4f, 0.95f, 1f, 0.8f); rrect(screenW / 2f, screenH / 2f, w + 4f, h + 4f, 20f)
        shapes.setColor(0.1f, 0.12f, 0.2f, 1f);  rrect(screenW / 2f, screenH / 2f, w, h, 18f)
        shapes.end()
        batch.begin()
        text(updateMsg, screenW / 2f, screenH / 2f + h * 0.32f, 20f, Color(0.9f, 0.95f, 1f, 1f), Align.center)
        updateInfo?.let { info ->
            if (info.changelog.isNotEmpty()) text(info.changelog, screenW / 2f, screenH / 2f + h * 0.1f, 14f, Color(0.75f, 0.8f, 0.9f, 1f), Align.center)
            if (info.sizeText.isNotEmpty()) text("安装包 ${info.sizeText}", screenW / 2f, screenH / 2f - h * 0.05f, 13f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center)
        }
        batch.end()
        // Both button rectangles are set here, as they are drawn, so touchDown tests exactly what
        // is on screen.
        if (!updateBusy && updateInfo != null) {
            updateBtnRect.set(screenW / 2f - w * 0.35f, screenH / 2f - h * 0.42f, w * 0.7f, h * 0.2f)
            drawButton(updateBtnRect, "立即下载", 18f, Color(0.3f, 0.62f, 1f, 1f), Color.WHITE, primary = true)
            updateCloseRect.set(screenW / 2f - w * 0.2f, screenH / 2f - h * 0.62f, w * 0.4f, h * 0.16f)
            // The label sits at the centre of updateCloseRect, whose y runs from screenH/2 - 0.62h to
            // screenH/2 - 0.46h.
            batch.begin(); text("稍后", screenW / 2f, screenH / 2f - h * 0.54f, 15f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center); batch.end()
        } else if (!updateBusy && updateError) {
            updateBtnRect.set(screenW / 2f - w * 0.35f, screenH / 2f - h * 0.42f, w * 0.7f, h * 0.2f)
            drawButton(updateBtnRect, "打开下载页", 18f, Color(0.3f, 0.62f, 1f, 1f), Color.WHITE, primary = true)
            updateCloseRect.set(screenW / 2f - w * 0.2f, screenH / 2f - h * 0.62f, w * 0.4f, h * 0.16f)
            batch.begin(); text("关闭", screenW / 2f, screenH / 2f - h * 0.54f, 15f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center); batch.end()
        } else if (!updateBusy) {
            // The close-only layout moves updateCloseRect up into the button's place.
            updateCloseRect.set(screenW / 2f - w * 0.25f, screenH / 2f - h * 0.3f, w * 0.5f, h * 0.2f)
            drawButton(updateCloseRect, "关闭", 18f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.6f, 0.8f, 1f, 1f), primary = false)
        }
    }

    private fun dimOverlay(alpha: Float) {
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.02f, 0.02f, 0.05f, alpha)
        shapes.rect(0f, 0f, screenW, screenH)
        shapes.end()
    }

    // ---------- 工具 ----------
    private fun rankIndex(lvl: Int): Int = when {
        // Levels 0–4 give 1, 5–9 give 2, 10–14 give 3, 15–19 give 4, and 20 or more give 5.
        lvl < 5 -> 1; lvl < 10 -> 2; lvl < 15 -> 3; lvl < 20 -> 4; else -> 5
    }

    /**
     * volume is tracked separately from the Music object, so the fade-out can step it down each
     * frame.
     */
    data class FadingMusic(val music: Music, var volume: Float)

    private data class Segment(val name: String, val color: Color)

    /**
     * 触控输入：屏幕坐标换算成世界坐标后按当前状态分派。
     */
    inner class Input : InputAdapter() {
        /**
         * world() returns this same vector on every call, so callers copy it (as touchStart.set
         * does) before the next touch.
         */
        private val worldVec = Vector2()
        private fun world(sx: Int, sy: Int): Vector2 {
            tmpV.set(sx.toFloat(), sy.toFloat(), 0f)
            // Unprojects with the viewport's screen bounds, so letterbox bars do not shift
            // touches.
            cam.unproject(tmpV, viewport.screenX.toFloat(), viewport.screenY.toFloat(), viewport.screenWidth.toFloat(), viewport.screenHeight.toFloat())
            return worldVec.set(tmpV.x, tmpV.y)
        }

        /**
         * The order is: the update dialog takes every touch first, then a running transition
         * blocks input, then the current state handles the touch.
         */
        override fun touchDown(sx: Int, sy: Int, pointer: Int, button: Int): Boolean {
            val v = world(sx, sy)
            if (updateDialog) {
                when {
                    // The download and fallback branches need updateInfo and updateError
                    // respectively, matching the layout drawDialog picked.
                    !updateBusy && updateInfo != null && updateBtnRect.contains(v.x, v.y) -> {
                        platform.openUrl(updateInfo!!.apkUrl); updateDialog = false
                    }
                    // 检查失败时按钮打开支持页
                    !updateBusy && updateError && updateBtnRect.contains(v.x, v.y) -> {
                        platform.openUrl(supportUrl); updateDialog = false
                    }
                    !updateBusy && updateCloseRect.contains(v.x, v.y) -> updateDialog = false
                    // When not busy, a tap anywhere else closes the dialog; while busy, every
                    // touch is swallowed.
                    !updateBusy -> updateDialog = false // 点弹窗外侧 = 关闭
                }
                return true
            }
            if (transitioning) return true
            when (state) {
                St.HOME -> {
                    // Toggling sound is the only home action that skips suppressUp and the generic
                    // click.
                    if (rSound.contains(v.x, v.y)) {
                        soundEnabled = !soundEnabled
                        Prefs.setBool("soundEnabled", soundEnabled)
                        applyBGMVolume()
                        play("click")
                        return true
                    }
                    // Every other home tap plays the click, including taps that hit no button.
                    play("click")
                    // suppressUp 压掉这次点击随后的抬起
                    if (rUpdate.contains(v.x, v.y)) {
                        manualCheck()
                        suppressUp = true
                        return true
                    }
                    if (rPrivacy.contains(v.x, v.y)) {
                        platform.openUrl("https://game-support.example/privacy.html"); return true
                    }
                    if (rSupport.contains(v.x, v.y)) {
                        platform.openUrl("https://game-support.example/"); return true
                    }
                    // Each menu button starts a curtain transition and sets suppressUp, so the
                    // release of this touch is not handled again.
                    if (rLb.contains(v.x, v.y)) { transition(OpenLeaderboard(this@SydeTraGame)); suppressUp = true; return true }
                    if (rBadge.contains(v.x, v.y)) { transition(OpenBadges(this@SydeTraGame)); suppressUp = true; return true }
                    if (rHowto.contains(v.x, v.y)) { transition(OpenHowto(this@SydeTraGame)); suppressUp = true; return true }
                    if (rStart.contains(v.x, v.y)) { transition(StartGame(this@SydeTraGame)); suppressUp = true; return true }
                    return true
                }
                St.HOWTO -> {
                    play("click")
                    transition(HomeFromHowto(this@SydeTraGame))
                    return true
                }
                St.LEADERBOARD -> {
                    play("click")
                    transition(HomeFromLeaderboard(this@SydeTraGame))
                    return true
                }
                // A drag on the badge wall scrolls only when no detail card is open; otherwise the
                // tap just closes the card in touchUp.
                St.BADGES -> {
                    badgeDownY = v.y; badgeMoved = false
                    if (badgeDetailId == null) dragging = true
                    return true
                }
                St.GAMEOVER -> {
                    play("click")
                    if (rRestart.contains(v.x, v.y)) { transition(RestartGame(this@SydeTraGame)); suppressUp = true; return true }
                    if (rHome.contains(v.x, v.y)) { transition(HomeFromGameOver(this@SydeTraGame)); suppressUp = true; return true }
                    return true
                }
                St.UPGRADE -> {
                    play("click")
                    if (rUpgHome.contains(v.x, v.y)) { transition(HomeFromUpgrade(this@SydeTraGame)); suppressUp = true; return true }
                    for (i in upgradeChoices.indices) {
                        // Picking an upgrade loads the next level at once, and suppressUp stops
                        // this same touch from drawing a route.
                        if (upgradeRects[i].contains(v.x, v.y)) { chooseUpgrade(upgradeChoices[i]); suppressUp = true; return true }
                    }
                    return true
                }
                St.PAUSED -> {
                    play("click")
                    // Any tap off the home button resumes play.
                    if (rHome.contains(v.x, v.y)) transition(HomeFromPause(this@SydeTraGame)) else state = St.PLAYING
                    suppressUp = true
                    return true
                }
                St.PLAYING -> {
                    // Checked before the frenzy test, so pausing still works during a frenzy.
                    if (rPause.contains(v.x, v.y) || (v.y > maze.rows * cellSize && v.x > screenW - 170)) {
                        play("click")
                        state = St.PAUSED
                        suppressUp = true
                        return true
                    }
                    if (isFrenzy()) return true
                    touchStart.set(v)
                    touchStartTime = clock
                    lastTouchLoc.set(v)
                    controlMode = 0
                    // Each new press replaces the old route and restarts tracing from the player's
                    // current cell.
                    player.route.clear() // 新触控清掉旧路线
                    lastTraced = player.cell
                    // Tracing starts at the press point, so a tap alone can queue a path.
                    extendTrace(v.x, v.y) // 按下即从玩家所在格开始延伸路线
                    return true
                }
            }
        }

        override fun touchDragged(sx: Int, sy: Int, pointer: Int): Boolean {
            val v = world(sx, sy)
            when {
                state == St.BADGES && dragging -> {
                    val dy = v.y - badgeDownY
                    if (abs(dy) > 8f) badgeMoved = true
                    // Dragging up raises badgeScroll, which moves the content up, within
                    // 0..badgeScrollMax.
                    badgeScroll = MathUtils.clamp(badgeScroll + dy, 0f, badgeScrollMax)
                    badgeDownY = v.y
                    return true
                }
                // A touch that pressed a button (start, an upgrade, resume) draws no route.
                state == St.PLAYING && !isFrenzy() && !suppressUp -> {
                    // 分段：每段不超过 0.5 格，逐段扫描画路（防手指快甩跳格）
                    val dx = v.x - lastTouchLoc.x
                    val dy = v.y - lastTouchLoc.y
                    // Long moves are split into sub-steps of at most half a cell. For example, a
                    // 60-unit move gives 60 / 22 ≈ 2.7, so 2 samples, at t = 0.5 and 1.
                    val steps = max(1, (sqrt(dx * dx + dy * dy) / (cellSize * 0.5f)).toInt())
                    for (i in 1..steps) {
                        val t = i / steps.toFloat()
                        extendTrace(lastTouchLoc.x + dx * t, lastTouchLoc.y + dy * t)
                    }
                    lastTouchLoc.set(v)
                    return true
                }
                else -> return false
            }
        }

        override fun touchUp(sx: Int, sy: Int, pointer: Int, button: Int): Boolean {
            // touchDown 已处理过这次点击：丢弃这次抬起
            if (suppressUp) { suppressUp = false; return true }
            val v = world(sx, sy)
            if (state == St.BADGES) {
                dragging = false
                if (!badgeMoved) {
                    // 详情弹层是模态：任意点击只关闭它
                    if (badgeDetailId != null) { badgeDetailId = null }
                    else if (rBack.contains(v.x, v.y)) { transition(HomeFromBadgesBack(this@SydeTraGame)) }
                    else {
                        for ((r, id) in badgeCellRects) {
                            // The touch is shifted by badgeScroll to match the stored rectangles;
                            // the first hit opens that badge's card.
                            if (r.contains(v.x, v.y + badgeScroll)) { badgeDetailId = id; return true }
                        }
                        // A tap that misses every cell and the back button also returns home.
                        transition(HomeFromBadges(this@SydeTraGame))
                    }
                }
                return true
            }
            // In other states, releases are ignored here; their buttons acted on touchDown.
            if (state != St.PLAYING) return false
            // 瞬时：非狂热模式 + 短时 + 距离适中 → 定 desiredDir，并清空路线进瞬时模式
            val ddx = v.x - touchStart.x
            val ddy = v.y - touchStart.y
            val d = sqrt(ddx * ddx + ddy * ddy)
            val dt = clock - touchStartTime
            // A release under 0.35 s after a press that moved 24–280 units counts as a swipe. For
            // example, 100 units right in 0.2 s gives desiredDir (1, 0). An upward swipe gives row
            // -1, since rows grow downward.
            if (!isFrenzy() && dt < 0.35f && d > 24f && d < 280f) {
                desiredDir = if (abs(ddx) > abs(ddy)) Pair(if (ddx > 0) 1 else -1, 0) else Pair(0, if (ddy > 0) -1 else 1)
                controlMode = 1
                // The swipe discards any route traced during the gesture, so dirNext takes over.
                player.route.clear()
            }
            return true
        }
    }

    /**
     * intensity is the strongest sweep value from 0 to 1; strong means a level-clear sweep is
     * lighting the cell.
     */
    private data class WallPulse(val intensity: Float, val strong: Boolean)

    /**
     * start is a clock time. mode picks a wallMetric order, and step is the delay per metric unit.
     * fadeIn, onTime and fadeOut make up each cell's envelope in seconds.
     */
    private data class WallMarquee(
        val start: Float,
        val mode: Int,
        val step: Float,
        val onTime: Float,
        val fadeIn: Float,
        val fadeOut: Float,
        val strong: Boolean
    )

    /**
     * key selects the effect in applyUpgrade; title and desc are shown on the upgrade card.
     */
    private data class Upgrade(val key: String, val title: String, val desc: String)
}
