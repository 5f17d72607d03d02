package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.viewport.FitViewport

class SydeTraGame(val platform: Platform) : ApplicationAdapter() {

    private class Burst(val x: Float, val y: Float, val color: Color) {
        var age = 0f
    }

    private class Confetti(var x: Float, var y: Float, var vx: Float, var vy: Float, val color: Color) {
        var age = 0f
    }

    private class Popup(var x: Float, var y: Float, val text: String, val color: Color, val size: Float) {
        var age = 0f
    }

    private class Spark(var x: Float, var y: Float, var vy: Float, var size: Float)

    enum class St { HOME, PLAYING, PAUSED, UPGRADE, GAMEOVER, BADGES, HOWTO, LEADERBOARD }

    // ---- 画布 ----
    private val cellW = 7
    private val cellH = 11
    private val cellSize = 44f
    private val topMargin = 120f
    private var screenW = 0f
    private var screenH = 0f

    private lateinit var maze: Maze
    private lateinit var player: Player
    private lateinit var cam: OrthographicCamera
    private lateinit var viewport: FitViewport
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private val layout = GlyphLayout()
    private val tmpV = Vector3()

    /**
     * This is the only public mutable field. Other classes can read and change the current screen.
     */
    var state = St.HOME
    private val ghosts = ArrayList<Ghost>()

    // ---- 玩法状态 ----
    private val basePlayerSpeed = 6.2f
    private val baseGhostSpeed = 4.2f
    private var playerSpeedMul = 1f
    private var ghostSpeedMul = 1f

    private val litExpiry = HashMap<GridPos, Float>()   // 光痕：cell -> 过期时刻
    /**
     * This sums only the capped frame deltas, and every *Until and expiry field is compared
     * against it.
     */
    private var clock = 0f
    private var litDuration = 3.2f
    private val maxRouteLen = 14
    private val lastFear = HashMap<Ghost, Float>()

    private var dragging = false
    private var lastTraced = GridPos(0, 0)
    private val touchStart = Vector2()
    private val lastTouchLoc = Vector2()
    private var touchStartTime = 0f
    private var desiredDir: Pair<Int, Int>? = null

    private val rPause = Rectangle()

    // ---- 局内 ----
    private var score = 0
    private var best = 0
    private var bestLevel = 0
    private var caughtThisLevel = false
    private var lives = 3
    private var level = 1
    private var invulnUntil = 0f
    private var frightenedUntil = 0f
    private var frightenedTotal = 7f
    private var frightenedBonus = 0f
    private var frightFrac = 0f
    private var frenzyUntil = 0f
    private var frenzyPrev: GridPos? = null
    private var magnet = false
    private var shields = 0
    private var reviveCharges = 0
    private var controlMode = 0

    private var levelElapsed = 0f      // 本关已用时
    private var timeScale = 1f
    private var lastDotTime = 0f       // 上次吃豆时刻
    private var dotCombo = 0
    private var lastComboMult = 1
    private var scoreMul = 1f
    private var comboWindow = 1.5f
    private var ghostChain = 0
    private var suppressUp = false
    private var nearMissCooldownUntil = 0f
    private var dangerAlpha = 0f

    private var nearApproachMin = Float.MAX_VALUE
    private var totalDots = 1
    private var runSeed = 1L
    private var rngState = 0x2545F4914F6CDD1DL

    // ---- 水果 ----
    private var fruitCell: GridPos? = null
    private var fruitExpiry = 0f
    private var fruitKind = 0
    private var fruitLucky = false
    private var fruitMagnetUntil = 0f
    private var fruitSlowUntil = 0f
    private var fruitSpeedUntil = 0f
    private var fruitsSpawnedCount = 0
    private val fruitAssets = arrayOf("fruit_cherry", "fruit_orange", "fruit_grape", "fruit_strawberry", "fruit_peach")

    private val segments = listOf(
        Segment("\u5fae\u5149\u533a", Color(0.25f, 0.45f, 0.95f, 1f)),
        Segment("\u6697\u5f71\u533a", Color(0.55f, 0.35f, 0.92f, 1f)),
        Segment("\u8ff7\u96fe\u533a", Color(0.2f, 0.8f, 0.7f, 1f)),
        Segment("\u70c8\u7130\u533a", Color(1f, 0.45f, 0.3f, 1f)),
        Segment("\u6df1\u6e0a\u533a", Color(0.92f, 0.22f, 0.52f, 1f))
    )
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
    private var upgradeChoices: List<Upgrade> = emptyList()
    /**
     * There is one hit rectangle for each of the three upgrade choices offered.
     */
    private val upgradeRects = arrayOf(Rectangle(), Rectangle(), Rectangle())
    private val rUpgHome = Rectangle()

