/*
 * Turns the JSON text of a server reply into typed Response or ResponseList objects. Every parse
 * method builds a JSONObject and copies the required top-level code and message through
 * setCodeMessage. Only when a result object is present does it map that object with one of the
 * create helpers. The list variants instead walk the named array under result and then read the
 * next-page token from its pagination object. Missing required keys or wrongly typed values
 * surface as JSONException from org.json rather than as defaults. setCodeMessage also writes the
 * latest code and message into the static fields sCode and sMessage, which every parse call
 * overwrites.
 */
package com.samsung.android.penup.internal.response;

import com.samsung.android.penup.model.ArtistResource;
import com.samsung.android.penup.model.ArtworkResource;
import com.samsung.android.penup.model.CollectionResource;
import com.samsung.android.penup.model.Resource;
import com.samsung.android.penup.model.TagResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class parse the response data. And it creates a Response object.
 */
public class ResponseParser {

    /*
	 * Response parse keys
	 */
    private static final String RESPONSE_CODE = "code";
    /**
     * These are the exact JSON field names read from replies; renaming one changes which field is
     * parsed, and a required key that is absent makes the matching get call throw JSONException.
     */
    private static final String RESPONSE_MESSAGE = "message";
    private static final String RESPONSE_RESULT = "result";
    private static final String RESPONSE_USER_ID = "userId";
    private static final String RESPONSE_ARTIST_LIST = "artistList";
    private static final String RESPONSE_COLLECTION_LIST = "collectionList";
    private static final String RESPONSE_TAG_LIST = "tagList";
    private static final String RESPONSE_ARTWORK_LIST = "artworkList";
    private static final String RESPONSE_USER_NAME = "userName";
    private static final String RESPONSE_DESCRIPTION = "description";
    private static final String RESPONSE_USER_IMAGE_URL = "userImageUrl";
    private static final String RESPONSE_POST_COUNT = "postCount";
    private static final String RESPONSE_REPOST_COUNT = "repostCount";
    private static final String RESPONSE_REPOSTED_COUNT = "repostedCount";
    private static final String RESPONSE_FAVORITED_COUNT = "favoritedCount";
    private static final String RESPONSE_FOLLOWER_COUNT = "followerCount";
    private static final String RESPONSE_FOLLOWING_COUNT = "followingCount";
    private static final String RESPONSE_ARTWORK_ID = "artworkId";
    private static final String RESPONSE_TITLE = "title";
    private static final String RESPONSE_ORIGINAL_USER_ID = "origUserId";
    private static final String RESPONSE_ORIGINAL_ARTWORK_ID = "origArtworkId";
    private static final String RESPONSE_FAVORITE_COUNT = "favoriteCount";
    private static final String RESPONSE_COLLECTION_ID = "collectionId";
    private static final String RESPONSE_COLLECTION_NAME = "collectionName";
    private static final String RESPONSE_TAG_ID = "tagId";
    private static final String RESPONSE_TAG_NAME = "tagName";
    private static final String RESPONSE_ARTWORK_COUNT = "artworkCount";
    /**
     * Read only by setNextPageToken, from the object under result in list replies.
     */
    private static final String RESPONSE_PAGINATION = "pagination";
    private static final String RESPONSE_AFTER = "after";
    private static final String RESPONSE_FILE_URL = "fileUrl";
    private static final String RESPONSE_FILE_TYPE = "fileType";
    private static final String RESPONSE_IMAGE_RATIO = "imageRatio";

    /*
     * Thumbnail infos
     */
    private static final String POSTFIX_MEDIUM = "_medium";
    /**
     * Appended to the bare fileUrl, without the file type, to form the medium and large thumbnail
     * URLs in createArtwork.
     */
    private static final String POSTFIX_LARGE = "_large";

