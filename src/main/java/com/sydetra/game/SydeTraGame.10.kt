package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Align

class SydeTraGame : ApplicationAdapter() {
    private data class Upgrade(val title: String, val desc: String, val apply: () -> Unit)

    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer

    private var W = 1080f
    private var H = 1776f

    private var best = 0
    private var bestLevel = 0
    private var score = 0
    private var level = 1

    private var upgradeChoices: List<Upgrade> = emptyList()
    private val upgradeRects = Array(3) { Rectangle() }
    private val rUpgHome = Rectangle()
    private val rRestart = Rectangle()
    private val rHome = Rectangle()
    private val howtoLines: List<String> = emptyList()

    // ---- 暂停 / 升级页 / 游戏结束画面 ----
    private fun drawPause() {
        dimOverlay(0.72f)
        rHome.set(W * 0.25f, H * 0.4f, W * 0.5f, H * 0.06f)
        batch.begin()
        text("暂停", W / 2, H * 0.62f, 40f, Color(1f, 0.9f, 0.4f, 1f), Align.center)
        text("轻点空白处继续", W / 2, H * 0.54f, 16f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        batch.end()
        drawButton(rHome, "返回首页", 20f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.6f, 0.8f, 1f, 1f), false)
    }

    private fun drawUpgrades() {
        dimOverlay(0.78f)
        batch.begin()
        text("第 $level 关清场 · 选择强化", W / 2, H * 0.70f, 24f, Color.WHITE, Align.center)
        batch.end()

        val bw = W * 0.8f
        val bh = H * 0.10f
        val top = H * 0.55f
        for (i in upgradeChoices.indices) {
            // Each card steps down by its height plus 2% of H. At H = 1776, bh is 177.6 and the
            // step is 213.12, so centres fall at 976.8, 763.68 and 550.56.
            val cy = top - i * (bh + H * 0.02f)
            // Hit rectangles are set while drawing, so taps match what is on screen. upgradeRects
            // has three slots, so upgradeChoices must hold at most three entries or this throws.
            upgradeRects[i].set((W - bw) / 2f, cy - bh / 2f, bw, bh)
            // A SpriteBatch and a ShapeRenderer must not be active together, so each card ends its
            // shapes before the text batch begins.
            shapes.begin(ShapeRenderer.ShapeType.Filled)
            shapes.setColor(0.4f, 0.7f, 1f, 0.7f)
            // The outer shape is 4 units larger and is drawn first, so the fill leaves a 2-unit
            // coloured border.
            rrect(W / 2f, cy, bw + 4f, bh + 4f, 16f)
            shapes.setColor(0.12f, 0.15f, 0.26f, 1f)
            rrect(W / 2f, cy, bw, bh, 14f)
            shapes.end()
            batch.begin()
            text(upgradeChoices[i].title, W / 2, cy + bh * 0.22f, 24f, Color(0.5f, 0.9f, 1f, 1f), Align.center)
            text(upgradeChoices[i].desc, W / 2, cy - bh * 0.22f, 15f, Color(0.8f, 0.85f, 0.95f, 1f), Align.center)
            batch.end()
        }
        rUpgHome.set(W * 0.28f, H * 0.16f, W * 0.44f, H * 0.05f)
        drawButton(rUpgHome, "← 返回主页", 18f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.65f, 0.75f, 0.9f, 1f), false)
        drawCelebrate()
    }

    private fun drawGameOver() {
        dimOverlay(0.80f)
        // 按钮区域固定（与绘制对应），布局上半部给数字、下半部给按钮，互不重叠
        rRestart.set(W * 0.2f, H * 0.40f, W * 0.6f, H * 0.06f)
        // Its top edge is 0.365H, leaving a 0.035H gap below rRestart at 0.40H.
        rHome.set(W * 0.2f, H * 0.31f, W * 0.6f, H * 0.055f)
        batch.begin()
        text("游戏结束", W / 2, H * 0.72f, 40f, Color(1f, 0.4f, 0.45f, 1f), Align.center)
        text("本局得分", W / 2, H * 0.64f, 16f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        text("$score", W / 2, H * 0.58f, 44f, Color(1f, 0.9f, 0.4f, 1f), Align.center)
        text("最深 第 $bestLevel 层 · 最高 $best", W / 2, H * 0.51f, 15f, Color(0.7f, 0.75f, 0.85f, 1f), Align.center)
        batch.end()

        drawButton(rRestart, "再来一局", 22f, Color(0.3f, 0.62f, 1f, 1f), Color(1f, 1f, 1f, 1f), true)
        drawButton(rHome, "返回首页", 18f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.6f, 0.8f, 1f, 1f), false)
    }

    // ---- 玩法技巧 ----
    private fun drawHowto() {
        dimOverlay(1f)
        batch.begin()
        text("玩法技巧", W / 2, H * 0.90f, 36f, Color(0.4f, 0.95f, 1f, 1f), Align.center)
        var ty = H * 0.80f
        for (line in howtoLines) {
            text(line, W * 0.10f, ty, 17f, Color(0.85f, 0.9f, 1f, 1f), Align.left)
            ty -= H * 0.08f
        }
        text("← 轻点返回", W / 2, H * 0.06f, 20f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        batch.end()
    }

    // ---- 排行榜 ----
    private fun drawLeaderboard() {
        dimOverlay(1f)
        val scores = topScores()
        batch.begin()
        text("排行榜 · 本地", W / 2, H * 0.90f, 32f, Color(0.4f, 0.95f, 1f, 1f), Align.center)
        if (scores.isEmpty()) {
            text("还没有记录，快去刷个高分！", W / 2, H * 0.60f, 18f, Color(0.7f, 0.75f, 0.85f, 1f), Align.center)
        } else {
            var ry = H * 0.80f
            scores.forEachIndexed { i, s ->
                val color = when {
                    i == 0 -> Color(1f, 0.84f, 0.3f, 1f)
                    i < 3 -> Color(0.8f, 0.85f, 0.95f, 1f)
                    else -> Color(0.7f, 0.72f, 0.8f, 1f)
                }
                // Ranks and scores are both right-aligned, so digits of different widths line up
                // in columns.
                text("${i + 1}.", W * 0.32f, ry, 20f, color, Align.right)
                text("$s", W * 0.68f, ry, 20f, color, Align.right)
                ry -= H * 0.055f
            }
        }
        text("最深抵达 第 $bestLevel 层", W / 2, H * 0.14f, 15f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center)
        text("← 轻点返回", W / 2, H * 0.06f, 20f, Color(0.7f, 0.7f, 0.8f, 1f), Align.center)
        batch.end()
    }
}
