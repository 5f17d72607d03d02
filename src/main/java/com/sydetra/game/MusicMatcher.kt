package com.sydetra.game

import com.badlogic.gdx.audio.Music

// Проверяет, что FadingMusic играет именно трек next.

internal class MusicMatcher(private val next: Music) : (SydeTraGame.FadingMusic) -> Boolean {
    /**
     * True only when the entry's music equals next under equals().
     */
    override fun invoke(it: SydeTraGame.FadingMusic): Boolean = (it.music == next)
}
