/*
 * Holds the built-in unit systems, tracks which one is selected, and turns values stored in CWF
 * units into display strings for the selected system. The constructor builds every system, selects
 * the US one and subscribes to its onChange; selectUnitSystem moves that subscription to the newly
 * selected system, so onChange fires both on a switch and on an edit of the current system.
 * formatAspect reads the CWF unit and the target unit for an aspect and converts through
 * UnitConverter. It then takes the decimal count from AspectViewMap and builds the sign, digits
 * and unit postfix.
 */
package rs.lib.unit;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.MathUtil;
import rs.lib.util.RsUtil;

/**
 * It's responsible for holding and changing UnitSystems
 * and formatting/calculating the unit values.
 */
public class UnitManager {

    /**
     * Ids of the systems built in createMyUnitSystems; SYSTEM_CWF is the system whose units
     * formatAspect treats as the stored source units.
     */
    public static final String SYSTEM_CWF = "cwf";
    public static final String SYSTEM_US = "us";
    public static final String SYSTEM_METRIC = "metric";
    public static final String SYSTEM_UK = "uk";
    public static final String SYSTEM_FINLAND = "finland";
    public static final String SYSTEM_RUSSIA = "russia";
    public static final String SYSTEM_CUSTOM = "custom";

    private static UnitManager ourInstance;

    private AspectViewMap myAspectViewMap;
    /** Currently selected unit system */
    private UnitSystem myUnitSystem;

    /**
     * Id-to-system lookup filled from myUnitSystems, so both hold the same instances.
     */
    private HashMap<String, UnitSystem> myUnitSystemsMap;

    private ArrayList<UnitSystem> myUnitSystems;

    /**
     * Kept in step with myUnitSystem by selectUnitSystem; getUnitSystem() looks the system up by
     * this id.
     */
    private String myUnitSystemId;

    /** Forwards changes of the selected unit system to onChange */
    private EventListener onUnitSystemChange = new EventListener () {
        @Override
        public void onEvent (Event event) {
            onChange.dispatch(null);
        }
    } ;

    /**
     * Dispatched with null when another system is selected or the selected system reports a
     * change.
     */
    public Signal onChange;

    /**
     * createMyUnitSystems must run before the map lookup, and onChange must exist before the
     * listener is added, because that listener dispatches on it.
     */
    public UnitManager () {
        myUnitSystemId = SYSTEM_US;

        createMyUnitSystems();

        myAspectViewMap = new AspectViewMap();

        myUnitSystem = myUnitSystemsMap.get(myUnitSystemId);

        onChange = new Signal();
        myUnitSystem.onChange.add(onUnitSystemChange);
    }

    /**
     * Converts a value given in CWF units to the unit of the aspect and formats it.
     */
    public String formatAspect (String aspect, float valueCwf) {
        return formatAspect(aspect, valueCwf, true, null);
    }
    public String formatAspect (String aspect, float valueCwf, boolean addUnit) {
        return formatAspect(aspect, valueCwf, addUnit, null);
    }
    /**
     * newUnit overrides the selected system's unit for this aspect, and addUnit controls whether a
     * postfix is appended. For example, under the US system with aspect "temperature" and valueCwf
     * 20, "c" converts to "f" as 1.8*20+32 = 68, which gives "68°F" when the decimal count is 0.
     */
    public String formatAspect (String aspect, float valueCwf, boolean addUnit, String newUnit) {
        String unitAspect = aspect;
        // A pressure trend has no unit entry of its own, so it borrows the pressure unit.
        if (RsUtil.equal(aspect, "pressure_trend")) unitAspect = "pressure";
        String cwfUnit = myUnitSystemsMap.get(SYSTEM_CWF).getUnit(unitAspect);

        if (newUnit == null) {
            newUnit = myUnitSystem.getUnit(unitAspect);
        }

        // Returns NaN when the units cannot be converted; the formatting below still runs on that
        // value.
        float valueNew = (float)
                UnitConverter.geti().convert(cwfUnit, newUnit, valueCwf);

        int decimalDigits = myAspectViewMap.getDecimalDigitCount(aspect, newUnit);

        // The sign is taken from the value rounded at display precision, since the text itself is
        // formatted from the absolute value. A rounded zero counts as negative here when there are
        // no decimals; it is handled below.
        float sign = Math.round(valueNew) > 0 ? 1 : -1;
        // With decimals the sign comes from the value scaled to display precision: with 1 digit,
        // -0.04 gives round(-0.4) = 0 and sign 0, while 2.345 gives round(23.45) = 23 and sign 1.
        if (decimalDigits > 0) {
            sign = Math.signum(Math.round(valueNew * Math.pow(10d, decimalDigits)));
        }

        String valueStr = MathUtil.format(Math.abs(valueNew), decimalDigits);

        // With no decimals, anything that rounds to 0, such as -0.4, is shown as a plain "0" with
        // no sign.
        if (decimalDigits == 0  && Math.round(valueNew) == 0) {
            sign = 0;
            valueStr = "0";
        }

        // Only this branch prepends a sign; "+" depends on UnitSystem.showPlusSign.
        if (aspect == "temperature") {
            if (sign > 0) valueStr = (myUnitSystem.showPlusSign() ? "+" : "") + valueStr;
            else if (sign < 0) valueStr = "-" + valueStr;
            if (addUnit) {
                valueStr += RsUtil.equal(newUnit, "f") ? "°F" : "°C";
            }
        }
        else if (addUnit) {
            // A space separates value and postfix, except when the unit is the "in" literal.
            String postfix = newUnit != "in" ? "" + " " : "";
            postfix += Units.getPostfix(newUnit);
            valueStr += postfix;
        }

        return valueStr;
    }

