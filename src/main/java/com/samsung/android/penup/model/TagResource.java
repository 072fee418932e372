/*
 * A holder that can be written but not read: name and artwork count have setters but no getters,
 * and the id comes from Resource.
 */
package com.samsung.android.penup.model;

/** A tag and the number of artworks that carry it. */
public class TagResource extends Resource {
    private String mName;
    private int mArtworkCount;

    public void setName(String name) {
        mName = name;
    }

    public void setArtworkCount(int count) {
        mArtworkCount = count;
    }
}
