/*
 * Keeps one artwork's data in plain fields. The fields a post sends have getters and setters:
 * title, description, collection id and downloadable. The fields describing a posted artwork are
 * set only: artist, origin, favorite count, image ratio and image URLs. getImageUrl is the one
 * reader among them.
 */
package com.samsung.android.penup.model;

/**
 * An artwork: what PostDialog fills in to post one (title, description with its #tags, collection,
 * downloadable) and what the service answers about it.
 */
public class ArtworkResource extends Resource {
    private String mTitle;
    private String mDescription;
    private String mCollectionId;
    /**
     * This is false unless setDownloadable(true) is called, because boolean fields default to
     * false.
     */
    private boolean mDownloadable;
    private String mArtistId;
    private String mArtistName;
    private String mOriginalArtistId;
    private String mOriginalArtworkId;
    private int mFavoriteCount;
    /**
     * This stays 0.0 until set; nothing here computes a ratio from image sizes.
     */
    private double mImageRatio;
    private String mImageUrl;
    private String mThumbnailImageUrl;
    private String mLargeThumbnailImageUrl;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** The title as the service holds it, which is not cut to the dialog's length. */
    public void setLongTitle(String title) {
        // Writes the same field as setTitle, so whichever of the two runs last decides the title.
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Shares mDescription with setDescription in the same way, so the last call wins.
     */
    public void setLongDescription(String description) {
        mDescription = description;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public void setCollectionId(String collectionId) {
        mCollectionId = collectionId;
    }

    public boolean getDownloadable() {
        return mDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        mDownloadable = downloadable;
    }

    public void setArtistId(String artistId) {
        mArtistId = artistId;
    }

    public void setArtistName(String artistName) {
        mArtistName = artistName;
    }

    public void setOriginalArtistId(String id) {
        mOriginalArtistId = id;
    }

    public void setOriginalArtworkId(String id) {
        mOriginalArtworkId = id;
    }

    public void setFavoriteCount(int count) {
        mFavoriteCount = count;
    }

    public void setImageRatio(double ratio) {
        mImageRatio = ratio;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String url) {
        mImageUrl = url;
    }

    public void setThumbnailImageUrl(String url) {
        mThumbnailImageUrl = url;
    }

    public void setLargeThumbnailImageUrl(String url) {
        mLargeThumbnailImageUrl = url;
    }
}
