/*
 * Plain data record of one placed widget, stored and rebuilt by WidgetInfos.
 */
package yo.widget;

/**
 * One placed widget: its system id, the provider that placed it and the location it shows.
 */
public class WidgetInfo {
	public int id;
	public int providerId;
	/**
	 * Location.ID_HOME when WidgetHost made the widget before it was configured.
	 */
	public String locationId;

	public WidgetInfo(int id, int providerId, String locationId) {
		this.id = id;
		this.providerId = providerId;
		this.locationId = locationId;
	}
}
