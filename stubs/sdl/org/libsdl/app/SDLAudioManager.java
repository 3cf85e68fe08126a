/*
 * Stand-in for SDL's Android audio glue (org.libsdl.app.SDLAudioManager), holding only the members that
 * the app calls: it keeps the context that it is given and drops it on release. No sound is played.
 */
package org.libsdl.app;

import android.content.Context;

public class SDLAudioManager {

    protected static Context mContext;

    public static void initialize() {
        // No audio device to watch: the stand-in engine plays no sound.
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void release(Context context) {
        mContext = null;
    }
}
