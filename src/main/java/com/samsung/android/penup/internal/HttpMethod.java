/*
 * Only these two verbs can be chosen; there is no other request method.
 */
package com.samsung.android.penup.internal;

/** The request methods RequestUtil opens its connections with. */
public enum HttpMethod {
    GET,
    POST
}
