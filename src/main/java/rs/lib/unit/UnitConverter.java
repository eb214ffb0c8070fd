package rs.lib.unit;

import java.util.List;
import java.util.Map;

import rs.lib.D;
import rs.lib.unit.UnitMap.Unit;

/**
 * Units conversion class.
 */
public final class UnitConverter {

    /**
     * Created by the first geti() call and reused afterwards. The constructor logs if a second
     * instance is ever built.
     */
    private static UnitConverter ourInstance;

    private UnitConverter () {
        if (ourInstance != null) D.severe("UnitConverter() called for the second time");
    }

    /**
     * Convert value from unit to unit.
     * @param unitFrom Unit that the value is in.
     * @param unitTo Unit to which the value should be changed.
     * @param value Value to convert.
     * @return a converted value or <code>NaN</code> if either the from or to units are not recognized by the system
     */
    public Float convert (String unitFrom, String unitTo, float value) {
        // The result is boxed so callers can unbox it. It is NaN when the input is NaN or when no
        // group yields a value.
        Float result;

        if (!Float.isNaN(value)) {
            result = Float.NaN;
            // One unit name can sit in several groups: "mm" and "in" are in both rain_rate and
            // pressure. So every group that holds the from-unit is tried.
            List<String> groups = UnitMap.geti().getUnitGroups(unitFrom);
            for (String group : groups) {
                Map<String, Object> map = UnitMap.geti().getGroup(group);
                if (map != null) {
                    result = convertInGroup(map, unitFrom, unitTo, value);
                    // the first group that can convert ends the search
                    if (!Float.isNaN(result)) return result;
                }
            }
        }
        else result = Float.NaN;
        return result;
    }

    /**
     * Convert value from unit to unit within group.
     * @param group Group to use
     * @param unitFrom Unit that the value is in.
     * @param unitTo Unit to which the value should be changed.
     * @param value Value to convert.
     * @return a converted value or <code>NaN</code> if either the from or to units are not recognized by the system
     */
    public Float convertInGroup(Map<String, Object> group, String unitFrom, String unitTo, Float value) {
        // Units are resolved inside one group only. So "in" is 25.4 mm in rain_rate but 33.86 mbar
        // in pressure.
        Object from = group.get(unitFrom);
        if (from == null) value = Float.NaN;
        else {
            // Non-base units go through the group's base first. Example: 50 f gives (50 - 32) /
            // 1.8 = 10 c.
            if (!(from instanceof String) || !"base".equals(from)) value = (float)((Unit)from).toBase(value);
            Object to = group.get(unitTo);
            if (to == null) value = Float.NaN;
            else if (!(to instanceof String) && !"base".equals(to)) value = (float)((Unit)to).fromBase(value);
        }
        return value;
    }

    /**
     * Lazy singleton, shared by every caller.
     */
    public static UnitConverter geti () {
        if (ourInstance == null) {
            ourInstance = new UnitConverter();
        }
        return ourInstance;
    }
}
