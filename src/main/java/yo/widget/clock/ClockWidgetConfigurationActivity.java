/*
 * Configuration screen for clock widgets, bound to ClockWidgetProvider's id 1.
 */
package yo.widget.clock;

import yo.widget.WidgetConfigurationActivity;

public class ClockWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ClockWidgetConfigurationActivity() {
		super(ClockWidgetProvider.ID);
	}
}
