/*
 * RequestThread calls this on the main thread; passing nextPageToken back to getMyCollections
 * fetches the following page.
 */
package com.samsung.android.penup;

import com.samsung.android.penup.model.Resource;

import java.util.List;

/** Gets one page of a list call; nextPageToken is null on the last page. */
public interface ResourceListCallback<E extends Resource> {
    void onCompleted(ResponseResult response, List<E> resources, String nextPageToken);
}
