/*
 * Bound to one game instance, usable wherever a () -> Unit callback is expected.
 */
package com.sydetra.game

internal class HomeFromHowto(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that only calls showHome on the shared game.
     */
    override fun invoke() { game.showHome() }
}
