/*
 * Registers provider id 6; WidgetHost serves it with a ClockWidgetController, as it does the clock
 * widget.
 */
package yo.widget.small;

import yo.widget.WidgetProvider;

/**
 * The small clock widget, one row high (ClockWidgetController's small layouts).
 */
public class NanoWidgetProvider extends WidgetProvider {
	public static final int ID = 6;

	public NanoWidgetProvider() {
		super(ID);
	}
}
