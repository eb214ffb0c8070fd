/*
 * Gives one widget a LocationMomentModel named "Widget" for the location its info holds, and
 * shares the host's weather icon picker.
 */
package yo.widget;

import yo.host.Host;
import yo.host.model.LocationMomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * One widget's own location and moment, made from its info.
 */
public class WidgetModel extends LocationMomentModel {
	private WidgetInfo myInfo;

	public WidgetModel(WidgetInfo info) {
		// The location id is passed once here; the info is kept for getInfo.
		super("Widget", info.locationId);
		myInfo = info;
	}

	public WidgetInfo getInfo() {
		return myInfo;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return Host.geti().getModel().getWeatherIconPicker();
	}
}
