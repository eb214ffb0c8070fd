/*
 * Wraps a JSONObject as a request body that reports its content type as "application/json".
 * getBytes turns the object's JSON text into bytes through ByteEncoder, and getContent returns
 * that same object.
 */
package com.b.a.body;

import com.b.a.a.ByteEncoder;

import org.json.JSONObject;

public class JsonBody implements Body {
    private JSONObject data;

    /**
     * Starts with an empty object, so getBytes yields the bytes of "{}".
     */
    public JsonBody() {
        this(new JSONObject());
    }

    public JsonBody(JSONObject data) {
        if (data == null) {
            throw new NullPointerException("Null data");
        }
        this.data = data;
    }

    @Override
    public byte[] getBytes() {
        // The text is built again on each call, so later changes to the held object show up in the
        // bytes.
        return ByteEncoder.encode(data.toString());
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public Object getContent() {
        return getData();
    }

    public JSONObject getData() {
        return data;
    }
}
