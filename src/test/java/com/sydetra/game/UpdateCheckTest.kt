/*
 * Tests the update button and UpdateChecker against loopback HTTP servers. One dialog is taken
 * through all three outcomes: newer release found, up to date, and server unreachable. Another
 * test presses the button while the automatic check is still running, and a third feeds the
 * checker raw bodies to see how it reads the version code from the apkUrl file name.
 */
package com.sydetra.game

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class UpdateCheckTest {
    /**
     * Polls up to 10 seconds for the checker to go idle and returns whether it did.
     */
    private fun checked() = Desktop.until(10f) { !UpdateChecker.checking }

    @Test
    fun buttonCheckShowsAvailableUpToDateOrFailed() {
        Desktop.start()
        assertTrue(checked())
        assertFalse(Desktop["updateDialog"])

        val release = File(Desktop.releases, "doushen-2-release.apk").apply { writeText("apk") }
        // Tapping and reading in one GL block catches the message before the finished check can
        // replace it.
        assertEquals("正在检查更新…", Desktop.gl { Desktop.tap("rUpdate"); Desktop.get<String>("updateMsg") })
        assertTrue(Desktop["updateDialog"])
        assertTrue(checked())
        assertEquals("发现新版本", Desktop["updateMsg"])
        Desktop.frames(2)
        Desktop.tap("updateBtnRect")
        // The expected link is versionUrl cut before /api, plus /releases/ and the file name, the
        // path UpdateServer serves that file from.
        assertEquals("open ${Desktop.server.versionUrl.substringBefore("/api")}/releases/${release.name}", Desktop.platform.lines.last())
        assertFalse(Desktop["updateDialog"])

        // Renamed to code 1, equal to the platform's version code, the same release now gives the
        // up-to-date message with version name 1.0.
        release.renameTo(File(Desktop.releases, "doushen-1-release.apk"))
        Desktop.tap("rUpdate")
        assertTrue(checked())
        assertEquals("已是最新版本 (1.0)", Desktop["updateMsg"])
        Desktop.frames(2)
        Desktop.tap(5f, 5f)
        assertFalse(Desktop["updateDialog"])

        // With the server stopped the request fails, and the button then opens the fixed support
        // page instead of an APK.
        Desktop.server.stop()
        Desktop.tap("rUpdate")
        assertTrue(checked())
        assertEquals("检查失败：连不上更新服务器", Desktop["updateMsg"])
        Desktop.frames(2)
        Desktop.tap("updateBtnRect")
        assertEquals("open https://support.example/projects/sydetra", Desktop.platform.lines.last())
        assertFalse(Desktop["updateDialog"])
    }

    @Test
    fun buttonWhileTheFirstCheckRunsLeavesNoDialogStuck() {
        Desktop.start()
        assertTrue(checked())
        Desktop.frames(2)
        // showHome starts a fresh automatic check, and the button is tapped in the same block
        // while that check is still running.
        Desktop.gl {
            Desktop["autoChecked"] = false
            Desktop.game.showHome()
            Desktop.tap("rUpdate")
        }
        assertTrue(checked())
        Desktop.frames(2)
        Desktop.tap(5f, 5f)
        assertFalse(Desktop["updateDialog"])
    }

    @Test
    fun checkerReadsTheCodeFromTheApkUrl() {
        Desktop.start()
        assertTrue(checked())
        var body = ""
        // The handler sends whatever body holds when the request arrives, so each check call swaps
        // the reply.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("sydetra.versionUrl", "http://127.0.0.1:${server.address.port}/v")
        fun check(json: String): Pair<UpdateStatus, UpdateInfo?> {
            body = json
            val result = CompletableFuture<Pair<UpdateStatus, UpdateInfo?>>()
            // The check starts on the GL thread; its callback completes the future the test waits
            // on.
            Desktop.gl { UpdateChecker.check(1) { st, info -> result.complete(st to info) } }
            return result.get(10, TimeUnit.SECONDS)
        }
        try {
            // With 1 passed to check: a name not in the doushen-<code> form or a non-JSON body
            // gives ERROR and no info, code 1 gives UP_TO_DATE, code 12 gives AVAILABLE.
            assertEquals(UpdateStatus.ERROR to null, check("""{"apkUrl": "http://h/app-release.apk"}"""))
            assertEquals(UpdateStatus.ERROR to null, check("not json {"))
            assertEquals(UpdateStatus.UP_TO_DATE, check("""{"apkUrl": "http://h/doushen-1-a.apk"}""").first)
            val (st, info) = check("""{"apkUrl": "http://h/doushen-12-a.apk"}""")
            assertEquals(UpdateStatus.AVAILABLE, st)
            assertEquals(12, info!!.versionCode)
        } finally {
            server.stop(0)
            System.setProperty("sydetra.versionUrl", Desktop.server.versionUrl)
        }
    }
}
