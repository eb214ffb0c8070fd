/*
 * Represents one named unit system as a mutable map from aspect to unit id plus a pressure level,
 * and serialises both to and from JSON. Mutators invalidate a DeferredAction whose runnable
 * dispatches onChange, so listeners such as UnitManager learn of edits through that action rather
 * than directly from the setter. apply forwards to the action, and dispose releases it; after
 * dispose, no mutator or apply may be called, because they all use the action.
 */
package rs.lib.unit;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.thread.DeferredAction;
import rs.lib.util.RsUtil;

/**
 * Class which represents system of units: a map between unit aspects and units.
 */
public class UnitSystem {

    private Runnable validate = new Runnable () {
        @Override
        public void run() {
            onChange.dispatch(null);
        }
    };

    public static final String PRESSURE_LEVEL_LOCATION = "location";
    public static final String PRESSURE_LEVEL_SEA = "sea";
    private DeferredAction myValidateAction;

    private HashMap<String, String> myMap;

    private String myId;
    private String myName;

    /** Event dispatched when unit map changed */
    public Signal onChange;

    /**
     * Sea level unless set otherwise; UnitManager sets the Russia system to location.
     */
    private String myPressureLevel = PRESSURE_LEVEL_SEA;

    /**
     * @param id Unit system ID.
     * @param name Unit system name.
     * @param map Map between unit aspects and units.
     */
    public UnitSystem (String id, String name, HashMap<String, String> map) {
        myId = id;
        myName = name;
        myMap = map;

        myValidateAction = new DeferredAction(validate, "UnitSystem.validate()");

        onChange = new Signal();
    }

    /**
     * Leaves myValidateAction null, so this must be the last call on the object.
     */
    public void dispose () {
        myValidateAction.dispose();
        myValidateAction = null;
    }

    /**
     * Change units for an aspect
     * @param aspect Aspect
     * @param unit Unit
     */
       public void setUnit(String aspect, String unit) {
           myMap.put(aspect, unit);
           myValidateAction.invalidate();
       }

    /**
     * Returns unit of given aspect
     * @param aspect Aspect
     * @return unit Unit
     */
    public String getUnit(String aspect) {
        String result;
        // A missing aspect logs an error and returns null, which callers pass on as a unit id.
        result = myMap.get(aspect);
        if (result == null) {
            D.severe("UnitSystem.getUnit(), aspect not found, id=" + aspect);
        }
        return result;
    }

    /**
     * Read UnitSystem from JSON object.
     * @param json Json with an "aspect" array of {id, unit} objects and a "pressureLevel" object
     */
        public boolean read(JSONObject json) throws JSONException {
            boolean result;

            if (json != null) {
                result = true;
                // Replaces the whole map, so aspects absent from the JSON are dropped rather than
                // kept from before.
                myMap = new HashMap<String, String>();
                JSONArray aspects = JsonUtil.toArray(json.get("aspect"));
                for (int n = 0; n < aspects.length(); n++) {
                    JSONObject aspectJson = aspects.getJSONObject(n);
                    String aspectId = JsonUtil.getAttribute(aspectJson, "id");
                    String unit = JsonUtil.getAttribute(aspectJson, "unit");
                    myMap.put(aspectId, unit);
                    // Invalidation happens once per aspect entry, so an empty "aspect" array
                    // invalidates nothing, and the pressure level read below never invalidates.
                    myValidateAction.invalidate();
                }
                JSONObject pressureLevelJson = JsonUtil.getJson(json, "pressureLevel");
                myPressureLevel = JsonUtil.getAttribute(pressureLevelJson, "value");
                // A missing value falls back to sea, or to location for the "russia" id, matching
                // the defaults that UnitManager gives.
                if (myPressureLevel == null) {
                    myPressureLevel = PRESSURE_LEVEL_SEA;
                    if ("russia".equals(myId)) {
                        myPressureLevel = PRESSURE_LEVEL_LOCATION;
                    }
                }
            }
            else {
                result = false;
            }

            return result;
        }

        public void write(JSONObject json) throws JSONException{
            if (json != null) {
                JSONArray aspectArray = new JSONArray();
                json.put("aspect", aspectArray);
                // Entries are written in HashMap iteration order, which read does not rely on.
                for (String key : myMap.keySet()) {
                    String unit = myMap.get(key);
                    JSONObject aspectJson = new JSONObject();
                    JsonUtil.setAttribute(aspectJson, "id", key);
                    JsonUtil.setAttribute(aspectJson, "unit", unit);
                    aspectArray.put(aspectJson);
                }
                JSONObject pressureJson = new JSONObject();
                JsonUtil.setAttribute(pressureJson, "value", myPressureLevel);
                json.put("pressureLevel", pressureJson);
            }
        }


    public void apply () {
        myValidateAction.apply();
    }

    public String getId () {
        return myId;
    }
    public String getName () {
        return ("USA".equals(myName) && "en".equals(RsLocale.getLocaleLang(RsLocale.getSystemLocale())))
                ? "Imperial (USA)" : myName;
    }

    /**
     * Keeps the caller's map itself, so later edits through that reference bypass invalidate;
     * cloneMap gives a separate copy to edit.
     */
    public void setMap (HashMap<String, String> map) {
        myMap = map;
        myValidateAction.invalidate();
    }

    public HashMap<String, String> cloneMap () {
        HashMap result = new HashMap<String, String>();
        for (String key : myMap.keySet()) {
            result.put(key, myMap.get(key));
        }
        return result;
    }

    /**
     * True only for a CIS language with Celsius temperature; formatAspect uses it to prefix
     * positive temperatures with "+".
     */
    public boolean showPlusSign () {
        return RsLocale.isCisLanguage() && "c".equals(getUnit("temperature"));
    }

    /**
     * Only a different value invalidates, so setting the same level again dispatches nothing.
     */
    public void setPressureLevel (String v) {
        if (!RsUtil.equal(myPressureLevel, v)) {
            myValidateAction.invalidate();
            myPressureLevel = v;
        }
    }
    public String getPressureLevel () {
        return myPressureLevel;
    }

    @Override
    public String toString () {
        String result = "";
        for (String key: myMap.keySet()) {
            result += key + "=" + myMap.get(key) + "\n";
        }
        result += "pressureLevel=" + myPressureLevel + "\n";
        result += "showPlusSign=" + showPlusSign();
        return result;
    }

}
