/*
 * Parses the reply to a code request. The constructor requires a non-null "code" and a known
 * "status", parses the optional infos, and then branches on the status. SUCCESS fills offer from
 * the "offer" object, and CONDITIONAL fills conditions from the "conds" array. Any other status
 * leaves offer null and conditions empty, which hasOffer and hasConditions report.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Infos;
import com.sdk.core.Offer;
import com.sdk.core.common.Condition;
import com.sdk.core.common.ResponseStatus;
import com.b.a.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CodeResponse extends BaseResponse {

    private ResponseStatus status;
    private Infos infos;
    private String code;
    private Offer offer;
    /**
     * Starts empty so that hasConditions and getConditions work for every status.
     */
    private List<Condition> conditions = new ArrayList<>(0);

    public CodeResponse(Context context, JSONObject object) throws JSONException {
        super(context, RequestType.CODE, object);

        // has and isNull are both checked, so a key that is present but holds JSON null is also
        // rejected.
        if (!object.has("code") || object.isNull("code")) {
            throw new JSONException("code is missing");
        }

        this.code = object.getString("code");
        this.status = ResponseStatus.fromString(object.getString("status"));
        // Infos are parsed before the status is checked, so a bad "infos" block throws before an
        // unknown status does.
        this.infos = parseInfos(object);

        // ResponseStatus.fromString gives null for a status it cannot map, and that is treated as
        // malformed JSON.
        if (status == null) {
            throw new JSONException("Unable to retrieve status value from json");
        }

        switch (status) {
            case SUCCESS:
                parseToken(object);
                break;
            case CONDITIONAL:
                // Here "conds" is required, because getJSONArray throws when it is missing.
                parseBundleResources(object);
                break;
        }
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public Infos getInfos() {
        return infos;
    }

    public Offer getOffer() {
        return offer;
    }

    public boolean hasOffer() {
        return offer != null;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public boolean hasConditions() {
        return !conditions.isEmpty();
    }

    private void parseToken(JSONObject dataObject) throws JSONException {
        this.offer = parseOffer(dataObject.getJSONObject("offer"));
    }

    private void parseBundleResources(JSONObject dataObject) throws JSONException {
        // Appends to the list set up at construction rather than replacing it.
        List<Condition> conditions = parseConditions(dataObject.getJSONArray("conds"));
        this.conditions.addAll(conditions);
    }
}
