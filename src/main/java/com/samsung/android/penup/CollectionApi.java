/*
 * Builds the two collection requests on one base URL, each with the client's access token as a
 * query parameter, and runs each on its own RequestThread. getMyCollections asks for one page of
 * at most limit collections, continuing after pageToken. addCollection sends only a name.
 */
package com.samsung.android.penup;

import android.net.Uri;

import com.samsung.android.penup.internal.request.RequestThread;
import com.samsung.android.penup.internal.response.ResponseType;
import com.samsung.android.penup.model.CollectionResource;

/** The signed-in user's collections: listed a page at a time, and new ones added. */
public class CollectionApi {
    static final String MY_COLLECTIONS_URL = "https://apis.penup.com/v1/me/collections";

    private CollectionApi() {
    }

    public static void getMyCollections(PenupClient client, int limit, String pageToken,
            ResourceListCallback<CollectionResource> callback) {
        // A null pageToken asks for the first page and adds no after parameter; limit 20 with
        // token abc gives ...&limit=20&after=abc.
        String endPoint = MY_COLLECTIONS_URL + "?access_token=" + Uri.encode(client.getAccessToken())
                + "&limit=" + limit + (pageToken == null ? "" : "&after=" + Uri.encode(pageToken));
        new RequestThread(client.getContext(), endPoint, ResponseType.COLLECTION_LIST, callback).start();
    }

    public static void addCollection(PenupClient client, String collectionName,
            ResourceCallback<CollectionResource> callback) {
        String endPoint = MY_COLLECTIONS_URL + "?access_token=" + Uri.encode(client.getAccessToken());
        new RequestThread(client.getContext(), endPoint, collectionName, callback).start();
    }
}
