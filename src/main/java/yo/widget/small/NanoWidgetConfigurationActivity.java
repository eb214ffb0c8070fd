/*
 * Configuration screen for small widgets, bound to NanoWidgetProvider's id 6.
 */
package yo.widget.small;

import yo.widget.WidgetConfigurationActivity;

public class NanoWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public NanoWidgetConfigurationActivity() {
		super(NanoWidgetProvider.ID);
	}
}
