/*
 * Stand-in for the native painting engine (libpainter-c behind PainterLib), which is a
 * renderer and is not rebuilt here. It is a Robolectric shadow, registered in
 * robolectric.properties: the library load is skipped, and every native that this shadow
 * does not implement returns 0, false or null.
 */
package com.dalvetec.painter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalvetec.painter.PainterLib")
public class ShadowPainterLib {

    /** Skips System.loadLibrary("painter-c"): there is no native engine here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---- shell: the challenge a new project is given (ActivityInktober's prompts) ----

    public static int newProjectChallengeType;
    public static String newProjectChallenge;

    @Implementation
    protected static void setNewProjectChallenge(int type, String challenge) {
        newProjectChallengeType = type;
        newProjectChallenge = challenge;
    }
}
