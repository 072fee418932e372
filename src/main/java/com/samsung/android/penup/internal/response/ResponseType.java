/*
 * Routes reply text to the right ResponseParser method. RequestThread fixes the type in its
 * constructor and calls parse or parseList.
 */
package com.samsung.android.penup.internal.response;

import org.json.JSONException;

/** What a reply holds, so it goes to the right ResponseParser method. */
public enum ResponseType {
    ARTWORK,
    COLLECTION_LIST,
    NEW_COLLECTION;

    /** The reply of a call that answers one resource. */
    public Response<?> parse(String data) throws JSONException {
        // Every type except ARTWORK goes to the new-collection parser here. parseList ignores the
        // type and always parses a collection list.
        return this == ARTWORK ? ResponseParser.parseArtworkResponse(data)
                : ResponseParser.parseNewCollectionResponse(data);
    }

    /** The reply of a call that answers a page of resources. */
    public ResponseList<?> parseList(String data) throws JSONException {
        return ResponseParser.parseCollectionListResponse(data);
    }
}
