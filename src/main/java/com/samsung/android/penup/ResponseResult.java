/*
 * An unchangeable pair of a numeric code and a message, which every callback receives. isSuccess
 * compares only the code, so the message is free text.
 */
package com.samsung.android.penup;

/**
 * The code and message of one reply. The service answers SUCCESS when a call went through; the
 * SDK's own codes (3001, 3002, 8000) and the service's errors are anything else.
 */
public class ResponseResult {
    public static final int SUCCESS = 1000;

    private final int mCode;
    private final String mMessage;

    public ResponseResult(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mCode == SUCCESS;
    }
}
