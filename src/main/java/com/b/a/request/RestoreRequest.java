/*
 * Restore request whose JSON holds only the inherited id and type.
 */
package com.b.a.request;

import android.content.Context;

public final class RestoreRequest extends BaseRequest {

    public RestoreRequest(Context context) {
        super(context, RequestType.RESTORE);
    }
}
