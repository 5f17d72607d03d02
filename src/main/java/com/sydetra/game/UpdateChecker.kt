/*
 * Fetches a JSON version record over HTTP and compares the build number in its apkUrl with the
 * caller's version code. Calls made while a request is in flight are ignored; on a response, a
 * failure or a cancellation, the checking flag is cleared and onResult runs through postRunnable
 * on the libGDX application thread.
 */
package com.sydetra.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.badlogic.gdx.net.HttpRequestBuilder
import com.badlogic.gdx.utils.JsonReader

object UpdateChecker {
    const val VERSION_URL = "https://updates.example/api/projects/sydetra"
    /**
     * Group 1 is the run of digits after the fixed prefix and before the next hyphen.
     */
    private val CODE_RE = Regex("doushen-(\\d+)-")

    var checking: Boolean = false
        private set

    fun check(currentCode: Int, onResult: (UpdateStatus, UpdateInfo?) -> Unit) {
        if (checking) return
        checking = true
        // A system property, when set, replaces VERSION_URL; the appended timestamp makes each
        // request URL distinct, and the request times out after 8000 ms.
        val req = HttpRequestBuilder().newRequest().method(Net.HttpMethods.GET)
            .url("${System.getProperty("sydetra.versionUrl") ?: VERSION_URL}?t=${System.currentTimeMillis()}")
            .timeout(8000)
            .build()
        Gdx.net.sendHttpRequest(req, object : Net.HttpResponseListener {
            override fun handleHttpResponse(httpResponse: Net.HttpResponse) {
                var status = UpdateStatus.ERROR
                var info: UpdateInfo? = null
                try {
                    val json = JsonReader().parse(httpResponse.resultAsString)
                    val apkUrl = json.getString("apkUrl", "")
                    // The version code comes from the apk URL, e.g. ".../sydetra-42-release.apk"
                    // yields 42; no match gives 0, which is reported as ERROR.
                    val codeNum = CODE_RE.find(apkUrl)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    // Only a non-empty URL with a positive number yields info, with its other
                    // fields left empty; an equal code counts as UP_TO_DATE, e.g. 42 against
                    // current 42.
                    if (apkUrl.isNotEmpty() && codeNum > 0) {
                        info = UpdateInfo(codeNum, "", apkUrl, "", "")
                        status = if (codeNum > currentCode) UpdateStatus.AVAILABLE else UpdateStatus.UP_TO_DATE
                    }
                } catch (e: Exception) {
                    status = UpdateStatus.ERROR
                }
                Gdx.app.postRunnable {
                    checking = false
                    onResult(status, info)
                }
            }
            override fun failed(t: Throwable) {
                Gdx.app.postRunnable {
                    checking = false
                    onResult(UpdateStatus.ERROR, null)
                }
            }
            override fun cancelled() {
                Gdx.app.postRunnable {
                    checking = false
                    onResult(UpdateStatus.ERROR, null)
                }
            }
        })
    }
}
