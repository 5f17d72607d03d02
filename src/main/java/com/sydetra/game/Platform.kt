/*
 * Host services the game calls: URL opening, version info, vibration.
 */
package com.sydetra.game

interface Platform {
    fun openUrl(url: String)
    fun currentVersionCode(): Int
    fun currentVersionName(): String
    fun vibrate(kind: String)
}
