// Stand-in for the phone's device features on the desktop: vibrations and opened URLs are printed
// (and kept for tests to read); the version is the manifest's.
package com.sydetra.game.stubs

import com.sydetra.game.Platform

class DesktopPlatform : Platform {
    val lines = java.util.Collections.synchronizedList(ArrayList<String>())

    private fun say(line: String) {
        println(line)
        lines += line
    }

    override fun vibrate(kind: String) = say("vibrate $kind")
    override fun openUrl(url: String) = say("open $url")
    override fun currentVersionCode(): Int = 1
    override fun currentVersionName(): String = "1.0"
}
