/*
 * Feeds ResponseParser JSON bodies shaped like the service's replies and checks what it builds.
 * Success or failure comes from the code field, the resource comes from result, and a list reply's
 * next-page token comes from pagination.after.
 */
package com.samsung.android.penup.internal.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.CollectionResource;

import org.junit.Test;

public class ResponseParserTest {

    @Test
    public void artworkImageUrlJoinsFileUrlAndType() throws Exception {
        Response<ArtworkResource> r = ResponseParser.parseArtworkResponse("{\"code\":1000,\"message\":\"ok\","
                + "\"result\":{\"artworkId\":\"7\",\"title\":\"t\",\"description\":\"d\",\"userId\":\"u\","
                + "\"userName\":\"n\",\"origUserId\":\"u\",\"origArtworkId\":\"7\",\"favoriteCount\":0,"
                + "\"collectionId\":\"c1\",\"imageRatio\":1.5,\"fileUrl\":\"https://h/a/7\",\"fileType\":\"png\"}}");

        assertTrue(r.getResponseResult().isSuccess());
        assertEquals("7", r.getResource().getId());
        assertEquals("https://h/a/7.png", r.getResource().getImageUrl());
    }

    @Test
    public void refusalCarriesCodeAndNoResource() throws Exception {
        // A reply with another code and no result field still parses: the code is kept and the
        // resource is null, with no exception.
        Response<ArtworkResource> r = ResponseParser.parseArtworkResponse(
                "{\"code\":4001,\"message\":\"The access token is invalid.\"}");

        assertFalse(r.getResponseResult().isSuccess());
        assertEquals(4001, r.getResponseResult().getCode());
        assertNull(r.getResource());
    }

    @Test
    public void collectionPagesEndOnNullAfter() throws Exception {
        // The %s is the after value; String.format fills it in either as the JSON string "c1" or
        // as a bare null.
        String page = "{\"code\":1000,\"message\":\"ok\",\"result\":{\"collectionList\":[{\"collectionId\":\"c1\","
                + "\"collectionName\":\"Sky\",\"artworkCount\":2,\"followerCount\":0}],\"pagination\":{\"after\":%s}}}";

        ResponseList<CollectionResource> first = ResponseParser.parseCollectionListResponse(String.format(page, "\"c1\""));
        ResponseList<CollectionResource> last = ResponseParser.parseCollectionListResponse(String.format(page, "null"));

        assertEquals("Sky", first.getResources().get(0).getName());
        assertEquals("c1", first.getNextPageToken());
        // A JSON null gives a null token rather than the text "null", which is how a caller knows
        // it has the last page.
        assertNull(last.getNextPageToken());
    }
}
