/*
 * Stand-in for SDL's Android Java glue (org.libsdl.app.SDL), holding only the member that the app calls.
 * The real setupJNI registers SDL's Java classes with SDL's native side; the stand-in engine holds no SDL
 * natives, so there is nothing to register.
 */
package org.libsdl.app;

public class SDL {

    public static void setupJNI() {
    }
}
