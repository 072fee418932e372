/*
 * Collects colors without repeats, keeping first-added order. Each add is a linear scan of the
 * list through contains.
 */
package com.dalvetec.infinitestudio.color;

import java.util.ArrayList;
import java.util.List;

/**
 * The distinct colors gathered from paints, in the order first added.
 */
public class Swatch {

    public List<Integer> colors = new ArrayList<>();

    public void add(int color){
        if(!colors.contains(color)) colors.add(color);
    }
}
