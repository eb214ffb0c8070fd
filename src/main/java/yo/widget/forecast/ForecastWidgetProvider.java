/*
 * Registers provider id 2, the only id WidgetHost serves with a ForecastWidgetController.
 */
package yo.widget.forecast;

import yo.widget.WidgetProvider;

/**
 * The forecast widget: today's time bar and the next days.
 */
public class ForecastWidgetProvider extends WidgetProvider {
	public static final int ID = 2;

	public ForecastWidgetProvider() {
		super(ID);
	}
}
