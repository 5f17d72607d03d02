package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Align

class SydeTraGame : ApplicationAdapter() {
    private var H = 0f
    private var W = 0f
    private lateinit var batch: SpriteBatch
    private lateinit var shapes: ShapeRenderer
    private var updateMsg: String = ""
    private var updateInfo: UpdateInfo? = null
    private var updateBusy = false
    private var updateError = false
    private val updateBtnRect = Rectangle()
    private val updateCloseRect = Rectangle()

    // ---------- 更新提示弹窗 ----------
    private fun drawUpdateDialog() {
        dimOverlay(0.8f)
        val w = W * 0.82f; val h = H * 0.34f
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        // The rim is the same shape 4 units larger, drawn first; the panel on top leaves a 2-unit
        // border on each side.
        shapes.setColor(0.4f, 0.95f, 1f, 0.8f); rrect(W / 2f, H / 2f, w + 4f, h + 4f, 20f)
        shapes.setColor(0.1f, 0.12f, 0.2f, 1f);  rrect(W / 2f, H / 2f, w, h, 18f)
        shapes.end()
        // Shapes must end before the batch begins, since the two renderers cannot be active
        // together.
        batch.begin()
        text(updateMsg, W / 2f, H / 2f + h * 0.32f, 20f, Color(0.9f, 0.95f, 1f, 1f), Align.center)
        updateInfo?.let { info ->
            if (info.changelog.isNotEmpty()) text(info.changelog, W / 2f, H / 2f + h * 0.1f, 14f, Color(0.75f, 0.8f, 0.9f, 1f), Align.center)
            if (info.sizeText.isNotEmpty()) text("安装包 ${info.sizeText}", W / 2f, H / 2f - h * 0.05f, 13f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center)
        }
        batch.end()
        // While updateBusy no button is drawn and neither rect is reassigned, so both keep the
        // bounds from the last frame that set them.
        if (!updateBusy && updateInfo != null) {
            updateBtnRect.set(W / 2f - w * 0.35f, H / 2f - h * 0.42f, w * 0.7f, h * 0.2f)
            drawButton(updateBtnRect, "立即下载", 18f, Color(0.3f, 0.62f, 1f, 1f), Color.WHITE, primary = true)
            updateCloseRect.set(W / 2f - w * 0.2f, H / 2f - h * 0.62f, w * 0.4f, h * 0.16f)
            // The label sits at the centre of updateCloseRect, whose y runs from H/2 - 0.62h to
            // H/2 - 0.46h.
            batch.begin(); text("稍后", W / 2f, H / 2f - h * 0.54f, 15f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center); batch.end()
        } else if (!updateBusy && updateError) {
            updateBtnRect.set(W / 2f - w * 0.35f, H / 2f - h * 0.42f, w * 0.7f, h * 0.2f)
            drawButton(updateBtnRect, "打开下载页", 18f, Color(0.3f, 0.62f, 1f, 1f), Color.WHITE, primary = true)
            updateCloseRect.set(W / 2f - w * 0.2f, H / 2f - h * 0.62f, w * 0.4f, h * 0.16f)
            batch.begin(); text("关闭", W / 2f, H / 2f - h * 0.54f, 15f, Color(0.6f, 0.65f, 0.75f, 1f), Align.center); batch.end()
        } else if (!updateBusy) {
            updateCloseRect.set(W / 2f - w * 0.25f, H / 2f - h * 0.3f, w * 0.5f, h * 0.2f)
            drawButton(updateCloseRect, "关闭", 18f, Color(0.16f, 0.2f, 0.34f, 1f), Color(0.6f, 0.8f, 1f, 1f), primary = false)
        }
    }

    private fun dimOverlay(alpha: Float) {
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(0.02f, 0.02f, 0.05f, alpha)
        shapes.rect(0f, 0f, W, H)
        shapes.end()
    }

    // ---------- 工具 ----------
    private fun rankIndex(lvl: Int): Int = when {
        // Five levels per rank: 0–4 gives 1, 19 gives 4, 20 and above give 5; negatives also give
        // 1.
        lvl < 5 -> 1; lvl < 10 -> 2; lvl < 15 -> 3; lvl < 20 -> 4; else -> 5
    }

    private class Burst(val x: Float, val y: Float, val color: Color) { var age = 0f }
    private class Confetti(var x: Float, var y: Float, var vx: Float, var vy: Float, val color: Color) { var age = 0f }
    private data class FadingMusic(val music: Music, var volume: Float)
}