    /**
     * Selecting the current id returns the current system without dispatching. An unknown id logs
     * an error and leaves the selection unchanged. Otherwise the listener is detached from the old
     * system before being attached to the new one, so only the selected system's changes are
     * forwarded.
     */
    public UnitSystem selectUnitSystem (String unitSystemId) {
        UnitSystem result;
        if (myUnitSystemId == unitSystemId) result = myUnitSystem;
        else {
            UnitSystem unitSystem = myUnitSystemsMap.get(unitSystemId);
            if (unitSystem == null) {
                D.severe("UnitSystem not found");
                result = myUnitSystem;
            }
            else {
                myUnitSystem.onChange.remove(onUnitSystemChange);
                myUnitSystemId = unitSystemId;
                myUnitSystem = unitSystem;

                unitSystem.onChange.add(onUnitSystemChange);
                onChange.dispatch(null);
                result = myUnitSystem;
            }
        }
        return result;
    }

    public UnitSystem getUnitSystem () {
        return myUnitSystemsMap.get(myUnitSystemId);
    }

    public UnitSystem getUnitSystem (String id) {
        return myUnitSystemsMap.get(id);
    }

    /**
     * Each system maps the same five aspects to unit ids that must exist in the matching UnitMap
     * group, or conversion yields NaN.
     */
    private void createMyUnitSystems () {
        myUnitSystems = new ArrayList<>();

        HashMap<String, String> cwfMap = new HashMap<>();
        cwfMap.put("temperature", "c");
        cwfMap.put("wind_speed", "mps");
        cwfMap.put("pressure", "mbar");
        cwfMap.put("distance", "m");
        cwfMap.put("rain_rate", "mm");

        UnitSystem unitSystemCwf = new UnitSystem ("cwf", "CWF", cwfMap);
        myUnitSystems.add(unitSystemCwf);

        HashMap<String, String> usMap = new HashMap<> ();
        usMap.put("temperature", "f");
        usMap.put("wind_speed", "mph");
        usMap.put("pressure", "in");
        usMap.put("distance", "mile");
        usMap.put("rain_rate", "in");
        UnitSystem unitSystemUs = new UnitSystem (SYSTEM_US, "USA", usMap);
        myUnitSystems.add(unitSystemUs);

        HashMap<String, String> metricMap = new HashMap<> ();
        metricMap.put("temperature", "c");
        metricMap.put("wind_speed", "kph");
        metricMap.put("pressure", "hpa");
        metricMap.put("distance", "km");
        metricMap.put("rain_rate", "mm");
        UnitSystem unitSystemMetric = new UnitSystem (SYSTEM_METRIC, "Metric", metricMap);
        myUnitSystems.add(unitSystemMetric);

        HashMap<String, String> ukMap = new HashMap<> ();
        ukMap.put("temperature", "c");
        ukMap.put("wind_speed", "mph");
        ukMap.put("pressure", "mbar");
        ukMap.put("distance", "mile");
        ukMap.put("rain_rate", "mm");
        UnitSystem unitSystemUk = new UnitSystem (SYSTEM_UK, "UK", ukMap);
        myUnitSystems.add(unitSystemUk);

        HashMap<String, String> finlandMap = new HashMap<> ();
        finlandMap.put("temperature", "c");
        finlandMap.put("wind_speed", "mps");
        finlandMap.put("pressure", "hpa");
        finlandMap.put("distance", "km");
        finlandMap.put("rain_rate", "mm");
        UnitSystem unitSystemFinland = new UnitSystem (SYSTEM_FINLAND, "Finland", finlandMap);
        myUnitSystems.add(unitSystemFinland);

        HashMap<String, String> russiaMap = new HashMap<> ();
        russiaMap.put("temperature", "c");
        russiaMap.put("wind_speed", "mps");
        russiaMap.put("pressure", "mm");
        russiaMap.put("distance", "km");
        russiaMap.put("rain_rate", "mm");
        UnitSystem unitSystemRussia = new UnitSystem (SYSTEM_RUSSIA, "Russia", russiaMap);
        unitSystemRussia.setPressureLevel(UnitSystem.PRESSURE_LEVEL_LOCATION);
        myUnitSystems.add(unitSystemRussia);

        HashMap<String, String> customMap = new HashMap<> ();
        customMap.put("temperature", "c");
        customMap.put("wind_speed", "mps");
        customMap.put("pressure", "mbar");
        customMap.put("distance", "m");
        customMap.put("rain_rate", "mm");
        UnitSystem unitSystemCustom = new UnitSystem (SYSTEM_CUSTOM, "Custom", customMap);
        myUnitSystems.add(unitSystemCustom);

        myUnitSystemsMap = new HashMap<> ();
        for (UnitSystem unitSystem : myUnitSystems) {
            myUnitSystemsMap.put(unitSystem.getId(), unitSystem);
        }
    }

    /**
     * Checks run in this order and the first match wins, with metric as the fallback. Only the id
     * is returned; nothing is selected.
     */
    public String detectUnitSystemIdForSystemLocale () {
        return RsLocale.isUsEnglish() ? SYSTEM_US
                : RsLocale.isUkEnglish() ? SYSTEM_UK
                : RsLocale.isCisLanguage() ? SYSTEM_RUSSIA
                : RsLocale.isFinnish() ? SYSTEM_FINLAND
                : SYSTEM_METRIC;
    }

    /**
     * Created lazily on first call and then shared.
     */
    public static UnitManager geti () {
        if (ourInstance == null) {
            ourInstance = new UnitManager();
        }
        return ourInstance;
    }
}
