/*
 * Request that asks the server to validate previously received offer tokens. It copies the given
 * tokens into its own list and serialises them under "valid" as entries of offer id and token.
 */
package com.b.a.request;

import android.content.Context;

import com.b.a.request.response.OfferToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationRequest extends BaseRequest {

    private List<OfferToken> offerTokens = new ArrayList<>();

    /**
     * A null or empty list is rejected with NullPointerException. The entries are copied into
     * offerTokens, so later changes to the caller's list do not affect this request.
     */
    public ValidationRequest(Context context, List<OfferToken> tokens) {
        super(context, RequestType.VALIDATION);
        if (tokens == null || tokens.isEmpty()) {
            throw new NullPointerException("promotions==null or is empty");
        }
        offerTokens.addAll(tokens);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = super.toJson();
        JSONArray offersJsonArray = new JSONArray();
        // One entry per token, in list order. For example, an OfferToken with id "o1" and token
        // "t1" gives {"offId":"o1","tok":"t1"}.
        for (OfferToken offerToken : offerTokens) {
            JSONObject offerJsonObject = new JSONObject();
            offerJsonObject.put("offId", offerToken.getId());
            offerJsonObject.put("tok", offerToken.getToken());

            offersJsonArray.put(offerJsonObject);
        }
        object.put("valid", offersJsonArray);
        return object;
    }
}
