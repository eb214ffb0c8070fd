/*
 * Request that sends a code along with the evaluated conditions. Its JSON carries "code", "ext"
 * and a "conds" array built by conditionsToJson, which evaluates each condition when toJson is
 * called, not when the request is built.
 */
package com.b.a.request;

import android.content.Context;

import com.sdk.core.common.Condition;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalCodeRequest extends BaseRequest {
    private List<Condition> conditions;
    private String code;
    private boolean extended;

    /**
     * Null conditions or a null code throw NullPointerException. The super constructor has already
     * checked the context and type.
     */
    public ConditionalCodeRequest(Context context, List<Condition> conditions, String code, boolean extended) {
        super(context, RequestType.CONDITIONAL_CODE);
        if (conditions == null) {
            throw new NullPointerException("conditions==null");
        }
        if (code == null) {
            throw new NullPointerException("code==null");
        }

        this.conditions = conditions;
        this.code = code;
        this.extended = extended;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = super.toJson();
        object.put("code", code);
        object.put("ext", extended);
        // The conditions are evaluated here, so calling toJson twice can give different "v"
        // values.
        object.put("conds", conditionsToJson(conditions));
        return object;
    }
}
