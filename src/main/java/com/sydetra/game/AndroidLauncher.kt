/*
 * Android activity entry point: onCreate hands the libGDX Android backend a SydeTraGame built
 * around an AndroidPlatform for this activity, with default configuration.
 */
package com.sydetra.game

import android.os.Bundle
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration

class AndroidLauncher : AndroidApplication() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize(SydeTraGame(AndroidPlatform(this)), AndroidApplicationConfiguration())
    }
}
