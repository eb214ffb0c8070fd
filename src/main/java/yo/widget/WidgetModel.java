package yo.widget;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * One widget's own location and moment, made from its info.
 */
public class WidgetModel {
	private WidgetInfo myInfo;
	private Location myLocation;
	private MomentModel myMomentModel;

	public WidgetModel(WidgetInfo info) {
		myInfo = info;
		myLocation = new Location(Host.geti().getModel().getLocationManager(), "Widget");
		if (info.locationId != null) myLocation.setLocationId(info.locationId);
		myMomentModel = new MomentModel(myLocation, "Widget");
	}

	public void dispose() {
		myLocation.weather.current.setAutoUpdate(false);
		myLocation.weather.forecast.setAutoUpdate(false);
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	public WidgetInfo getInfo() {
		return myInfo;
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return Host.geti().getModel().getWeatherIconPicker();
	}
}
