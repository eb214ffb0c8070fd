/*
 * Parses the reply to a conditional request into a list of offers taken from the optional "offers"
 * array. When the array is missing or null, getOffers returns an empty list.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Offer;
import com.b.a.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalResponse extends BaseResponse {

    private List<Offer> offers;

    public ConditionalResponse(Context context, JSONObject object) throws JSONException {
        super(context, RequestType.CONDITIONAL, object);
        offers = new ArrayList<>();

        parseToken(object);
    }

    public List<Offer> getOffers() {
        return offers;
    }

    private void parseToken(JSONObject object) throws JSONException {
        // Absent offers are allowed, but any offer in the array that fails to parse aborts the
        // constructor.
        if (object.has("offers") && !object.isNull("offers")) {
            offers.addAll(parseOffers(object.getJSONArray("offers")));
        }
    }
}
