/*
 * Reads and writes typed values in one libGDX preferences store, which is opened lazily on first
 * use, so Gdx.app must exist by then; every setter flushes at once, so each write is stored
 * immediately.
 */
package com.sydetra.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

object Prefs {
    private val p: Preferences by lazy { Gdx.app.getPreferences("sydetra") }
    fun getInt(key: String, def: Int = 0) = p.getInteger(key, def)
    fun setInt(key: String, v: Int) { p.putInteger(key, v); p.flush() }
    fun getStr(key: String, def: String = "") = p.getString(key, def)
    fun setStr(key: String, v: String) { p.putString(key, v); p.flush() }
    fun getBool(key: String, def: Boolean) = p.getBoolean(key, def)
    fun setBool(key: String, v: Boolean) { p.putBoolean(key, v); p.flush() }
}
