/*
 * A data holder written only through setters. It exposes no getters of its own, and its id comes
 * from Resource.
 */
package com.samsung.android.penup.model;

/** A PEN.UP user as the service describes one. */
public class ArtistResource extends Resource {
    private String mName;
    private String mDescription;
    /**
     * Stores whatever text setImageUrl receives; nothing checks that it is a URL.
     */
    private String mImageUrl;
    /**
     * The counts stay 0 until set, because int fields default to zero.
     */
    private int mPostCount;
    private int mRepostCount;
    /**
     * The repost count and the reposted count are separate fields, each with its own setter.
     */
    private int mRepostedCount;
    private int mFavoritedCount;
    private int mFollowerCount;
    private int mFollowingCount;

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setPostCount(int count) {
        mPostCount = count;
    }

    public void setRepostCount(int count) {
        mRepostCount = count;
    }

    public void setRepostedCount(int count) {
        mRepostedCount = count;
    }

    public void setFavoritedCount(int count) {
        mFavoritedCount = count;
    }

    public void setFollowerCount(int count) {
        mFollowerCount = count;
    }

    public void setFollowingCount(int count) {
        mFollowingCount = count;
    }
}
