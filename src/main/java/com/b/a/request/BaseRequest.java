/*
 * Common base for outgoing requests. It holds the request type, the application context and a
 * random UUID id made when the object is built. toJson writes the "id" and "type" fields, and
 * subclasses call super.toJson() first and then add their own fields. conditionsToJson evaluates
 * each Condition against the stored context and serialises the outcomes.
 */
package com.b.a.request;

import android.content.Context;

import com.sdk.core.common.Condition;
import com.b.a.a.ConditionEvaluator;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {

    private String id;

    private RequestType type;

    private Context context;

    public BaseRequest(Context context, RequestType type) {
        if (context == null) {
            throw new NullPointerException("context==null");
        }
        if (type == null) {
            throw new NullPointerException("type==null");
        }

        // The application context is stored in place of the caller's context.
        this.context = context.getApplicationContext();
        this.id = generateId();
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public RequestType getType() {
        return type;
    }

    protected Context getContext() {
        return context;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        // RequestType does not override toString, so this writes the constant name, such as
        // "CONDITIONAL_CODE".
        object.put("type", type.toString());
        return object;
    }

    private static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Produces one entry per condition, in list order: "n" is the name, "v" is the boolean from
     * ConditionEvaluator, and "t" is the type as a string. An empty list gives [].
     */
    protected JSONArray conditionsToJson(List<Condition> conditions) throws JSONException {
        JSONArray array = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject conditionObject = new JSONObject();
            boolean conditionResult = ConditionEvaluator.evaluate(condition, getContext());
            conditionObject.put("n", condition.name);
            conditionObject.put("v", conditionResult);
            conditionObject.put("t", condition.type.toString());
            array.put(conditionObject);
        }
        return array;
    }
}
