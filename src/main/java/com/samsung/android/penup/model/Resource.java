/*
 * Base of every model type, giving each one an id that stays null until setId is called.
 */
package com.samsung.android.penup.model;

/** A thing the PEN.UP service holds, known by its id. */
public abstract class Resource {
    private String mId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
