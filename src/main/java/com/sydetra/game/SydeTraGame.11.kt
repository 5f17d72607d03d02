package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle

class SydeTraGame : ApplicationAdapter() {

    private var badgeScroll = 0f
    private var badgeScrollMax = 0f
    private val badgeCellRects = ArrayList<Pair<Rectangle, String>>()
    private var badgeDetailId: String? = null
    private lateinit var shapes: ShapeRenderer
    private val rBack = Rectangle()
    private lateinit var batch: SpriteBatch
    private var screenW = 0f
    private var screenH = 0f
    private var bestLevel = 0

    private fun drawBadges() {
        dimOverlay(1f)
        val unlocked = Badges.unlocked()
        // Hit rectangles are rebuilt every frame, so taps always match the layout drawn this
        // frame.
        badgeCellRects.clear()

        // 返回按钮 + 标题
        rBack.set(screenW * 0.05f, screenH * 0.92f, screenW * 0.2f, screenH * 0.05f)
        batch.begin()
        text("徽章墙  ${unlocked.size}/${Badges.all.size}", screenW / 2f, screenH * 0.945f, 28f, Color(0.4f, 0.95f, 1f, 1f), 1)
        batch.end()
        drawButton(rBack, "‹ 返回", 18f, Color(0.14f, 0.16f, 0.3f, 1f), Color(0.4f, 0.95f, 1f, 1f), false)

        // —— 我的段位（可滚动内容，起始于 88% 处）——
        val titY = screenH * 0.88f + badgeScroll
        val ri = rankIndex(bestLevel)
        batch.begin()
        val rt = Assets.tex("rank_$ri")
        if (rt != null) {
            val iw = screenW * 0.27f
            batch.setColor(1f, 1f, 1f, 1f)
            batch.draw(rt, screenW / 2f - iw / 2f, titY - iw, iw, iw)
        }
        // 0.30 of screen width leaves a 0.03 gap below the 0.27-wide rank icon, whose top edge is
        // at titY.
        val by = titY - screenW * 0.30f // 按屏宽缩放
        text("称号 · ${tierTitle(bestLevel)}", screenW / 2f, by, 24f, currentSegment().color, 1)
        var ty = by - screenH * 0.040f

        // —— 即将解锁 ——
        batch.end()

        // Progress is clamped to need before dividing. For example, need 10 and have 15 give 1.0
        // with 0 remaining, and have 7 gives 0.7 with 3 remaining. Closest-to-done comes first,
        // ties go to fewest remaining, and at most 3 are shown.
        val pending = Badges.all.filter { it.id !in unlocked }
            .map { item -> Triple(item, (Prefs.getInt(item.key).coerceAtMost(item.need)).toFloat() / item.need, item.need - Prefs.getInt(item.key).coerceAtMost(item.need)) }
            .sortedWith(compareByDescending<Triple<Badges.Item, Float, Int>> { it.second }.thenBy { it.third })
            .take(3)
        // When every badge is unlocked, the whole section and its spacing are skipped.
        if (pending.isNotEmpty()) {
            batch.begin()
            // 即将解锁标题左对齐
            val lx = screenW * 0.09f
            text("即将解锁", lx, ty, 18f, Color(1f, 0.85f, 0.4f, 1f), 8)
            batch.end()
            ty -= screenH * 0.024f
            val rw = screenW * 0.84f
            val rh = screenW * 0.155f
            for ((item, pct, remain) in pending) {
                // ty is the row's top edge, and cy is its centre.
                val cy = ty - rh / 2f
                badgeCellRects.add(Pair(Rectangle(screenW / 2f - rw / 2f, cy - rh / 2f + badgeScroll, rw, rh), item.id))
                // The SpriteBatch is ended before the ShapeRenderer begins, because libGDX must
                // not have both active at once.
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                shapes.setColor(0.10f, 0.12f, 0.20f, 1f)
                rrect(screenW / 2f, cy, rw, rh, 12f)
                shapes.end()
                batch.begin()
                if (Assets.has("badge_${item.id}")) {
                    texAt("badge_${item.id}", screenW * 0.15f, cy, rh * 0.62f, rh * 0.62f, Color(1f, 1f, 1f, 0.85f))
                }
                text(item.name, screenW * 0.24f, cy + rh * 0.22f, 15f, tierColor(item.tier), 8)
                text("还差 $remain · ${item.desc}", screenW * 0.24f, cy - rh * 0.02f, 11f, Color(0.6f, 0.6f, 0.65f, 1f), 8)
                batch.end()
                // 进度条
                val bw = rw * 0.60f
                val by2 = cy - rh * 0.30f
                shapes.begin(ShapeRenderer.ShapeType.Filled)
                shapes.setColor(0.22f, 0.22f, 0.22f, 1f)
                shapes.rect(screenW * 0.24f, by2 - 2.5f, bw, 5f)
                shapes.setColor(0.4f, 0.85f, 1f, 1f)
                // A minimum 3-unit fill keeps a visible sliver even at 0% progress.
                shapes.rect(screenW * 0.24f, by2 - 2.5f, (bw * pct).coerceAtLeast(3f), 5f)
                shapes.end()
                // Each row advances by its height plus a small gap.
                ty -= rh + screenH * 0.012f
            }
            ty -= screenH * 0.015f
        }

        // —— 全部（左对齐标题）——
        batch.begin()
        text("全部徽章", screenW * 0.09f, ty, 18f, Color(0.4f, 0.95f, 1f, 1f), 8)
        batch.end()
        ty -= screenH * 0.028f
        // 三列中心的横向位置（屏宽比例）
        val colX = floatArrayOf(0.2f, 0.5f, 0.8f)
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
            // The slightly larger rect drawn first shows as a 1.5-unit border around the inner
            // cell.
            rrect(cx, cy, cs + 3f, cs + 3f, 14f)
            shapes.setColor(if (gotIt) Color(0.14f, 0.16f, 0.32f, 1f) else Color(0.08f, 0.09f, 0.14f, 1f))
            rrect(cx, cy, cs, cs, 12f)
            shapes.end()
            // 图像+文字
            batch.begin()
            if (Assets.has("badge_${item.id}")) {
                // Locked icons are dimmed, and unlocked ones get no tint.
                val iconTint = if (!gotIt) Color(0.30f, 0.32f, 0.40f, 0.7f) else null
                texAt("badge_${item.id}", cx, cy + cs * 0.16f, cs * 0.50f, cs * 0.50f, iconTint)
            } else {
                text(if (gotIt) "★" else "锁", cx, cy + cs * 0.16f, 32f, Color(1f, 1f, 1f, if (gotIt) 1f else 0.5f), 1)
            }
            text(item.name, cx, cy - cs * 0.14f, 16f, if (gotIt) tierColor(item.tier) else Color(0.5f, 0.5f, 0.5f, 1f), 1)
            text(item.desc, cx, cy - cs * 0.32f, 11f, Color(0.6f, 0.6f, 0.65f, if (gotIt) 1f else 0.6f), 1)
            batch.end()
            col++
            if (col >= 3) {
                col = 0
                y0 -= gap
            }
        }
        // Row count is the ceiling of size / 3, so 7 badges give 3 rows and the last row's centre
        // sits 2 gaps below gridTop. Subtracting half a cell gives the grid's bottom edge.
        val endY = gridTop - ((Badges.all.size + 2) / 3 - 1) * gap - cs * 0.5f
        // Scrolling is allowed only as far as the content reaches below a 2% bottom margin. This
        // is clamped to 0 when everything fits on screen.
        badgeScrollMax = (screenH * 0.88f - endY - screenH * 0.02f).coerceAtLeast(0f)
        // 徽章详情弹窗
        val detail = badgeDetailId ?: return
        drawBadgeDetail(detail)
    }

    private fun drawBadgeDetail(id: String) {
        // An id matching no badge draws nothing.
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
            text(icon, screenW / 2f, screenH / 2f + screenH * 0.10f, 56f, Color(1f, 1f, 1f, alpha), 1)
        }
        // 名称
        val nameColor = if (unlocked) tierColor(item.tier) else Color.WHITE
        text(item.name, screenW / 2f, screenH / 2f + screenH * 0.02f, 28f, nameColor, 1)
        // 描述
        text(item.desc, screenW / 2f, screenH / 2f - screenH * 0.04f, 16f, Color(0.82f, 0.82f, 0.85f, 1f), 1)
        // 获得进度
        val have = Prefs.getInt(item.key).coerceAtMost(item.need)
        if (unlocked) {
            text("✓ 已解锁", screenW / 2f, screenH / 2f - screenH * 0.12f, 20f, Color(0.4f, 0.95f, 0.6f, 1f), 1)
        } else {
            text("$have / ${item.need}", screenW / 2f, screenH / 2f - screenH * 0.12f, 18f, Color(0.85f, 0.85f, 0.85f, 1f), 1)
        }
        text("轻点任意处关闭", screenW / 2f, screenH / 2f - screenH * 0.18f, 13f, Color(0.5f, 0.5f, 0.55f, 1f), 1)
        batch.end()
    }

}