    // ---- 特效 ----
    private val popups = ArrayList<Popup>()
    private val bursts = ArrayList<Burst>()
    private val tail = ArrayList<Vector2>()
    private var tailTimer = 0f
    private val homeSparks = ArrayList<Spark>()
    private val confetti = ArrayList<Confetti>()
    private var celebrateAge = -1f
    private val wallMarquees = ArrayList<WallMarquee>()
    private var nextAmbientMarquee = 0f
    private var bannerText: String? = null
    private var bannerAge = 0f
    private var bannerLife = 0f
    private var bannerColor: Color = Color.WHITE
    private var flashText: String? = null
    private var flashAge = 0f
    private var flashLife = 0f
    private val flashCol = Color(1f, 1f, 1f, 0f)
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
    private lateinit var updateInfo: UpdateInfo
    private var updateDialog = false
    private var updateBusy = false
    private var updateError = false
    private var autoChecked = false
    private var updateMsg = ""
    private val updateBtnRect = Rectangle()
    private val updateCloseRect = Rectangle()

    private var soundEnabled = true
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
    private val supportUrl = "https://support.example/projects/sydetra"
    private val rRestart = Rectangle()
    private val rHome = Rectangle()
    private val rBack = Rectangle()
    // ---- 徽章墙/玩法区状态 ----
    private var badgeScroll = 0f; private var badgeScrollMax = 0f
    private var badgeDownY = 0f; private var badgeMoved = false
    private var badgeDetailId: String? = null
    private var badgeToastAge = 0f
    private val badgeCellRects = ArrayList<Pair<Rectangle, String>>()
    private var newBadges: List<Badges.Item> = emptyList()
    private val glyphAssets = arrayOf(
        "glyph_dot", "glyph_cross", "glyph_slash", "glyph_box",
        "glyph_node", "glyph_corner", "glyph_dash"
    )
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
     * Timed effects store an absolute clock value. Because the test is strict, an effect ends
     * exactly at its expiry time, and a value of 0 stays inactive once clock is above 0.
     */
    private fun isFrightened() = frightenedUntil > clock

    private fun isFrenzy() = frenzyUntil > clock

    // 每 5 层换一个区域，循环使用
    private fun currentSegment() = segments[(level - 1) / 5 % segments.size]

    // 线性同余随机数，返回 [0, n)
    private fun rand(n: Int): Int {
        // The multiply and add wrap silently on Long overflow. The state advances even when n <=
        // 0, so a call with a bad bound still uses up one step of the sequence.
        rngState = rngState * 6364136223846793005L + 1442695040888963407L
        if (n <= 0) return 0
        // ushr 33 leaves only the top 31 bits, so toInt() is never negative and the result lands
        // in [0, n).
        return (rngState ushr 33).toInt() % n
    }

    override fun create() {
        maze = Maze(cellW, cellH, 1L)
        // The world size comes from maze.cols/rows rather than cellW/cellH. For example, 7 columns
        // give 7 * 44 = 308 wide.
        screenW = maze.cols * cellSize
        // topMargin adds 120 units above the last maze row.
        screenH = maze.rows * cellSize + topMargin

        cam = OrthographicCamera()
        // FitViewport keeps this world size and letterboxes on other screen aspect ratios.
        viewport = FitViewport(screenW, screenH, cam)
        cam.position.set(screenW / 2f, screenH / 2f, 0f)
        cam.update()

        batch = SpriteBatch()
        shapes = ShapeRenderer()
        Assets.load()
        // Saved bests and the sound flag are read before showHome(), so that screen can use them.
        best = Prefs.getInt("bestScore")
        bestLevel = Prefs.getInt("bestLevel")
        soundEnabled = Prefs.getBool("soundEnabled", true)
        // The input handler is set before showHome(), so taps on the first screen are caught.
        Gdx.input.inputProcessor = Input()
        showHome()
    }

    override fun resize(width: Int, height: Int) {
        // Passing false leaves the camera where it is, so the next line re-centres it on the
        // world.
        viewport.update(width, height, false)
        cam.position.set(screenW / 2f, screenH / 2f, 0f)
        cam.update()
    }

    override fun render() {
        // Delta is capped at 1/30 s, so a long stall moves the game at most about 33 ms in one
        // frame. clock gets the same capped value.
        val dt = minOf(Gdx.graphics.deltaTime, 1f / 30f)
        clock += dt
        // State is updated before drawing, so each frame shows the values from this tick.
        update(dt)
        draw()
    }

    /**
     * This matches px/py. Col 2 gives x = 2.5 * 44 = 110.
     */
    private fun point(p: GridPos) = Vector2((p.col + 0.5f) * cellSize, (maze.rows - 1 - p.row + 0.5f) * cellSize)

    private fun px(p: GridPos) = (p.col + 0.5f) * cellSize
    /**
     * Row 0 maps to the top of the maze and the y axis points up, so the row is flipped against
     * maze.rows. The +0.5 puts the point at the cell centre.
     */
    private fun py(p: GridPos) = (maze.rows - 1 - p.row + 0.5f) * cellSize

    /**
     * This inverts px/py. For example, x = 66 with cellSize 44 gives round(1.5 - 0.5) = col 1.
     * Positions outside the maze give indices outside the grid, because nothing is clamped.
     */
    private fun gridPosAt(x: Float, y: Float) = GridPos(
        Math.round(x / cellSize - 0.5f), Math.round(maze.rows - 0.5f - y / cellSize))

}
