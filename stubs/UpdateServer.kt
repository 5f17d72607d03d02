// Stand-in for the update server: on loopback, GET /api/projects/sydetra answers
// {"apkUrl": "<url of the doushen-<code>-….apk with the highest code in the releases folder>"}
// (empty when there is none), and /releases/<file> serves those files.
package com.sydetra.game.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val releases: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    val versionUrl = "$base/api/projects/sydetra"

    init {
        server.createContext("/api/projects/sydetra") { ex ->
            val newest = releases.listFiles().orEmpty()
                .mapNotNull { f -> RELEASE.matchEntire(f.name)?.let { it.groupValues[1].toInt() to f.name } }
                .maxByOrNull { it.first }
            val apkUrl = newest?.let { "$base/releases/${it.second}" } ?: ""
            send(ex, 200, "{\"apkUrl\": \"$apkUrl\"}".toByteArray())
        }
        server.createContext("/releases/") { ex ->
            val f = File(releases, ex.requestURI.path.removePrefix("/releases/"))
            if (f.isFile && f.parentFile == releases) send(ex, 200, f.readBytes()) else send(ex, 404, ByteArray(0))
        }
        server.start()
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)

    private companion object {
        val RELEASE = Regex("doushen-(\\d+)-.*\\.apk")
    }
}
