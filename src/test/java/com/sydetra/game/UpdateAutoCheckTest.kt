/*
 * Runs the automatic update check made on the first visit home twice: a release with code 1, the
 * platform's own version code, leaves no dialog, while code 3 opens it with that code.
 */
package com.sydetra.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class UpdateAutoCheckTest {
    @Test
    fun firstVisitHomeOpensTheDialogOnlyForANewerRelease() {
        File(Desktop.releases, "doushen-1-release.apk").writeText("apk")
        Desktop.start()
        assertTrue(Desktop.until(10f) { !UpdateChecker.checking })
        Desktop.frames(2)
        assertFalse(Desktop["updateDialog"])

        // The code-1 file stays in the folder, so the server answers with code 3, the highest one.
        File(Desktop.releases, "doushen-3-release.apk").writeText("apk")
        Desktop.start()
        assertTrue(Desktop.until(10f) { Desktop["updateDialog"] })
        assertEquals(3, Desktop.get<UpdateInfo>("updateInfo").versionCode)
        // Later visits home don't check again.
        Desktop.tap(5f, 5f)
        Desktop.gl { Desktop.game.showHome() }
        assertFalse(UpdateChecker.checking)

        // An answer that comes after the run has begun pauses the run under the dialog.
        Desktop.gl {
            // Clearing autoChecked makes showHome check again, and startNewGame follows in the
            // same GL block, so the answer can only arrive once the run has begun.
            Desktop["autoChecked"] = false
            Desktop.game.showHome()
            Desktop.game.startNewGame()
        }
        assertTrue(Desktop.until(10f) { Desktop["updateDialog"] })
        assertEquals(SydeTraGame.St.PAUSED, Desktop.state())
    }
}
