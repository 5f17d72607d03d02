package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.viewport.FitViewport
import kotlin.math.sqrt

class SydeTraGame(val platform: Platform) : ApplicationAdapter() {
    enum class St { HOME, PLAYING, PAUSED, UPGRADE, GAMEOVER, BADGES, HOWTO, LEADERBOARD }

    private class Popup(var x: Float, var y: Float, val text: String, val color: Color, val size: Float) { var age = 0f }
    private class Spark(var x: Float, var y: Float, var vy: Float, var size: Float)

    private data class Segment(val name: String, val color: Color)

    private lateinit var cam: OrthographicCamera
    private lateinit var viewport: FitViewport

    private var state = St.HOME
    private var clock = 0f

    private lateinit var maze: Maze
    private lateinit var player: Player

    private val cellSize = 0f
    private var screenWidth = 0f

    private val tmpV = Vector3()
    private var lastTraced: GridPos? = null
    /**
     * Set to 0 on every touchDown and to 1 only by a qualifying swipe.
     */
    private var controlMode = 0 // 0=路线, 1=瞬时
    private var suppressUp = false

    // 触控：瞬时手势检测
    private val touchStart = Vector2()
    private var touchStartTime = 0f
    private val lastTouchLoc = Vector2()
    private val rPause = Rectangle()
    private var desiredDir: Pair<Int, Int>? = null
    private var transitioning = false
    private var soundEnabled = false
    private var upgradeChoices = mutableListOf<Upgrade>()
    /**
     * Fixed at three rects, so upgradeChoices must hold no more than three entries.
     */
    private val upgradeRects = Array(3) { Rectangle() }
    private val rUpgHome = Rectangle()

    // 拖拽滑动 + 更新弹窗/徽章页
    private var dragging = false
    private var badgeDetailId: String? = null
    private var badgeDownY = 0f
    private var badgeMoved = false
    private var badgeScroll = 0f
    private var badgeScrollMax = 0f
    private val badgeCellRects = ArrayList<Pair<Rectangle, String>>()
    private var updateDialog = false
    private var updateInfo: UpdateInfo? = null
    private var updateBusy = false
    private var updateError = false
    private val updateBtnRect = Rectangle()
    private val updateCloseRect = Rectangle()
    private val rStart = Rectangle()
    private val rLb = Rectangle()
    private val rBadge = Rectangle()
    private val rHowto = Rectangle()
    private val rSound = Rectangle()
    private val rUpdate = Rectangle()
    private val rPrivacy = Rectangle()
    private val rSupport = Rectangle()
    private val rRestart = Rectangle()
    private val rHome = Rectangle()
    private val rBack = Rectangle()

    private val supportUrl = "https://game-support.example/"

