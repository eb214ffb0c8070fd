/*
 * Start request whose JSON holds only the inherited id and type.
 */
package com.b.a.request;

import android.content.Context;

public final class StartRequest extends BaseRequest {
    public StartRequest(Context context) {
        super(context, RequestType.START);
    }
}
