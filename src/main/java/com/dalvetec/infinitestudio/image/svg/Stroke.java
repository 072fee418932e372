package com.dalvetec.infinitestudio.image.svg;

/**
 * A vector stroke of a layer. Layers only keep the list; the strokes themselves are painted by
 * the engine.
 */
public class Stroke {
}
