/*
 * ResponseParser fills this through package-private setters, and RequestThread passes its three
 * parts unchanged to a ResourceListCallback.
 */
package com.samsung.android.penup.internal.response;

import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.Resource;

import java.util.ArrayList;
import java.util.List;

/** A parsed reply that carries one page of resources and the token of the next page, if any. */
public class ResponseList<E extends Resource> {
    private ResponseResult mResponseResult;
    /**
     * The list starts empty and getResources hands it out directly, so a reply with no items gives
     * an empty list, never null.
     */
    private final List<E> mResources = new ArrayList<>();
    /**
     * This stays null unless the parser sets a token, and the callback reads null as the last
     * page.
     */
    private String mNextPageToken;

    void setResponseResult(int code, String message) {
        mResponseResult = new ResponseResult(code, message);
    }

    void addResource(E resource) {
        mResources.add(resource);
    }

    void setNextPageToken(String token) {
        mNextPageToken = token;
    }

    public ResponseResult getResponseResult() {
        return mResponseResult;
    }

    public List<E> getResources() {
        return mResources;
    }

    public String getNextPageToken() {
        return mNextPageToken;
    }
}
