/*
 * Parses the reply to a start request. It reads offers from the optional "offers" array and then
 * conditions from the optional "conds" array, and hasOffers and hasConditions report whether each
 * list is non-empty.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Offer;
import com.sdk.core.common.Condition;
import com.b.a.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StartResponse extends BaseResponse {
    private List<Condition> conditions;
    private List<Offer> offers;

    public StartResponse(Context context, JSONObject object) throws JSONException {
        super(context, RequestType.START, object);
        conditions = new ArrayList<>();
        offers = new ArrayList<>();

        // Offers are parsed before conditions, so a malformed offer throws before the conditions
        // are read.
        parseToken(object);
        parseBundleResources(object);
    }

    public boolean hasConditions() {
        return !conditions.isEmpty();
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public boolean hasOffers() {
        return !offers.isEmpty();
    }

    public List<Offer> getOffers() {
        return offers;
    }

    private void parseToken(JSONObject object) throws JSONException {
        if (object.has("offers") && !object.isNull("offers")) {
            offers.addAll(parseOffers(object.getJSONArray("offers")));
        }
    }

    /**
     * Despite its name, this reads conditions. A missing, null or empty "conds" leaves conditions
     * empty.
     */
    private void parseBundleResources(JSONObject object) throws JSONException {
        if (object.has("conds") && !object.isNull("conds")) {
            List<Condition> bundleConditions = parseConditions(object.getJSONArray("conds"));
            if (bundleConditions != null && bundleConditions.size() > 0) {
                conditions.addAll(bundleConditions);
            }
        }
    }
}
