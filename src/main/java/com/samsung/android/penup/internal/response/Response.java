/*
 * ResponseParser fills this through the package-private setters, and RequestThread then reads it.
 * Each setResponseResult builds a new ResponseResult, and both getters return null until their
 * value is set.
 */
package com.samsung.android.penup.internal.response;

import com.samsung.android.penup.ResponseResult;
import com.samsung.android.penup.model.Resource;

/** A parsed reply that carries one resource (none when the service refused the call). */
public class Response<E extends Resource> {
    private ResponseResult mResponseResult;
    private E mResource;

    void setResponseResult(int code, String message) {
        mResponseResult = new ResponseResult(code, message);
    }

    void setResource(E resource) {
        mResource = resource;
    }

    public ResponseResult getResponseResult() {
        return mResponseResult;
    }

    public E getResource() {
        return mResource;
    }
}
