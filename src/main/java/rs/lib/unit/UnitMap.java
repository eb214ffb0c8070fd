/*
 * Registry of conversion tables, one per aspect group, where each unit is either the group's base
 * (the string "base") or a Unit that converts to and from that base. Any conversion goes from the
 * source unit to the base and then from the base to the target. A reverse index from unit to the
 * groups containing it is built on first use from GROUPS, so UnitConverter can find candidate
 * groups for a unit.
 */
package rs.lib.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.D;

public final class UnitMap {

    private static UnitMap ourInstance;

    // Mapping of unit to the groups it belongs to
    private Map<String, List<String>> myUnitToGroupMap;

    /**
     * Group name to table; a value is either "base" (identity) or a Unit. Filled once in the
     * constructor.
     */
    final private Map<String, Map<String, Object>> GROUPS = new HashMap<> ();

    private UnitMap() {
        if (ourInstance != null) D.severe("UnitMap() called for the second time");

        Map map = new HashMap<String, Object>();
        map.put("c", "base");
        map.put("f", new Unit() {
            @Override
            public double toBase(double value) {
                // 212 °F gives (212-32)/1.8 = 100 °C.
                return (value - 32) / 1.8f;
            }
            @Override
            public double fromBase(double value) {
                return 1.8f * value + 32;
            }
        });
        GROUPS.put("temperature", map);

        map = new HashMap<String, Object>();
        map.put("m", "base");
        // A factor is the size of one unit in base units: 2 km converts to base as 2*1000 = 2000
        // m.
        map.put("km", createFactorUnit(1000));
        map.put("foot", createFactorUnit(0.30480000376701355));
        map.put("mile", createFactorUnit(1609.3441162109375));
        GROUPS.put("distance", map);

        map = new HashMap<String, Object>();
        map.put("mm", "base");
        map.put("in", createFactorUnit(25.4f));
        GROUPS.put("rain_rate", map);

        map = new HashMap<String, Object>();
        map.put("mps", "base");
        map.put("kph", createFactorUnit(0.2777777910232544));
        map.put("mph", createFactorUnit(0.44704002141952515));
        map.put("knot", createFactorUnit(0.5144444704055786));
        map.put("beaufort", createBeaufort());
        GROUPS.put("wind_speed", map);

        // Both mbar and hpa are marked base, so converting between them leaves the number
        // unchanged.
        map = new HashMap<String, Object>();
        map.put("mbar", "base");
        map.put("mm", createFactorUnit(1.3332239389419556));
        map.put("hpa", "base");
        map.put("in", createFactorUnit(33.863887786865234));
        GROUPS.put("pressure", map);

    }


    private static Unit createBeaufort () {
        return new Unit() {
            @Override
            public double toBase(double value) {
                return 0;
            }
            @Override
            public double fromBase(double value) {
                // Takes a base m/s value, divides it by the knot factor, and buckets the result
                // into 0–12. For example, 5 m/s gives about 9.72, which is ≤ 10, so the result is
                // 3. Only an exact zero gives 0.
                double kph = value / 0.5144445f;
                float speed = 0;
                if (kph != 0) {
                    if (kph <= 3) speed = 1;
                    else if (kph <= 6) speed = 2;
                    else if (kph <= 10) speed = 3;
                    else if (kph <= 15) speed = 4;
                    else if (kph <= 21) speed = 5;
                    else if (kph <= 27) speed = 6;
                    else if (kph <= 33) speed = 7;
                    else if (kph <= 40) speed = 8;
                    else if (kph <= 47) speed = 9;
                    else if (kph <= 55) speed = 10;
                    else if (kph <= 63) speed = 11;
                    else speed = 12;
                }
                return speed;
            }
        };
    }

    /**
     * Returns names of the unit groups containing the given unit.
     *
     * @param unit Unit abbreviation
     * @return unit groups containing given unit.
     */
    public List<String> getUnitGroups (String unit) {
        return getUnitToGroupMap().get(unit);
    }

    public Map<String, Object> getGroup (String groupName) {
        return GROUPS.get(groupName);
    }

    /**
     * Built once and never rebuilt, so it reflects GROUPS as filled by the constructor. Units
     * found in several groups, such as "mm" and "in", list each group in HashMap iteration order.
     * An unknown unit gets null.
     */
    private Map<String, List<String>> getUnitToGroupMap () {
        if (myUnitToGroupMap != null) return myUnitToGroupMap;
        else {
            myUnitToGroupMap = new HashMap<String, List<String>>();
            for (String group : GROUPS.keySet()) {
                for (String unit: GROUPS.get(group).keySet()) {
                    List<String> list = myUnitToGroupMap.get(unit);
                    if (list == null) {
                        list = new ArrayList<String>();
                        myUnitToGroupMap.put(unit, list);
                    }
                    list.add(group);
                }
            }
            return myUnitToGroupMap;
        }
    }

    /**
     * toBase and fromBase are meant to be inverse conversions between the unit and its group's
     * base unit.
     */
    interface Unit {
        double toBase (double value);
        double fromBase (double value);
    }

    private static Object createFactorUnit (final double factor) {
        return new Unit() {
            @Override
            public double toBase(double value) {
                return value * factor;
            }

            @Override
            public double fromBase(double value) {
                return value / factor;
            }
        };
    }
    public static UnitMap geti () {
        if (ourInstance == null) {
            ourInstance = new UnitMap();
        }
        return ourInstance;
    }
}
