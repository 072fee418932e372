/*
 * Sends artworks for a signed-in PenupClient. launchPostDialog passes the image to PostDialog's
 * shared instance for this client. postArtwork builds the upload URL from the client's access
 * token and runs it on a new RequestThread, which answers through the callback.
 */
package com.samsung.android.penup;

import android.net.Uri;

import com.samsung.android.penup.internal.dialog.PostDialog;
import com.samsung.android.penup.internal.request.RequestThread;
import com.samsung.android.penup.model.ArtworkResource;

/** Posting artworks to the signed-in user's collections. */
public class ArtworkApi {
    static final String MY_ARTWORKS_URL = "https://apis.penup.com/v1/me/artworks";

    private ArtworkApi() {
    }

    /** Lets the user title, describe, tag and file the image at uri, then posts it. */
    public static void launchPostDialog(PenupClient client, Uri uri,
            ResourceCallback<ArtworkResource> callback) {
        PostDialog.getInstance(client).launchPostDialog(uri, callback);
    }

    public static void postArtwork(PenupClient client, ArtworkResource artwork, Uri uri,
            ResourceCallback<ArtworkResource> callback) {
        // The token is escaped with Uri.encode so characters such as + or / in it stay part of the
        // query value and do not break the URL.
        String endPoint = MY_ARTWORKS_URL + "?access_token=" + Uri.encode(client.getAccessToken());
        new RequestThread(client.getContext(), endPoint, artwork, uri, callback).start();
    }
}