    /**
     * 触控输入：屏幕坐标换算成世界坐标后按当前状态分派。
     */
    inner class Input : InputAdapter() {
        private val worldVec = Vector2()
        /**
         * Returns the shared worldVec, so each result must be used before the next call overwrites
         * it.
         */
        private fun world(sx: Int, sy: Int): Vector2 {
            tmpV.set(sx.toFloat(), sy.toFloat(), 0f)
            // Passing the viewport's screen bounds makes the conversion skip the FitViewport
            // letterbox bars, so touches land in world units.
            cam.unproject(tmpV, viewport.screenX.toFloat(), viewport.screenY.toFloat(), viewport.screenWidth.toFloat(), viewport.screenHeight.toFloat())
            return worldVec.set(tmpV.x, tmpV.y)
        }

        override fun touchDown(sx: Int, sy: Int, pointer: Int, button: Int): Boolean {
            val v = world(sx, sy)
            // The update dialog is modal and consumes every touch; while a check is busy, taps do
            // nothing.
            if (updateDialog) {
                when {
                    // A found update takes priority over the error branch when both could match
                    // the same button.
                    !updateBusy && updateInfo != null && updateBtnRect.contains(v.x, v.y) -> {
                        platform.openUrl(updateInfo!!.apkUrl); updateDialog = false
                    }
                    // 检查失败时按钮打开支持页
                    !updateBusy && updateError && updateBtnRect.contains(v.x, v.y) -> {
                        platform.openUrl(supportUrl); updateDialog = false
                    }
                    !updateBusy && updateCloseRect.contains(v.x, v.y) -> updateDialog = false
                    !updateBusy -> updateDialog = false // 点弹窗外侧 = 关闭
                }
                return true
            }
            // All touches are swallowed during a screen transition.
            if (transitioning) return true
            when (state) {
                St.HOME -> {
                    // The sound toggle returns before the shared click and does not set
                    // suppressUp.
                    if (rSound.contains(v.x, v.y)) {
                        soundEnabled = !soundEnabled
                        Prefs.setBool("soundEnabled", soundEnabled)
                        applyBGMVolume()
                        play("click")
                        return true
                    }
                    // Every other tap on the home screen clicks, even one that hits no button.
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
                    if (rLb.contains(v.x, v.y)) { transition { state = St.LEADERBOARD }; suppressUp = true; return true }
                    if (rBadge.contains(v.x, v.y)) { transition { state = St.BADGES }; suppressUp = true; return true }
                    if (rHowto.contains(v.x, v.y)) { transition { state = St.HOWTO }; suppressUp = true; return true }
                    if (rStart.contains(v.x, v.y)) { transition { state = St.PLAYING; startRun() }; suppressUp = true; return true }
                    return true
                }
                St.HOWTO -> {
                    play("click")
                    transition { state = St.HOME }
                    return true
                }
                St.LEADERBOARD -> {
                    play("click")
                    transition { state = St.HOME }
                    return true
                }
                St.BADGES -> {
                    badgeDownY = v.y; badgeMoved = false
                    // While a detail is open no drag starts, so the release only closes the
                    // detail.
                    if (badgeDetailId == null) dragging = true
                    return true
                }
                St.GAMEOVER -> {
                    play("click")
                    if (rRestart.contains(v.x, v.y)) { transition { state = St.PLAYING; startRun() }; suppressUp = true; return true }
                    if (rHome.contains(v.x, v.y)) { transition { state = St.HOME }; suppressUp = true; return true }
                    return true
                }
                St.UPGRADE -> {
                    play("click")
                    if (rUpgHome.contains(v.x, v.y)) { transition { state = St.HOME }; suppressUp = true; return true }
                    for (i in upgradeChoices.indices) {
                        if (upgradeRects[i].contains(v.x, v.y)) { chooseUpgrade(upgradeChoices[i]); suppressUp = true; return true }
                    }
                    return true
                }
                St.PAUSED -> {
                    play("click")
                    // Only the home button leaves via a transition; a tap anywhere else resumes
                    // play at once.
                    if (rHome.contains(v.x, v.y)) transition { state = St.HOME } else state = St.PLAYING
                    suppressUp = true
                    return true
                }
                St.PLAYING -> {
                    // The pause hit area also covers the band above the maze within 170 units of
                    // the right edge.
                    if (rPause.contains(v.x, v.y) || (v.y > maze.rows * cellSize && v.x > screenWidth - 170)) {
                        play("click")
                        state = St.PAUSED
                        suppressUp = true
                        return true
                    }
                    // In frenzy, touches neither steer nor clear the current route.
                    if (isFrenzy()) return true
                    touchStart.set(v)
                    touchStartTime = clock
                    lastTouchLoc.set(v)
                    controlMode = 0
                    player.route.clear() // 新触控清掉旧路线
                    // Tracing restarts from the player's cell so the new route connects to where
                    // the player stands.
                    lastTraced = player.cell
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
                    // The threshold applies per drag event, because badgeDownY is reset after each
                    // one; once set, the release is not treated as a tap.
                    if (Math.abs(dy) > 8f) badgeMoved = true
                    // Clamped to 0..badgeScrollMax, so with no overflow the list stays at 0.
                    badgeScroll = MathUtils.clamp(badgeScroll - dy, 0f, badgeScrollMax)
                    badgeDownY = v.y
                    return true
                }
                state == St.PLAYING && !isFrenzy() -> {
                    // 分段：每段不超过 0.5 格，逐段扫描画路（防手指快甩跳格）
                    val dx = v.x - lastTouchLoc.x
                    val dy = v.y - lastTouchLoc.y
                    // Example: with cellSize 64, a 100-unit drag gives 100 / 32 = 3 steps, at t =
                    // 1/3, 2/3 and 1. At least one step runs, even for a zero-length drag.
                    val steps = Math.max(1, (sqrt(dx * dx + dy * dy) / (cellSize * 0.5f)).toInt())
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
                val moved = badgeMoved
                if (!moved) {
                    // 详情弹层是模态：任意点击只关闭它
                    if (badgeDetailId != null) { badgeDetailId = null }
                    else if (rBack.contains(v.x, v.y)) { transition { state = St.HOME } }
                    else {
                        for ((r, id) in badgeCellRects) {
                            // Badge cell rects are laid out unscrolled, so the scroll offset is
                            // added to the touch y before testing.
                            if (r.contains(v.x, v.y + badgeScroll)) { badgeDetailId = id; return true }
                        }
                        transition { state = St.HOME }
                    }
                }
                return true
            }
            // In other non-badge states the release goes unhandled.
            if (state != St.PLAYING) return false
            // 瞬时：非狂热模式 + 短时 + 距离适中 → 定 desiredDir，并清空路线进瞬时模式
            val ddx = v.x - touchStart.x
            val ddy = v.y - touchStart.y
            val d = sqrt(ddx * ddx + ddy * ddy)
            val dt = clock - touchStartTime
            // Example: 100 units in 0.2 s counts as a swipe, while 300 units or a 0.5 s touch
            // stays a traced route.
            if (!isFrenzy() && dt < 0.35f && d > 24f && d < 280f) {
                // The larger axis wins and a tie goes vertical; positive world dy (upward) gives a
                // row step of -1.
                desiredDir = if (Math.abs(ddx) > Math.abs(ddy)) Pair(if (ddx > 0) 1 else -1, 0) else Pair(0, if (ddy > 0) -1 else 1)
                // A swipe switches to instant mode and drops the route traced since touchDown;
                // otherwise route mode set in touchDown stays.
                controlMode = 1
                player.route.clear()
            }
            return true
        }
    }
}
