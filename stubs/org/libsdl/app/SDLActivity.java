package org.libsdl.app;

import android.util.Log;

/**
 * Stand-in for SDL's Java glue, whose native side holds this app's video tracker. The native code
 * can't be had here, so this only logs the point that ScaleSurfaceView hands it.
 */
public class SDLActivity {

    public static void nativeSetKcfClick(int x, int y) {
        Log.i("SDLActivity", "nativeSetKcfClick x:" + x + " y:" + y);
    }
}