    /**
     * Constructor
     */
    private ResponseParser() {
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return Response object may contain code, message values
     * @throws org.json.JSONException
     */
    static Response<ArtistResource> parseArtistResponse(String data) throws JSONException {
        // The whole reply must be a JSON object; text that is not one makes this constructor throw
        // before any Response is created.
        JSONObject jsonObject = new JSONObject(data);
        Response<ArtistResource> response = new Response<ArtistResource>();
        // code and message are required and read first, so a reply lacking either one fails even
        // if result is present.
        setCodeMessage(jsonObject, response);

        // A reply without result, such as an error reply, still returns a Response carrying code
        // and message but with no resource set.
        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject resultObject = jsonObject.getJSONObject(RESPONSE_RESULT);

            // createArtist requires every artist field, so one missing key makes the whole parse
            // throw instead of returning a partial artist.
            ArtistResource artist = createArtist(resultObject);

            response.setResource(artist);

        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return Response object may contain code, message, result values
     * @throws org.json.JSONException
     */
    static Response<ArtworkResource> parseArtworkResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        Response<ArtworkResource> response = new Response<ArtworkResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject resultObject = jsonObject.getJSONObject(RESPONSE_RESULT);

            // Same flow as the artist parse; createArtwork also derives the full image URL and
            // both thumbnail URLs from fileUrl.
            ArtworkResource artwork = createArtwork(resultObject);

            response.setResource(artwork);
        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return Response object may contain code, message, result values in it
     * @throws org.json.JSONException
     */
    static Response<CollectionResource> parseCollectionResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        Response<CollectionResource> response = new Response<CollectionResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject resultObject = jsonObject.getJSONObject(RESPONSE_RESULT);

            // Needs artworkCount and followerCount as well as id and name; createNewCollection is
            // the lighter mapping.
            CollectionResource collection = createCollection(resultObject);

            response.setResource(collection);
        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return Response object may contain code, message, result values in it
     * @throws org.json.JSONException
     */
    static Response<CollectionResource> parseNewCollectionResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        Response<CollectionResource> response = new Response<CollectionResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject resultObject = jsonObject.getJSONObject(RESPONSE_RESULT);

            // Only id and name are read here, so a result without artworkCount or followerCount
            // still parses, and those counts are not set on the resource.
            CollectionResource collection = createNewCollection(resultObject);

            response.setResource(collection);
        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return Response object may contain code, message, result values in it
     * @throws org.json.JSONException
     */
    static Response<TagResource> parseTagResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        Response<TagResource> response = new Response<TagResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject resultObject = jsonObject.getJSONObject(RESPONSE_RESULT);

            // createTag requires id, name and artworkCount.
            TagResource tag = createTag(resultObject);

            response.setResource(tag);
        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return ResponseList object may contain code, message and ResourceList
     * @throws org.json.JSONException
     */
    static ResponseList<ArtistResource> parseArtistListResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        ResponseList<ArtistResource> response = new ResponseList<ArtistResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject subObject = jsonObject.getJSONObject(RESPONSE_RESULT);
            // Once result exists, artistList is required: an absent key throws rather than giving
            // an empty list, while an empty array adds nothing and still goes on to read
            // pagination.
            JSONArray artistListArray = subObject.getJSONArray(RESPONSE_ARTIST_LIST);

            final int length = artistListArray.length();
            // Resources are added in array order, one createArtist call per element.
            for (int i = 0; i < length; i++) {
                ArtistResource artist = createArtist(artistListArray
                        .getJSONObject(i));

                response.addResource(artist);
            }

            // Pagination is read after the items and is also required; if it is missing, the
            // method throws and the items parsed so far are never returned.
            setNextPageToken(subObject, response);
        }
        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return ResponseList object may contain code, message and ResourceList
     * @throws org.json.JSONException
     */
    static ResponseList<ArtworkResource> parseArtworkListResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        ResponseList<ArtworkResource> response = new ResponseList<ArtworkResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject subObject = jsonObject.getJSONObject(RESPONSE_RESULT);
            // Each element goes through createArtwork, so list items get the same derived URLs as
            // a single artwork.
            JSONArray artistArray = subObject.getJSONArray(RESPONSE_ARTWORK_LIST);

            final int length = artistArray.length();
            for (int i = 0; i < length; i++) {
                ArtworkResource artwork = createArtwork(artistArray.getJSONObject(i));
                response.addResource(artwork);
            }

            setNextPageToken(subObject, response);
        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return ResponseList object may contain code, message and ResourceList
     * @throws org.json.JSONException
     */
    static ResponseList<CollectionResource> parseCollectionListResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        ResponseList<CollectionResource> response = new ResponseList<CollectionResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject subObject = jsonObject.getJSONObject(RESPONSE_RESULT);
            // Each element needs the full collection fields, including both counts.
            JSONArray collArray = subObject.getJSONArray(RESPONSE_COLLECTION_LIST);

            final int length = collArray.length();
            for (int i = 0; i < length; i++) {
                CollectionResource coll = createCollection(collArray.getJSONObject(i));
                response.addResource(coll);
            }

            setNextPageToken(subObject, response);
        }

