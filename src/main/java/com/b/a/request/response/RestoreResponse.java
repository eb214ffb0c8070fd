/*
 * Parses the reply to a restore request into top-level features and resources. It reads the
 * optional "feat" and "res" arrays. Entries carry a null bundle reference, and any missing section
 * leaves its list empty.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Feature;
import com.sdk.core.Resource;
import com.b.a.request.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestoreResponse extends BaseResponse {

    private List<Feature> features = new ArrayList<>();
    private List<Resource> resources = new ArrayList<>();


    public RestoreResponse(Context context, JSONObject object) throws JSONException {
        // The lists are set up in their field initialisers, which run before this body, so
        // parseToken can append to them.
        super(context, RequestType.RESTORE, object);

        parseToken(object);
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public List<Resource> getResources() {
        return resources;
    }

    private void parseToken(JSONObject object) throws JSONException {
        // Either key may be missing or null. For example, {"id":"x"} alone gives two empty lists.
        if (object.has("feat") && !object.isNull("feat")) {
            features.addAll(parseFeatures(object.getJSONArray("feat")));
        }

        if (object.has("res") && !object.isNull("res")) {
            resources.addAll(parseResources(object.getJSONArray("res")));
        }
    }
}
