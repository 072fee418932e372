/*
 * Two opaque ARGB constants that mark an account field as valid or invalid.
 */
package com.dalvetec.infinitestudio.color;

/**
 * Fixed colors of the account screens: the Holo blue for a valid field, the Holo red for an
 * invalid one.
 */
public class Colors {

    public static final int HOLO_BLUE = 0xFF33B5E5;
    public static final int HOLO_RED = 0xFFFF4444;
}
