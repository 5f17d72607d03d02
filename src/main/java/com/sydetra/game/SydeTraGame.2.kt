package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SydeTraGame(private val platform: Platform) : ApplicationAdapter() {

    enum class St {
        HOME, PLAYING, PAUSED, UPGRADE, GAMEOVER, BADGES, HOWTO, LEADERBOARD
    }

    private lateinit var maze: Maze
    private lateinit var player: Player
    internal var state = St.HOME

    private var score = 0
    private var lives = 3
    private var level = 1
    private var bestLevel = 0

    private val ghosts = ArrayList<Ghost>()

    private var magnet = false
    private var shields = 0
    private var tailTimer = 0f

    // 升级永久加成
    private var playerSpeedMul = 1f
    private var ghostSpeedMul = 1f
    private var litDuration = 3.2f
    private var scoreMul = 1f
    private var frightenedUntil = 0f
    private var frightenedBonus = 0f
    private var reviveCharges = 0
    private var timeScale = 1f
    private var invulnUntil = 0f

    // 玩家转向预输入
    private var desiredDir: Pair<Int, Int>? = null
    private val tail = ArrayList<Vector2>()
    private var controlMode = 0

    // 反馈弹字
    private class Popup(var x: Float, var y: Float, val text: String, val color: Color, val size: Float) { var age = 0f }
    private val popups = ArrayList<Popup>()

    private val litExpiry = HashMap<GridPos, Float>()

    // 本层豆子与能量豆总数
    private var totalDots = 0

    private val confetti = ArrayList<Confetti>()
    private var celebrateAge = -1f          // <0 表示当前不在庆祝

    // 本局随机种子与升级池
    private var runSeed = 0L
    private val upgradePool = listOf(
        Upgrade("speed", "恶魔之灵", "移速 +12%"),
        Upgrade("speed", "恶魔之灵", "移速 +12%", 2),
        Upgrade("speed", "恶魔之灵", "移速 +12%", 3),
        Upgrade("slow", "禅静怡神", "幽灵移速 -7%"),
        Upgrade("slow", "禅静怡神", "幽灵移速 -7%", 2),
        Upgrade("slow", "禅静怡神", "幽灵移速 -7%", 3),
        Upgrade("time", "天数缩减", "灯亮时长 +20%"),
        Upgrade("time", "天数缩减", "灯亮时长 +20%", 2),
        Upgrade("time", "天数缩减", "灯亮时长 +20%", 3),
        Upgrade("score", "元宝洗礼", "得分 +25%"),
        Upgrade("score", "元宝洗礼", "得分 +25%", 2),
        Upgrade("score", "元宝洗礼", "得分 +25%", 3),
        Upgrade("magnet", "神笔之威", "磁铁时长+"),
        Upgrade("magnet", "神笔之威", "磁铁时长+", 2),
        Upgrade("magnet", "神笔之威", "磁铁时长+", 3),
        Upgrade("shield", "金钟罩", "护盾+2"),
        Upgrade("shield", "金钟罩", "护盾+2", 2),
        Upgrade("revive", "雷劫护身", "复活次数 +1"),
        Upgrade("freeze", "控时定身", "幽灵冻结 3.5s"),
        Upgrade("freeze", "控时定身", "幽灵冻结 3.5s", 2),
        Upgrade("bulb", "灯塔火种", "固定结界"),
        Upgrade("deglitch", "平定乾坤", "幽灵撞墙"),
        Upgrade("compose", "奇门遁甲", "成就->临时增益"),
        Upgrade("chain", "三昧真火", "连吃20秒重置"),
        Upgrade("chance", "奇点", "机缘率+3%"),
    )
    /**
     * Seeded from the system clock so runs differ.
     */
    private var rngState = (System.nanoTime() xor 0x9E3779B97F4A7C15uL.toLong())
    private var updateInfo: UpdateInfo? = null
    private var autoChecked = false

    // 动态连击 + 威胁感知
    private var lastDotTime = 0f
    private var levelElapsed = 0f
    private var nearApproachMin = Float.MAX_VALUE
    private var caughtThisLevel = false
    private var lastComboMult = 1
    private var comboWindow = 1.5f
    private var frenzyUntil = 0f             // 狂热结束时刻
    private var frenzyPrev: GridPos? = null

    private var dotCombo = 0
    private var ghostChain = 0
    private var fruitsSpawnedCount = 0
    private var fruitCell: GridPos? = null

    private var fruitMagnetUntil = 0f
    private var fruitSpeedUntil = 0f      // 玩家加速结束时刻

    private var fruitSlowUntil = 0f        // 幽灵减速结束时刻
    private var fruitLucky = false

    private val cellW = 13
    private val cellH = 23
    private var W = 0f
    private var H = 0f

    private val basePlayerSpeed = 6f
    private val baseGhostSpeed = 5f

    private var clock = 0f
    private var shakeMag = 0f

    private var bannerText: String? = null
    private var bannerColor: Color = Color.WHITE
    private var bannerAge = 0f
    private var bannerLife = 0f

    private var flashText: String? = null
    private var flashAge = 0f
    private var flashLife = 0f

    private var nextAmbientMarquee = 0f

    private class Burst(val x: Float, val y: Float, val color: Color) { var age = 0f }
    private val bursts = ArrayList<Burst>()

    // 首页背景上升的光点
    private class Spark(var x: Float, var y: Float, var vy: Float, var size: Float)
    private val homeSparks = ArrayList<Spark>()

    // 由近及远按方环搜索最近的通路格，找不到返回 null
    private fun nearestPath(p: GridPos): GridPos? {
        if (maze.isPath(p)) {
            return p
        }
        // Searches square rings of radius 1 to 8 around p, so a path cell more than 8 cells away
        // in both axes gives null. The first hit in a ring wins in top-to-bottom, left-to-right
        // order, which is not always the closest cell by straight-line distance.
        for (r in 1 until 9) {
            for (dy in -r..r) {
                for (dx in -r..r) {
                    // Only the ring's border is tested; its inside was covered by smaller radii.
                    if (abs(dy) == r || abs(dx) == r) {
                        val pos = GridPos(p.col + dx, p.row + dy)
                        if (maze.isPath(pos)) {
                            return pos
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Squared distance, enough for comparing which cell is nearer without a square root.
     */
    private fun dist2(a: GridPos, b: GridPos): Int {
        val dx = a.col - b.col
        val dy = a.row - b.row
        return dx * dx + dy * dy
    }

    internal fun startNewGame() {
        score = 0
        lives = 3
        // A new run resumes at the best level reached, never below 1.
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
        runSeed = (clock * 1000000).toLong() xor rngState
        // 从高层开局时补发相应数量的随机升级
        for (i in 0 until (level - 1) / 3) {
            applyUpgrade(upgradePool[rand(upgradePool.size)].key)
        }
        loadLevel()
    }

    private fun loadLevel() {
        litExpiry.clear()
        tail.clear()
        frightenedUntil = 0f
        levelElapsed = 0f
        controlMode = 0
        desiredDir = null
        // Each level gets its own seed from runSeed; the Long product wraps on overflow, which
        // only changes the value.
        maze = Maze(cellW, cellH, runSeed + level * -7046029254386353131L)
        // The player is built once and reused, so every field it carries must be reset below.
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
        // Dots and power pellets count together.
        totalDots = maze.dots.size + maze.pellets.size
        playBGM(level - 1)
        nextAmbientMarquee = clock + 4f + rand(400) / 100f
        // One second of invulnerability after each level load.
        invulnUntil = clock + 1f
        nearApproachMin = Float.MAX_VALUE
        timeScale = 1f
        state = St.PLAYING
        // Banner on levels 1, 6, 11 and so on, the first level of each five-level segment.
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
        for (spec in specs) {
            val ghost = Ghost(
                maze.ghostStart,
                spec[0] as Personality,
                spec[1] as Color,
                spec[2] as GridPos,
                spec[3] as Float
            )
            ghost.pos.set(point(maze.ghostStart))
            // Random pulse phase up to about 2π so the ghosts do not pulse in step.
            ghost.pulse = rand(100) / 100f * 6.28f
            ghosts.add(ghost)
        }
        // 每 5 层首只幽灵成为精英
        if (level % 5 == 0) {
            ghosts.firstOrNull()?.let { ghost ->
                ghost.elite = true
                ghost.eliteNextLunge = clock + 4f
                ghost.eliteLungeUntil = 0f
            }
        }
    }

    private fun showSegmentBanner() {
        val segment = currentSegment()
        // Segment start, e.g. level 7 gives 5, so the banner reads 6 to 10.
        val start = (level - 1) / 5 * 5
        bannerText = "\u25bc " + segment.name + " \u00b7 \u7b2c " + (start + 1) + "\u2013" + (start + 5) + " \u5c42"
        bannerColor = segment.color
        bannerAge = 0f
        bannerLife = 2.2f
    }

    internal fun showHome() {
        state = St.HOME
        // The update check runs only on the first visit home in a session.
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

    private fun currentGhostSpeed(): Float {
        // Ghosts gain 5% per level above 1, capped at +50% from level 11, e.g. level 5 gives 5 *
        // 1.2 = 6 before upgrades.
        val levelMul = min((level - 1) * 0.05f, 0.5f) + 1f
        val speed = baseGhostSpeed * ghostSpeedMul * levelMul
        return if (fruitSlowUntil > clock) speed * 0.5f else speed
    }

    private fun currentPlayerSpeed(): Float {
        var speed = basePlayerSpeed * playerSpeedMul
        if (fruitSpeedUntil > clock) {
            speed *= 1.6f
        }
        // Frenzy stacks on the fruit boost, e.g. 6 * 1.6 * 5 = 48.
        return if (isFrenzy()) speed * 5f else speed
    }

    private fun updateHomeSparks(dt: Float) {
        if (homeSparks.isEmpty()) {
            for (i in 0 until 26) {
                homeSparks.add(
                    Spark(rand(W.toInt()).toFloat(), rand(H.toInt()).toFloat(), rand(22) + 6f, rand(5) + 2f)
                )
            }
        }
        for (spark in homeSparks) {
            spark.y += spark.vy * dt
            if (spark.y > H) {
                spark.y = -6f
                spark.x = rand(W.toInt()).toFloat()
            }
        }
    }

    private fun update(dt: Float) {
        // Walks backwards so removeAt does not skip the next element.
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
            // Shake fades by 60 units per second, floored at zero.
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
        // Everything above runs in every state; the game logic below runs only while playing.
        if (state != St.PLAYING) {
            return
        }
        levelElapsed += dt
        if (clock > nextAmbientMarquee) {
            startAmbientMarquee()
            nextAmbientMarquee = clock + 4f + rand(400) / 100f
        }
        // The combo breaks once the gap since the last dot exceeds comboWindow.
        if (dotCombo > 0 && clock - lastDotTime > comboWindow) {
            dotCombo = 0
            lastComboMult = 1
        }
        // 时间缩放逐步恢复到 1
        timeScale = min(1f, timeScale + 3f * dt)
        val scaledDt = timeScale * dt
        movePlayer(scaledDt)
        for (ghost in ghosts) {
            moveGhost(ghost, scaledDt)
        }
        // A point is sampled about every 0.02 s and only the newest 16 are kept.
        tailTimer += dt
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
        updateTrail()
        updateGhostVisuals()
        updateFruit(dt)
        updateFeedback()
        checkCollisions()
    }
}
