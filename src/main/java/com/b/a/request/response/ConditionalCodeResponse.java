/*
 * Parses the reply to a conditional code request. It requires a non-null "code" and a known
 * "status" and parses the optional infos. Only SUCCESS leads to an offer being parsed from the
 * "offer" object, so for every other status hasOffer is false and getOffer returns null.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Infos;
import com.sdk.core.Offer;
import com.sdk.core.common.ResponseStatus;
import com.b.a.request.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionalCodeResponse extends BaseResponse {

    private ResponseStatus status;
    private Infos infos;
    private String code;
    private Offer offer;

    public ConditionalCodeResponse(Context context, JSONObject object) throws JSONException {
        super(context, RequestType.CONDITIONAL_CODE, object);

        if (!object.has("code") || object.isNull("code")) {
            throw new JSONException("code is missing");
        }

        this.code = object.getString("code");
        this.status = ResponseStatus.fromString(object.getString("status"));
        // Infos are parsed before the status check, so a malformed "infos" throws first.
        this.infos = parseInfos(object);

        if (status == null) {
            throw new JSONException("Unable to retrieve status value from json");
        }

        // Statuses other than SUCCESS fall through with no action and leave offer null.
        switch (status) {
            case SUCCESS:
                parseToken(object);
                break;
        }
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public Infos getInfos() {
        return infos;
    }

    public boolean hasOffer() {
        return offer != null;
    }

    public Offer getOffer() {
        return offer;
    }

    private void parseToken(JSONObject dataObject) throws JSONException {
        // For SUCCESS the "offer" object is required, because getJSONObject throws when it is
        // missing.
        offer = parseOffer(dataObject.getJSONObject("offer"));
    }
}
