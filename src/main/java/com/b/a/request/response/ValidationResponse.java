/*
 * Parses the reply to a validation request. It requires a "toks" array in which each entry has a
 * "tok". An entry that also carries an "offer" counts as valid, and its offer is parsed into
 * offers. An entry without one counts as invalid. The offers keep the order of the valid entries.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Offer;
import com.b.a.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationResponse extends BaseResponse {

    private List<Offer> offers = new ArrayList<>();
    private List<String> validTokens = new ArrayList<>();
    private List<String> invalidTokens = new ArrayList<>();

    public ValidationResponse(Context context, JSONObject object) throws JSONException {
        super(context, RequestType.VALIDATION, object);

        parseToken(object);
    }

    public List<Offer> getOffers() {
        return offers;
    }

    private void parseToken(JSONObject object) throws JSONException {
        // Unlike the other responses, a missing or null token array is an error here.
        if (!object.has("toks") || object.isNull("toks")) {
            throw new JSONException("No tokens provided for a validation query");
        }

        JSONArray tokensArray = object.getJSONArray("toks");

        for (int i = 0; i < tokensArray.length(); i++) {
            JSONObject tokenObject = tokensArray.getJSONObject(i);

            // Every entry must name its token, whether it is valid or not.
            if (!tokenObject.has("tok") || tokenObject.isNull("tok")) {
                throw new JSONException("Missing tok in validation response");
            }

            String token = tokenObject.getString("tok");

            // The presence of a non-null "offer" decides validity. For example,
            // {"tok":"a","offer":{...}} adds "a" to validTokens and one offer, while {"tok":"b"}
            // only adds "b" to invalidTokens.
            if (tokenObject.has("offer") && !tokenObject.isNull("offer")) {
                validTokens.add(token);
                JSONObject promotionObject = tokenObject.getJSONObject("offer");
                offers.add(parseOffer(promotionObject));
            } else {
                invalidTokens.add(token);
            }
        }
    }
}
