/*
 * Configuration screen for forecast widgets, bound to ForecastWidgetProvider's id 2.
 */
package yo.widget.forecast;

import yo.widget.WidgetConfigurationActivity;

public class ForecastWidgetConfigurationActivity extends WidgetConfigurationActivity {
	public ForecastWidgetConfigurationActivity() {
		super(ForecastWidgetProvider.ID);
	}
}
