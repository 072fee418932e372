/*
 * RequestThread calls this once per request, always on the main thread.
 */
package com.samsung.android.penup;

import com.samsung.android.penup.model.Resource;

/** Gets the reply of a call that returns one resource; the resource is null when it failed. */
public interface ResourceCallback<E extends Resource> {
    void onCompleted(ResponseResult response, E resource);
}
