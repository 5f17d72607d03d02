/*
 * Callback object that delegates every invocation to game.showHome and keeps no state.
 */
package com.sydetra.game

internal class HomeFromPause(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that returns through showHome on touch down.
     */
    override fun invoke() { game.showHome() }
}
