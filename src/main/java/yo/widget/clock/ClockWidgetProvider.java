/*
 * Registers provider id 1, which WidgetHost serves with a ClockWidgetController.
 */
package yo.widget.clock;

import yo.widget.WidgetProvider;

/**
 * The clock widget: time, date, location, temperature and wind.
 */
public class ClockWidgetProvider extends WidgetProvider {
	public static final int ID = 1;

	public ClockWidgetProvider() {
		super(ID);
	}
}
