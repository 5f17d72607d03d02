/*
 * Implements the Platform hooks on top of an Android Activity: short haptic pulses, opening a link
 * in another app, and reading the installed package's version. Every hook catches exceptions, so a
 * failed vibration or launch is skipped and a failed version lookup returns 1 or "1.0".
 */
package com.sydetra.game

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class AndroidPlatform(private val activity: Activity) : Platform {

    /**
     * Resolved once at construction, through VibratorManager on API 31+ and the older service
     * below that. A null result turns vibrate into a no-op.
     */
    private val vibrator: Vibrator? = try {
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            val vm = activity.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            activity.getSystemService(android.content.Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Exception) { null }

    override fun vibrate(kind: String) {
        val v = vibrator ?: return
        if (!v.hasVibrator()) return
        // Unknown kinds fall to 18 ms at amplitude 128. For example, "heavy" gives 38 ms at 255,
        // the top of the one-shot amplitude range.
        val (ms, amp) = when (kind) {
            "light"  -> 12L to 90
            "medium" -> 22L to 150
            "heavy"  -> 38L to 255
            "error"  -> 60L to 200
            else     -> 18L to 128
        }
        try {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(ms, amp))
            } else {
                // Below API 26 only the duration is used, so the amplitude part of the pair has no
                // effect.
                @Suppress("DEPRECATION") v.vibrate(ms)
            }
        } catch (_: Exception) { /* ignore */ }
    }

    override fun openUrl(url: String) {
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(i)
        } catch (_: Exception) { /* ignore */ }
    }

    override fun currentVersionCode(): Int = try {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // toInt keeps only the low 32 bits of longVersionCode, which on API 28+ can also hold a
        // major version in its high bits.
        if (android.os.Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt()
        else @Suppress("DEPRECATION") pi.versionCode
    } catch (_: Exception) { 1 }

    override fun currentVersionName(): String = try {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "1.0"
    } catch (_: Exception) { "1.0" }
}
