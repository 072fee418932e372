/*
 * Each constant carries the lowercase string that Builder.addScope stores in the client's scope
 * list.
 */
package com.samsung.android.penup;

/** The rights a client asks for when it signs in; the value is sent in the authorize URL. */
public enum Scope {
    READ_MY_RESOURCES("read_my_resources"),
    READ_RESOURCES("read_resources"),
    POST_RESOURCES("post_resources");

    private final String mValue;

    Scope(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
