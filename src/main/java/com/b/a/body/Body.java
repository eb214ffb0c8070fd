/*
 * Contract for a request payload: raw bytes, MIME type and content.
 */
package com.b.a.body;

public interface Body<T> {
    byte[] getBytes();

    String getContentType();

    T getContent();
}
