/*
 * Each instance carries one job, picked by the constructor that built it: pass on a finished
 * result, GET a list, upload an artwork, or add a collection. run() works on the background
 * thread, uses RequestUtil for the network call and the ResponseType to parse the reply. Every
 * outcome, including a thrown exception, goes through deliver to the main looper. A thread can be
 * started only once, so each request needs a new instance.
 */
package com.samsung.android.penup.internal.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.penup.ResourceCallback;
import com.samsung.android.penup.ResourceListCallback;
import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.internal.response.Response;
import com.samsung.android.penup.internal.response.ResponseList;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.Resource;

import java.util.List;

/**
 * Runs one PEN.UP request off the main thread (a GET of a list, an artwork upload or a new
 * collection), parses the reply by its type and hands it to the callback on the main thread.
 * Given a result instead of a request, it only hands that result on.
 */
public class RequestThread extends Thread {
    /** The request did not reach the service or its reply could not be read. */
    public static final int ERROR_REQUEST_FAILED = 9000;

    private final Context mContext;
    private final ResponseType mResponseType;
    private ResourceCallback mResourceCallback;
    private ResourceListCallback mResourceListCallback;
    private ResponseResult mResult;
    private String mEndPoint;
    private ArtworkResource mArtwork;
    private Uri mArtworkUri;
    private String mCollectionName;

    /**
     * For a result already known without any request: run() skips the network and delivers it with
     * a null resource.
     */
    public RequestThread(Context context, ResponseResult result, ResponseType type,
            ResourceCallback callback) {
        mContext = context;
        mResponseType = type;
        mResult = result;
        mResourceCallback = callback;
    }

    /** A GET whose reply is a page of resources. */
    public RequestThread(Context context, String endPoint, ResponseType type,
            ResourceListCallback callback) {
        mContext = context;
        mResponseType = type;
        mEndPoint = endPoint;
        mResourceListCallback = callback;
    }

    /** Uploads an artwork file with its fields. */
    public RequestThread(Context context, String endPoint, ArtworkResource artwork, Uri artworkUri,
            ResourceCallback<ArtworkResource> callback) {
        mContext = context;
        mResponseType = ResponseType.ARTWORK;
        mEndPoint = endPoint;
        mArtwork = artwork;
        mArtworkUri = artworkUri;
        mResourceCallback = callback;
    }

    /** Adds a collection of the given name. */
    public RequestThread(Context context, String endPoint, String collectionName,
            ResourceCallback callback) {
        mContext = context;
        mResponseType = ResponseType.NEW_COLLECTION;
        mEndPoint = endPoint;
        mCollectionName = collectionName;
        mResourceCallback = callback;
    }

    @Override
    public void run() {
        // A preset result wins over every other field, so no request is made for it.
        if (mResult != null) {
            deliver(mResult, null, null, null);
            return;
        }
        try {
            String keyHash = RequestUtil.getKeyHash(mContext);
            // Base64.DEFAULT ends the hash with a line break, which a header value may not hold.
            keyHash = keyHash == null ? null : keyHash.trim();
            // A list callback marks the GET job. It is checked before mArtwork because the list
            // constructor never sets that field.
            if (mResourceListCallback != null) {
                ResponseList<?> list = mResponseType.parseList(RequestUtil.getResource(mEndPoint, keyHash));
                deliver(list.getResponseResult(), null, list.getResources(), list.getNextPageToken());
                return;
            }
            // With no artwork set, the job is a collection add. The two jobs differ only in the
            // RequestUtil call, and mResponseType, fixed by the constructor, picks the parser.
            String reply = mArtwork != null
                    ? RequestUtil.uploadArtwork(mEndPoint, mArtwork, mArtworkUri, keyHash)
                    : RequestUtil.addCollection(mEndPoint, mCollectionName, keyHash);
            Response<?> response = mResponseType.parse(reply);
            deliver(response.getResponseResult(), response.getResource(), null, null);
        } catch (Exception e) {
            // Any failure here, whether network, IO or JSON, becomes code 9000 with the
            // exception's message. String.valueOf turns a null message into the text "null", so
            // the callback always gets some message.
            deliver(new ResponseResult(ERROR_REQUEST_FAILED, String.valueOf(e.getMessage())), null, null, null);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(final ResponseResult result, final Object resource, final List list,
            final String nextPageToken) {
        // Posting through a Handler on the main looper runs every callback on the UI thread,
        // whichever thread did the work. The arguments are final so the Runnable can capture them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Each constructor sets at most one of the two callbacks. If neither is set, the
                // result is dropped and nothing is called.
                if (mResourceListCallback != null) {
                    mResourceListCallback.onCompleted(result, list, nextPageToken);
                } else if (mResourceCallback != null) {
                    mResourceCallback.onCompleted(result, (Resource) resource);
                }
            }
        });
    }
}
