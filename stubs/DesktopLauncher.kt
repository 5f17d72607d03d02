// Stand-in for the phone: runs the real SydeTraGame in a portrait desktop window on libGDX's LWJGL3
// backend, with DesktopPlatform for the device and UpdateServer for the update server.
package com.sydetra.game.stubs

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.sydetra.game.SydeTraGame
import java.io.File

object DesktopLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val releases = File(args.getOrElse(0) { "releases" }).absoluteFile.apply { mkdirs() }
        val server = UpdateServer(releases)
        System.setProperty("sydetra.versionUrl", server.versionUrl)
        val config = Lwjgl3ApplicationConfiguration()
        config.setTitle("SydeTraGame")
        config.setWindowedMode(405, 720)
        Lwjgl3Application(SydeTraGame(DesktopPlatform()), config)
        server.stop()
    }
}
