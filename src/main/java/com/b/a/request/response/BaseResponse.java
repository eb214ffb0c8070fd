/*
 * Turns a server JSON reply into typed SDK objects for the response subclasses. The constructor
 * takes the query id from "id" and keeps the application context and the request type. Subclasses
 * then call the protected parse helpers from their own constructors. parseOffer sits at the
 * centre: it builds the OfferToken and the top-level features and resources, then merges in those
 * of each bundle, each tagged with that bundle's reference. Missing required keys show up as
 * JSONException from the org.json getters, while a null array passed in directly raises
 * NullPointerException.
 */
package com.b.a.request.response;

import android.content.Context;

import com.sdk.core.Feature;
import com.sdk.core.Infos;
import com.sdk.core.InfosType;
import com.sdk.core.Offer;
import com.sdk.core.Resource;
import com.sdk.core.common.Condition;
import com.b.a.request.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {

    private String queryId;
    private RequestType type;
    private Context context;

    /**
     * getString throws JSONException when "id" is missing, so a reply without an id never builds a
     * response.
     */
    public BaseResponse(Context context, RequestType type, JSONObject object) throws JSONException {
        this(context, type, object.getString("id"));
    }

    /**
     * Checks the context, then the query id, then the type, so with several nulls the message
     * names the first one in that order.
     */
    public BaseResponse(Context context, RequestType type, String queryId) {
        if (context == null) {
            throw new NullPointerException("context==null");
        }
        if (queryId == null) {
            throw new NullPointerException("queryID==null");
        }
        if (type == null) {
            throw new NullPointerException("queryType==null");
        }
        this.context = context.getApplicationContext();
        this.queryId = queryId;
        this.type = type;
    }

    public RequestType getType() {
        return type;
    }

    /**
     * Each entry needs a "t" type string and a "v" value string, or a JSONException is thrown. The
     * entry's "n" field is not read. ConditionType.fromString turns "t" into a type.
     */
    protected List<Condition> parseConditions(JSONArray conditionsArray) throws JSONException {
        if (conditionsArray == null) {
            throw new NullPointerException("Null json");
        }
        List<Condition> conditions = new ArrayList<>(conditionsArray.length());
        for (int i = 0; i < conditionsArray.length(); i++) {
            JSONObject conditionObject = conditionsArray.getJSONObject(i);
            Condition condition = new Condition(
                    Condition.ConditionType.fromString(conditionObject.getString("t")),
                    conditionObject.getString("v")
            );
            conditions.add(condition);
        }
        return conditions;
    }

    /**
     * Keeps the server's order. An empty array gives an empty list, and any malformed offer aborts
     * the whole parse.
     */
    protected List<Offer> parseOffers(JSONArray promotionArray) throws JSONException {
        if (promotionArray == null) {
            throw new NullPointerException("Null promotionArray");
        }
        List<Offer> promotions = promotionArray.length() > 0 ?
                new ArrayList<Offer>(promotionArray.length()) :
                new ArrayList<Offer>(0);

        for (int i = 0; i < promotionArray.length(); i++) {
            promotions.add(parseOffer(promotionArray.getJSONObject(i)));
        }
        return promotions;
    }

    /**
     * "feat" and "res" are required arrays, even when empty, while "bundles" is optional. The
     * lists returned by parseFeatures and parseResources are ArrayLists, so the bundle entries can
     * be appended to them, and they come after the top-level ones.
     */
    protected Offer parseOffer(JSONObject promotionObject) throws JSONException {
        OfferToken token = parseToken(promotionObject);
        List<Feature> features = parseFeatures(promotionObject.getJSONArray("feat"));
        List<Resource> resources = parseResources(promotionObject.getJSONArray("res"));

        List<String> bundleReferences = new ArrayList<>();
        // A missing or JSON-null "bundles" leaves bundleReferences empty.
        if (promotionObject.has("bundles") && !promotionObject.isNull("bundles")) {
            JSONArray bundlesArray = promotionObject.getJSONArray("bundles");
            for (int i = 0; i < bundlesArray.length(); i++) {
                JSONObject bundleObject = bundlesArray.getJSONObject(i);
                // Every bundle needs a reference, because it tags each of its features and
                // resources.
                if (!bundleObject.has("r") || bundleObject.isNull("r")) {
                    throw new JSONException("Missing r(reference) propertie for bundle");
                }
                bundleReferences.add(bundleObject.getString("r"));

                // For example, the bundle {"r":"b1","feat":[{"r":"f1"}]} adds
                // Feature("f1","b1",null,0) and no resources.
                List<Feature> bundleFeatures = parseBundleFeatures(bundleObject);
                if (bundleFeatures != null) {
                    features.addAll(bundleFeatures);
                }
                List<Resource> bundleResources = parseBundleResources(bundleObject);
                if (bundleResources != null) {
                    resources.addAll(bundleResources);
                }
            }
        }
        return new Offer(token, features, resources, bundleReferences);
    }

    /**
     * "id", "r" and "tok" are required. "data" is an optional array of name and value pairs, and a
     * missing or null "data" gives an empty map.
     */
    private OfferToken parseToken(JSONObject promotionObject) throws JSONException {
        String offerId = promotionObject.getString("id");
        String reference = promotionObject.getString("r");
        Map<String, String> data = new HashMap<>();
        if (promotionObject.has("data") && !promotionObject.isNull("data")) {
            data.putAll(parseData(promotionObject.getJSONArray("data")));
        }

        String offerToken = promotionObject.getString("tok");
        return new OfferToken(offerId, reference, offerToken, data);
    }

    /**
     * Returns null, not an empty list, when the bundle has no "res". The caller checks for null
     * before merging.
     */
    private List<Resource> parseBundleResources(JSONObject bundleObject) throws JSONException {
        JSONArray resourcesArray = bundleObject.has("res") && !bundleObject.isNull("res") ?
                bundleObject.getJSONArray("res") : null;
        return resourcesArray != null ? parseResourceArray(resourcesArray, bundleObject.getString("r")) : null;
    }

    /**
     * Returns null when the bundle has no "feat", matching parseBundleResources.
     */
    private List<Feature> parseBundleFeatures(JSONObject bundleObject) throws JSONException {
        JSONArray featuresArray = bundleObject.has("feat") && !bundleObject.isNull("feat") ? bundleObject.getJSONArray("feat") : null;
        return featuresArray != null ? parseFeatureArray(featuresArray, bundleObject.getString("r")) : null;
    }

    protected List<Resource> parseResources(JSONArray ressourcesArray) throws JSONException {
        return parseResourceArray(ressourcesArray, null);
    }

    /**
     * A null bundleReference marks top-level resources, and a non-null one marks a bundle's
     * resources.
     */
    private List<Resource> parseResourceArray(JSONArray ressourcesArray, String bundleReference) throws JSONException {
        if (ressourcesArray == null) {
            throw new NullPointerException("ressourcesArray==null");
        }
        List<Resource> resources = ressourcesArray.length() == 0 ? new ArrayList<Resource>(0) : new ArrayList<Resource>(ressourcesArray.length());

        for (int i = 0; i < ressourcesArray.length(); i++) {
            resources.add(parseResource(ressourcesArray.getJSONObject(i), bundleReference));
        }
        return resources;
    }

    protected List<Feature> parseFeatures(JSONArray featureArray) throws JSONException {
        return parseFeatureArray(featureArray, null);
    }

    /**
     * A null bundleReference marks top-level features, and a non-null one marks a bundle's
     * features.
     */
    private List<Feature> parseFeatureArray(JSONArray featureArray, String bundleReference) throws JSONException {
        if (featureArray == null) {
            throw new NullPointerException("Null featureArray");
        }
        List<Feature> features = featureArray.length() == 0 ? new ArrayList<Feature>(0) : new ArrayList<Feature>(featureArray.length());

        for (int i = 0; i < featureArray.length(); i++) {
            features.add(parseFeature(featureArray.getJSONObject(i), bundleReference));
        }
        return features;
    }

    /**
     * "r" is required. A missing "val" becomes null and a missing "ttl" becomes 0, so {"r":"f1"}
     * gives Feature("f1", bundleReference, null, 0).
     */
    private Feature parseFeature(JSONObject featureObject, String bundleReference) throws JSONException {
        String reference = featureObject.getString("r");
        String featureValue = featureObject.has("val") && !featureObject.isNull("val") ? featureObject.getString("val") : null;
        long timeToLive = featureObject.has("ttl") && !featureObject.isNull("ttl") ? featureObject.getLong("ttl") : 0;

        return new Feature(reference, bundleReference, featureValue, timeToLive);
    }

    /**
     * Unlike features, "val" is required here and is read as an int.
     */
    private Resource parseResource(JSONObject resourceObject, String bundleReference) throws JSONException {
        String reference = resourceObject.getString("r");

        int valueObject = resourceObject.getInt("val");
        return new Resource(reference, bundleReference, valueObject);
    }

    /**
     * Each entry needs "n" and "v". If a name repeats, the later entry overwrites the earlier one
     * in the map.
     */
    private static Map<String, String> parseData(JSONArray dataArray) throws JSONException {
        Map<String, String> data = new HashMap<>();
        if (dataArray.length() > 0) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);
                data.put(dataObject.getString("n"), dataObject.getString("v"));
            }
        }
        return data;
    }

    /**
     * Returns null when "infos" is missing or null. An unrecognised "type" throws, and "conds" is
     * optional, giving null conditions rather than an empty list when it is absent.
     */
    protected Infos parseInfos(JSONObject dataObject) throws JSONException {
        if (dataObject.has("infos") && !dataObject.isNull("infos")) {
            JSONObject infosObject = dataObject.getJSONObject("infos");
            InfosType infosType = InfosType.fromString(infosObject.getString("type"));
            if (infosType == null) {
                throw new JSONException("Unknown infos type : " + infosObject.getString("type"));
            }

            List<Condition> conditions = infosObject.has("conds") && !infosObject.isNull("conds") ?
                    parseConditions(infosObject.getJSONArray("conds")) :
                    null;

            return new Infos(infosType, conditions);
        } else {
            return null;
        }
    }
}