        return response;
    }

    /**
     * Parse the response data.
     *
     * @param data
     *            Response data.
     * @return ResponseList object may contain code, message and ResourceList
     * @throws org.json.JSONException
     */
    static ResponseList<TagResource> parseTagListResponse(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        ResponseList<TagResource> response = new ResponseList<TagResource>();
        setCodeMessage(jsonObject, response);

        if (jsonObject.has(RESPONSE_RESULT)) {
            JSONObject subObject = jsonObject.getJSONObject(RESPONSE_RESULT);
            // Each tag element needs id, name and artworkCount.
            JSONArray tagArray = subObject.getJSONArray(RESPONSE_TAG_LIST);

            final int length = tagArray.length();
            for (int i = 0; i < length; i++) {
                TagResource tag = createTag(tagArray.getJSONObject(i));
                response.addResource(tag);
            }

            setNextPageToken(subObject, response);
        }

        return response;
    }

    /**
     * Copies ten required fields one to one: ids, name, description and image URL through
     * getString, and the counts through getInt, so a count that is not numeric throws
     * JSONException.
     */
    private static ArtistResource createArtist(JSONObject artistObject) throws JSONException {
        ArtistResource artist = new ArtistResource();

        artist.setId(artistObject.getString(RESPONSE_USER_ID));
        artist.setName(artistObject.getString(RESPONSE_USER_NAME));
        artist.setDescription(artistObject.getString(RESPONSE_DESCRIPTION));
        artist.setImageUrl(artistObject.getString(RESPONSE_USER_IMAGE_URL));
        artist.setPostCount(artistObject.getInt(RESPONSE_POST_COUNT));
        artist.setRepostCount(artistObject.getInt(RESPONSE_REPOST_COUNT));
        artist.setRepostedCount(artistObject.getInt(RESPONSE_REPOSTED_COUNT));
        artist.setFavoritedCount(artistObject.getInt(RESPONSE_FAVORITED_COUNT));
        artist.setFollowerCount(artistObject.getInt(RESPONSE_FOLLOWER_COUNT));
        artist.setFollowingCount(artistObject.getInt(RESPONSE_FOLLOWING_COUNT));

        return artist;
    }

    /**
     * Reads the artwork's ids, texts and favorite count directly, then builds three URLs from
     * fileUrl and fileType instead of reading them from the reply.
     */
    private static ArtworkResource createArtwork(JSONObject artworkObject) throws JSONException {
        ArtworkResource artwork = new ArtworkResource();

        artwork.setId(artworkObject.getString(RESPONSE_ARTWORK_ID));
        artwork.setLongTitle(artworkObject.getString(RESPONSE_TITLE));
        artwork.setLongDescription(artworkObject.getString(RESPONSE_DESCRIPTION));
        artwork.setArtistId(artworkObject.getString(RESPONSE_USER_ID));
        artwork.setArtistName(artworkObject.getString(RESPONSE_USER_NAME));
        artwork.setOriginalArtistId(artworkObject.getString(RESPONSE_ORIGINAL_USER_ID));
        artwork.setOriginalArtworkId(artworkObject.getString(RESPONSE_ORIGINAL_ARTWORK_ID));
        artwork.setFavoriteCount(artworkObject.getInt(RESPONSE_FAVORITE_COUNT));
        artwork.setCollectionId(artworkObject.getString(RESPONSE_COLLECTION_ID));

        // imageRatio is read as a double, so both whole and fractional values parse.
        artwork.setImageRatio(artworkObject.getDouble(RESPONSE_IMAGE_RATIO));

        // The full image URL is fileUrl, a dot, then fileType: fileUrl "a/b" with fileType "png"
        // gives "a/b.png".
        String imageUrl = artworkObject.getString(RESPONSE_FILE_URL) + "."
                + artworkObject.getString(RESPONSE_FILE_TYPE);

        artwork.setImageUrl(imageUrl);
        // Thumbnails use fileUrl without the extension: "a/b" gives "a/b_medium" and "a/b_large".
        String urlThumbnail = artworkObject.getString(RESPONSE_FILE_URL);
        artwork.setThumbnailImageUrl(urlThumbnail + POSTFIX_MEDIUM);
        artwork.setLargeThumbnailImageUrl(urlThumbnail + POSTFIX_LARGE);

        return artwork;
    }

    /**
     * Maps a full collection entry; all four keys are required.
     */
    private static CollectionResource createCollection(JSONObject collectionObject) throws JSONException {
        CollectionResource collection = new CollectionResource();

        collection.setId(collectionObject.getString(RESPONSE_COLLECTION_ID));
        collection.setName(collectionObject.getString(RESPONSE_COLLECTION_NAME));
        collection.setArtworkCount(collectionObject.getInt(RESPONSE_ARTWORK_COUNT));
        collection.setFollowerCount(collectionObject.getInt(RESPONSE_FOLLOWER_COUNT));

        return collection;
    }

    /**
     * Maps a collection from id and name only, so replies that omit the counts still parse.
     */
    private static CollectionResource createNewCollection(JSONObject collectionObject) throws JSONException {
        CollectionResource collection = new CollectionResource();

        collection.setId(collectionObject.getString(RESPONSE_COLLECTION_ID));
        collection.setName(collectionObject.getString(RESPONSE_COLLECTION_NAME));

        return collection;
    }

    /**
     * All three keys are required; the artwork count is read as an int.
     */
    private static TagResource createTag(JSONObject tagObject) throws JSONException {
        TagResource tag = new TagResource();

        tag.setId(tagObject.getString(RESPONSE_TAG_ID));
        tag.setName(tagObject.getString(RESPONSE_TAG_NAME));
        tag.setArtworkCount(tagObject.getInt(RESPONSE_ARTWORK_COUNT));

        return tag;
    }

    /**
     * data is the result object, not the whole reply; the token is set only when after holds a
     * real value, so on the last page it stays unset.
     */
    private static void setNextPageToken(JSONObject data, ResponseList<? extends Resource> reponse)
            throws JSONException {
        JSONObject paginationObject = data.getJSONObject(RESPONSE_PAGINATION);

        String afterValue = new String(paginationObject.getString(RESPONSE_AFTER));

        // A JSON null is read back as the text "null": no further page
        if (!afterValue.equals("null")) {
            reponse.setNextPageToken(afterValue);
        }
    }

    /**
     * Shared by all parse calls: each setCodeMessage call overwrites these with the code and
     * message of the reply parsed last.
     */
    static int sCode;
    static String sMessage;

    /**
     * Reads code as an int and message as a string and passes both to setResponseResult; the
     * ResponseList overload below does the same for list replies.
     */
    private static <E extends Resource> void setCodeMessage(JSONObject data, Response<E> reponse) throws JSONException {
        sCode = data.getInt(RESPONSE_CODE);
        sMessage = data.getString(RESPONSE_MESSAGE);

        reponse.setResponseResult(sCode, sMessage);
    }

    private static <E extends Resource> void setCodeMessage(JSONObject data, ResponseList<E> reponse) throws JSONException {
        sCode = data.getInt(RESPONSE_CODE);
        sMessage = data.getString(RESPONSE_MESSAGE);

        reponse.setResponseResult(sCode, sMessage);
    }
}
