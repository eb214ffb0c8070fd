/*
 * Formats display text from shared global state: a summary of the current unit system's short unit
 * names, and Android framework string resources looked up by name with a fallback value.
 */
package yo.app;

import android.content.res.Resources;

import rs.lib.locale.RsLocale;
import rs.lib.unit.Aspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.RsUtil;

public class AppUtil {
    public static String formatUnitSystemSummary() {
        UnitSystem unitSystem = UnitManager.geti().getUnitSystem();
        String error = "";
        for (int i = 0; i < Aspects.ALL.length; i++) {
            String aspect = Aspects.ALL[i];
            if (RsUtil.equal(aspect, "pressureLevel")) {
                continue;
            }
            String unitName = unitSystem.getUnit(aspect);
            if (i != 0) error += ", ";
            error += RsLocale.get(Units.getShortName(unitName));
        }
        // A non-custom system gets its localized name in front, e.g. "Name (u1, u2)"; a custom
        // system returns only the list.
        if (!RsUtil.equal(unitSystem.getId(), "custom")) {
            error = RsLocale.get(unitSystem.getName()) + " (" + error + ")";
        }
        return error;
    }

    public static String getSystemString(String key, String defValue) {
        // getIdentifier returns 0 when no string with that name exists in the android package,
        // which selects defValue.
        int id = Resources.getSystem().getIdentifier(key, "string", "android");
        return id != 0 ? Resources.getSystem().getString(id) : defValue;
    }
}
