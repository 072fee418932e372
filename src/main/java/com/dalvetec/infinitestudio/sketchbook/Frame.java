/*
 * A plain holder of a public numeric id, with no behaviour of its own.
 */
package com.dalvetec.infinitestudio.sketchbook;

/**
 * Something of the sketch stored under a numeric id (a layer is one).
 */
public class Frame {

    public int id;
}
