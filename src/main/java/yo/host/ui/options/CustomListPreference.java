/*
 * Lets a ListPreference be created with only a Context, without any XML attribute set.
 */
package yo.host.ui.options;

import android.content.Context;
import android.preference.ListPreference;

/**
 * A list preference made in code; its entries, values and key are set by the creator.
 */
public class CustomListPreference extends ListPreference {
	public CustomListPreference(Context context) {
		super(context);
	}
}
