/*
 * Holds a collection's name and its artwork and follower counts. Only the name has a getter; the
 * counts can be set but not read back.
 */
package com.samsung.android.penup.model;

/** One of a user's collections, which every posted artwork goes into. */
public class CollectionResource extends Resource {
    private String mName;
    private int mArtworkCount;
    private int mFollowerCount;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setArtworkCount(int count) {
        mArtworkCount = count;
    }

    public void setFollowerCount(int count) {
        mFollowerCount = count;
    }
}
