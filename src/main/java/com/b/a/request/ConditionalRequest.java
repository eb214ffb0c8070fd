/*
 * Request that sends only evaluated conditions. toJson adds a "conds" array to the base id and
 * type.
 */
package com.b.a.request;

import android.content.Context;

import com.sdk.core.common.Condition;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalRequest extends BaseRequest {
    private List<Condition> conditions;

    public ConditionalRequest(Context context, List<Condition> conditions) {
        super(context, RequestType.CONDITIONAL);
        this.conditions = conditions;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = super.toJson();
        // The conditions are evaluated through conditionsToJson each time this is serialised.
        object.put("conds", conditionsToJson(conditions));
        return object;
    }
}
