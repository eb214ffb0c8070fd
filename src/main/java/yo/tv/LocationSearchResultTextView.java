/*
 * Adds no behaviour to LocationNavigationTextView; it is a distinct type that search result
 * layouts can name.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Label of a location search result row: selected while its row has focus, shown as the
 * navigation labels are.
 */
public class LocationSearchResultTextView extends LocationNavigationTextView {

	public LocationSearchResultTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
