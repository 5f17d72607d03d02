/*
 * Wraps one SydeTraGame as a () -> Unit whose call runs showHome and nothing more.
 */
package com.sydetra.game

internal class HomeFromUpgrade(private val game: SydeTraGame) : () -> Unit {
    /**
     * Touch callback that calls showHome and changes nothing else.
     */
    override fun invoke() { game.showHome() }
}
