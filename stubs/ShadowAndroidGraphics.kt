// Stand-in for the phone's GL: a Robolectric shadow of libGDX's AndroidGraphics whose GL check
// passes. The JVM has no EGL, so under Robolectric the real check would refuse to start the game.
package com.sydetra.game.stubs

import com.badlogic.gdx.backends.android.AndroidGraphics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AndroidGraphics::class)
class ShadowAndroidGraphics {
    @Implementation
    protected fun checkGL20(): Boolean = true
}
