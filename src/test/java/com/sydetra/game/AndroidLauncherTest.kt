/*
 * Robolectric tests that build the launcher activity and check both the game it hosts and the
 * Android platform behind that game. The activity is set up in a field initializer, and the
 * platform is read back from the activity's application listener, so both tests exercise the
 * wiring that onCreate creates. One test checks version, icon and theme values; the other calls
 * vibrate for each kind and then openUrl, and reads the results from Robolectric shadows.
 */
package com.sydetra.game

import android.content.Intent
import android.os.VibrationEffect
import android.os.VibratorManager
import com.badlogic.gdx.Gdx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class AndroidLauncherTest {
    /**
     * setup() takes the activity through creation, so onCreate has already called initialize by
     * the time this field is read.
     */
    private val activity = Robolectric.buildActivity(AndroidLauncher::class.java).setup().get()
    /**
     * The cast only holds because onCreate passes a SydeTraGame to initialize.
     */
    private val platform = (activity.applicationListener as SydeTraGame).platform

    @Test
    fun startsTheGameWithAnAndroidPlatform() {
        assertSame(activity, Gdx.app)
        assertTrue(platform is AndroidPlatform)
        assertEquals(1, platform.currentVersionCode())
        assertEquals("1.0", platform.currentVersionName())
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(R.style.GdxTheme, activity.applicationInfo.theme)
        assertEquals("ic_launcher", activity.resources.getResourceEntryName(R.mipmap.ic_launcher))
    }

    @Test
    fun vibratesByKindAndOpensUrls() {
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // Robolectric keeps the last one-shot's steps (duration and amplitude) in a protected field.
        val steps = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }
        // Each kind maps to its expected duration in milliseconds and amplitude; the last entry
        // checks the pair used for a kind not listed.
        val kinds = mapOf("light" to (12L to 90), "medium" to (22L to 150), "heavy" to (38L to 255),
            "error" to (60L to 200), "whatever" to (18L to 128))
        for ((kind, expected) in kinds) {
            platform.vibrate(kind)
            // A one-shot built from the expected pair supplies the segment list that is compared
            // with the one the shadow recorded.
            val oneShot = VibrationEffect.createOneShot(expected.first, expected.second) as VibrationEffect.Composed
            assertEquals(kind, expected.first, vibrator.milliseconds)
            assertEquals(kind, oneShot.segments, steps.get(null))
        }
        platform.openUrl("https://support.example/x")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://support.example/x", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
