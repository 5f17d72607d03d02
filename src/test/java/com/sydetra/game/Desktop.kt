/*
 * Drives one libGDX LWJGL3 window from test threads, so all test classes share a single running
 * backend. start() creates the window and its GL thread only on the first call; after that, each
 * call swaps a new SydeTraGame into the Host listener. Every other helper routes its work through
 * gl(), which posts to that thread and blocks until the result arrives. get, set and call reach
 * the current game's private members by reflection, and the touch helpers convert world points to
 * screen pixels before passing them to the game's input processor.
 */
package com.sydetra.game

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Files
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.viewport.Viewport
import com.sydetra.game.stubs.DesktopPlatform
import com.sydetra.game.stubs.UpdateServer
import java.nio.file.Files.createTempDirectory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Test helper: one desktop window (the stand-in for the phone) that runs a fresh SydeTraGame for
 * each start(), with preferences in a temporary folder and the update server stand-in on loopback.
 * Taps and drags go through the game's own input processor at world coordinates.
 */
object Desktop {
    /**
     * Shared by every game that is started, so its recorded lines are cleared in start() before
     * each new game.
     */
    val platform = DesktopPlatform()
    val prefsDir = createTempDirectory("sydetra-prefs").toFile()
    val releases = createTempDirectory("sydetra-releases").toFile()
    val server = UpdateServer(releases)
    lateinit var game: SydeTraGame
    /**
     * Becomes non-null when the window is first created; the check in start() builds the backend
     * only once per JVM.
     */
    private var host: Host? = null
    private var glThread: Thread? = null

    /**
     * The backend keeps this listener for its whole life; because it forwards to a replaceable
     * game, start() can swap games without opening a new window.
     */
    private class Host : ApplicationAdapter() {
        var game: SydeTraGame? = null
        override fun render() { game?.render() }
        override fun resize(width: Int, height: Int) { game?.resize(width, height) }
    }

    /** A new start of the game: create() and resize() on the GL thread, as the backend runs them. */
    fun start(clearPrefs: Boolean = true): SydeTraGame {
        if (host == null) {
            System.setProperty("sydetra.versionUrl", server.versionUrl)
            val h = Host()
            host = h
            val config = Lwjgl3ApplicationConfiguration()
            config.setWindowedMode(360, 640)
            config.disableAudio(true)
            config.setPreferencesConfig(prefsDir.path, Files.FileType.Absolute)
            // The Lwjgl3Application constructor runs the main loop and does not return while the
            // window is open, so it gets its own daemon thread.
            glThread = thread(isDaemon = true) { Lwjgl3Application(h, config) }
            // Gdx.app is only set once the backend has started, so this wait stops gl() from
            // posting before an application exists.
            while (Gdx.app == null) Thread.sleep(20)
        }
        gl {
            if (clearPrefs) Gdx.app.getPreferences("sydetra").clear()
            platform.lines.clear()
            game = SydeTraGame(platform)
            game.create()
            game.resize(Gdx.graphics.width, Gdx.graphics.height)
            host!!.game = game
        }
        // Two frames let the new game draw once, which fills in the rectangles that tap(name)
        // reads.
        frames(2)
        return game
    }

    /** A new start, then a run from the home screen with the ghosts kept from catching the hero. */
    fun startRun() {
        start()
        frames(2)
        tap("rStart")
        check(waitFor(SydeTraGame.St.PLAYING))
        this["invulnUntil"] = 1e9f
    }

    /** Runs [block] on the GL thread between two frames (at once when already there). */
    fun <T> gl(block: () -> T): T {
        // Running inline on the GL thread avoids a deadlock when gl() is nested, as it is by get()
        // calls inside gl blocks.
        if (Thread.currentThread() === glThread) return block()
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try { result.complete(block()) } catch (e: Throwable) { result.completeExceptionally(e) }
        }
        // An exception on the GL thread comes back here wrapped in ExecutionException; a stalled
        // loop fails after 30 seconds.
        return result.get(30, TimeUnit.SECONDS)
    }

    /**
     * Each empty block finishes only after the loop has run its posted runnables, so n calls wait
     * for about n frames.
     */
    fun frames(n: Int) = repeat(n) { gl {} }

    /** Runs frames until [done] holds, for at most [seconds] of real time. */
    fun until(seconds: Float = 5f, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        // Each check of done runs on the GL thread and waits for a frame, so game time moves on
        // between checks.
        while (System.nanoTime() < end) if (gl(done)) return true
        return false
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(name: String): T = gl { field(name).get(game) as T }
    operator fun set(name: String, value: Any?) = gl { field(name).set(game, value) }

    private fun field(name: String) = SydeTraGame::class.java.getDeclaredField(name).apply { isAccessible = true }

    fun call(name: String, vararg args: Any?): Any? = gl {
        // Takes the first declared method that matches both name and argument count; overloads
        // with the same count are not told apart.
        SydeTraGame::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(game, *args)
    }

    /**
     * The identity Matrix4 means only the viewport's camera projects the point, and the result
     * counts y down from the top, as input events do.
     */
    private fun screen(x: Float, y: Float): Vector2 =
        (field("viewport").get(game) as Viewport).toScreenCoordinates(Vector2(x, y), Matrix4())

    fun down(x: Float, y: Float) = gl { screen(x, y).let { Gdx.input.inputProcessor.touchDown(it.x.toInt(), it.y.toInt(), 0, 0) } }
    fun drag(x: Float, y: Float) = gl { screen(x, y).let { Gdx.input.inputProcessor.touchDragged(it.x.toInt(), it.y.toInt(), 0) } }
    fun up(x: Float, y: Float) = gl { screen(x, y).let { Gdx.input.inputProcessor.touchUp(it.x.toInt(), it.y.toInt(), 0, 0) } }

    fun tap(x: Float, y: Float) {
        down(x, y)
        up(x, y)
    }

    /** Taps the middle of the hit rectangle that the current screen drew under [name]. */
    fun tap(name: String) {
        val r: Rectangle = this[name]
        tap(r.x + r.width / 2f, r.y + r.height / 2f)
    }

    /** The world point of a maze cell, where the game draws it. */
    fun at(p: GridPos): Vector2 = gl { call("point", p) as Vector2 }

    fun state(): SydeTraGame.St = gl { game.state }

    /** Waits until the game shows [st] with no transition running. */
    fun waitFor(st: SydeTraGame.St) = until { game.state == st && !get<Boolean>("transitioning") }

    /** Waits until [s] seconds of game time have passed. */
    fun seconds(s: Float) {
        val t0: Float = this["clock"]
        // The real-time limit is the requested game time plus five seconds of slack; the result is
        // not checked, so a stalled clock just returns late.
        until(s + 5f) { get<Float>("clock") >= t0 + s }
    }
}
