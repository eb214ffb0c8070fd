/*
 * Request that sends a code. Its JSON adds "code" and the "ext" flag to the base id and type.
 */
package com.b.a.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class CodeRequest extends BaseRequest {
    private boolean extended;
    private String code;


    /**
     * A null code is rejected right away, so toJson never writes a null code.
     */
    public CodeRequest(Context context, String code, boolean extended) {
        super(context, RequestType.CODE);
        if (code == null) {
            throw new NullPointerException("code==null");
        }
        this.code = code;
        this.extended = extended;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = super.toJson();
        object.put("code", code);
        object.put("ext", extended);
        return object;
    }
}
