/*
 * Loads textures, sounds, music and the UI font from internal files through libGDX and keeps each
 * loaded object in a per-name cache. load() must run before font is read. tex, sound and music
 * load lazily on first request. dispose() frees every cached object together with the font
 * generator and the font.
 */
package com.sydetra.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator

/**
 * 带缓存的资源加载器：纹理、声音、音乐、字体。
 *
 * 资源命名规范：
 *   - 纹理：`<name>.png`
 *   - 音效：`<name>.wav`
 *   - 音乐：`<name>.wav`
 *   - 字体：通过 `FreeTypeFontGenerator` 加载 `font.ttf`，若不存在则使用 `BitmapFont` 默认值
 *
 * 文件缺失时 `tex()`、`sound()`、`music()` 返回 null——由调用者决定如何处理。
 */
object Assets {
    /** 所有 UI 文字使用的字体基础尺寸。 */
    const val FONT_BASE = 48f

    /**
     * This is lateinit, so reading it before load() throws.
     */
    lateinit var font: BitmapFont
        private set
    /**
     * The generator is kept after generateFont because, with incremental set, the font draws new
     * glyphs from it on demand. It is released only in dispose.
     */
    private var generator: FreeTypeFontGenerator? = null

    /**
     * A null entry counts as absent for getOrPut, so a name whose file is missing is checked again
     * on every call rather than remembered.
     */
    private val texCache   = HashMap<String, Texture?>()
    private val sndCache   = HashMap<String, Sound?>()
    private val musicCache = HashMap<String, Music?>()

    fun load() {
        if (Gdx.files.internal("font.ttf").exists()) {
            // 中文字库需要较大的纹理图集
            FreeTypeFontGenerator.setMaxTextureSize(2048)
            generator = FreeTypeFontGenerator(Gdx.files.internal("font.ttf"))
            val p = FreeTypeFontGenerator.FreeTypeFontParameter()
            p.size = FONT_BASE.toInt()
            p.incremental = true                     // 字形按需加载，避免预置完整 CJK 集
            p.minFilter = Texture.TextureFilter.Linear
            p.magFilter = Texture.TextureFilter.Linear
            p.color = Color.WHITE
            font = generator!!.generateFont(p)
        } else {
            // The built-in BitmapFont is not generated at FONT_BASE, so text scaled against that
            // constant can come out at a different size.
            font = BitmapFont()
        }
        // 关闭整数位置对齐，避免缩放时的取整误差
        font.setUseIntegerPositions(false)
    }

    /**
     * The cache owns the returned texture and frees it in dispose, so callers should not dispose
     * it themselves.
     */
    fun tex(name: String): Texture? = texCache.getOrPut(name) {
        val f = Gdx.files.internal("$name.png")
        if (f.exists()) Texture(f).apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }
        else null
    }
    /**
     * Only checks that the file exists; it neither loads the texture nor touches texCache.
     */
    fun has(name: String): Boolean = Gdx.files.internal("$name.png").exists()

    fun sound(name: String): Sound? = sndCache.getOrPut(name) {
        val f = Gdx.files.internal("$name.wav")
        if (f.exists()) Gdx.audio.newSound(f) else null
    }
    /**
     * Uses the same .wav naming as sound, so one name asked for through both calls is loaded
     * twice, once into each cache.
     */
    fun music(name: String): Music? = musicCache.getOrPut(name) {
        val f = Gdx.files.internal("$name.wav")
        if (f.exists()) Gdx.audio.newMusic(f) else null
    }

    /**
     * The maps keep their entries after this, so later lookups of a cached name return the
     * already-disposed object.
     */
    fun dispose() {
        texCache.values.forEach { it?.dispose() }
        sndCache.values.forEach { it?.dispose() }
        musicCache.values.forEach { it?.dispose() }
        generator?.dispose()
        // The isInitialized check lets dispose run even if load() never did.
        if (::font.isInitialized) font.dispose()
    }
}
