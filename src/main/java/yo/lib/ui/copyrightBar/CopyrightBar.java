/*
 * Renders a bottom bar with two tappable labels: a promotional link on the left and the forecast
 * provider's credit on the right. doInit builds both labels and picks the promo link at random.
 * doLayout positions them and calls updateProviderText with the space left over, which sets the
 * credit text and turns its tap handling on or off depending on whether the forecast has a link
 * URL. The location's change events trigger a relayout. Taps are handled on touch-up, and the URL
 * is opened on the main thread controller's queue rather than inside the touch handler.
 */
package yo.lib.ui.copyrightBar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.RsSystemContext;
import rs.lib.controls.IconLabel;
import rs.lib.controls.RsControl;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.FontStyle;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.Quad;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.WeatherLink;

public class CopyrightBar extends RsControl {
	public FontStyle fontStyle;
	private IconLabel myProviderLabel;
	private IconLabel myYoWindowLabel;
	private Quad myBackground;
	private int myStageHorizontalGap;
	private Location myLocation;
	private String myYoWindowUrl;
	/**
	 * Any location change only invalidates the bar, so the provider text and link state are
	 * rebuilt on the next doLayout.
	 */
	private EventListener onLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	private EventListener onYoWindowLabelMotion = new EventListener() {

		@Override
		public void onEvent(Event e) {
			RsMotionEvent me = (RsMotionEvent) e;
			// The handler acts only on touch-up while the pointer is still over the label, so a
			// drag that ends elsewhere opens nothing.
			if (me.isUp() && myYoWindowLabel.isHit()) {
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						RsAndroidUtil.openUrl(myYoWindowUrl);
					}
				});
			}
		}
	};
	private EventListener onForecastLabelMotion = new EventListener() {
		@Override
		public void onEvent(Event e) {
			RsMotionEvent me = (RsMotionEvent) e;
			if (me.isUp() && myProviderLabel.isHit()) {
				// The link is read again at tap time because the forecast may have changed since
				// the last layout; a missing link is ignored silently, while a link without a URL
				// is logged.
				WeatherLink weatherLink = myLocation.weather.forecast.getWeatherLink();
				if (weatherLink == null) return;
				final String url = weatherLink.getUrl();
				if (url == null) {
					D.severe("url missing");
					return;
				}
				RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

					@Override
					public void run() {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called
							// from a context that is not an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse(url));
							RsSystemContext.geti().getContext().startActivity(intent);
						}
						catch (ActivityNotFoundException e) {
							D.severe(e);
						}
					}
					
				});
			}
		}

	};
	/**
	 * This flag is read both at init and at layout time, so the label colours chosen in doInit
	 * reflect its value when init runs.
	 */
	private boolean myIsBackgroundVisible = false;

	public CopyrightBar (Location location) {
		myLocation = location;
		myLocation.onChange.add(onLocationChange);
	}
	
	@Override
	protected void doInit () {
		float dpi = stage.getUiManager().dpiScale;
		String youWindow = "WeatherApp.example";
		String youWindowUrl = "http://weatherapp.example?ref=android";
		// Pick at random which link to show
		double r = Math.random();
		if (r < 0.5) {
			youWindow = "f/WeatherApp";
			youWindowUrl = "http://facebook.com/weatherapp";
			String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
			if (RsUtil.equal(lang, "ru")) {
				youWindow = "vk/WeatherApp";
				youWindowUrl = "http://vk.com/weatherapp";
			}
		}
		else if (r < 0.6) {
			youWindow = "@WeatherApp";
			youWindowUrl = "http://twitter.com/weatherapp";
		}
		myYoWindowUrl = youWindowUrl;
		int color = 0x505050;
		if (myIsBackgroundVisible) {
			color = 0xaaaaaa;
		}
		myStageHorizontalGap = (int)(4 * dpi);
		TextField tf = new TextField(fontStyle);
		tf.setText(youWindow);
		tf.setColor(color);
		IconLabel label = new IconLabel(null, tf);
		myYoWindowLabel = label;
		addChild(label);
		label.setInteractive(true);
		label.buttonMode = true;
		// The minimum touch height is 88 × dpi, for example 176 px at a dpi scale of 2.
		label.minTouchHeight = 64 * dpi * 1.375f;
		label.onMotion.add(onYoWindowLabelMotion);
		
		// The provider label starts with no text; updateProviderText fills it in during each
		// layout.
		tf = new TextField(fontStyle);
		tf.setColor(color);
		label = new IconLabel(null, tf);
		myProviderLabel = label;
		addChild(label);
		
		label.setInteractive(true);
		label.buttonMode = true;
		label.minTouchHeight = 64 * dpi * 1.375f;
		// This listener and the interactive state are set up front, but updateProviderText removes
		// or re-adds them whenever link availability differs from the label's current interactive
		// state.
		label.onMotion.add(onForecastLabelMotion);
		
	}

	@Override
	protected void doDispose () {
		myYoWindowLabel.onMotion.remove(onYoWindowLabelMotion);
		myYoWindowLabel = null;
		
		myLocation.onChange.remove(onLocationChange);
		myLocation = null;
	}

	@Override
	protected void doLayout () {
		if (myIsBackgroundVisible) {
			Quad bg = requestBackground();
			// The background is inserted at index 0 so it draws beneath both labels, and it is
			// added only once.
			if (bg.parent == null) addChildAt(bg, 0);
			bg.setX(0);
			bg.setY(0);
			bg.setSize(getWidth(), getHeight());
		}
		else if (myBackground != null && myBackground.parent != null){
			myBackground.parent.removeChild(myBackground);
		}
		
		float dpiScale = stage.getUiManager().dpiScale;
		IconLabel label1 = myYoWindowLabel;
        float y = 4 * dpiScale;
        // The vertical offset is 4 × dpi below centre, and 8 × dpi on tablets.
        if (DeviceProfile.isTablet) y = 2 * y;
		if (label1 != null) {
			label1.apply();
			label1.setX((float)Math.floor(myStageHorizontalGap));
			label1.setY((float)Math.floor(getHeight() / 2 + y - label1.getHeight()/2));
		}
		int w = (int)(label1.getX() + label1.getWidth());
		IconLabel label2 = myProviderLabel;
		if (label2 != null) {
			float fw = 10 * 2 * dpiScale;
			// The provider text gets the bar width minus the promo label's right edge and a 20 ×
			// dpi gap. For example, width 400, dpi 1 and a promo label ending at 104 leaves 400 −
			// (20 + 104) = 276.
			updateProviderText((int)(getWidth() - (fw + w)));
			label2.apply();
			// The provider label is right-aligned, inset by the same horizontal gap used on the
			// left.
			label2.setX((float)Math.floor(actualWidth - label2.getWidth() - myStageHorizontalGap));
			label2.setY((float)Math.floor(y + getHeight()/2  - label2.getHeight()/2));
		}
	}

	private void updateProviderText (int space) {
		float dpiScale = stage.getUiManager().dpiScale;
		String forecastText = "";
		String locationId = myLocation.getResolvedId();
		String providerId = WeatherManager.geti().resolveForecastProviderId(locationId, myLocation.weather.forecast.getProviderId());
		// For "yrno", the long credit is applied first so its width can be measured. If it is
		// wider than the available space, the shorter name is used instead.
		if ("yrno".equals(providerId)) {
			forecastText = RsLocale.format("Forecast from {0}", "MET Norway");
			myProviderLabel.setText(forecastText);
			myProviderLabel.apply();
			if (space < myProviderLabel.getWidth()) {
				forecastText = RsLocale.format("Forecast from {0}", "met.no");
			}
		}
		if ("nws".equals(providerId)) {
			forecastText = RsLocale.format("Forecast from {0}", "NWS");
		}
		if ("owm".equals(providerId)) {
			forecastText = RsLocale.format("Forecast from {0}", "OWM");
		}
		// Any other provider id leaves the text empty.
		myProviderLabel.setText(forecastText);
		WeatherLink weatherLink = myLocation.weather.forecast.getWeatherLink();
		String url = weatherLink != null ? weatherLink.getUrl() : null;
		boolean isEnabled = url != null;
		
		// The listener and the interactive state are changed only when link availability changes,
		// so the listener is never added twice. The colour is also updated only in this case.
		if (myProviderLabel.isInteractive() != isEnabled) {
			if (isEnabled) {
				myProviderLabel.onMotion.add(onForecastLabelMotion);
			}
			else {
				myProviderLabel.onMotion.remove(onForecastLabelMotion);
			}
			myProviderLabel.setInteractive(isEnabled);
			myProviderLabel.buttonMode = isEnabled;
			myProviderLabel.minTouchHeight = 64 * dpiScale * 1.375f;
			int color = myIsBackgroundVisible ? 0xc0c0c0 : 0x505050;
			myProviderLabel.getTxt().setColor(color);
		}
	}

	public void setBackgroundVisible (boolean v) {
		if (myIsBackgroundVisible != v) {
			myIsBackgroundVisible = v;
			invalidate();
		}
	}
	
	/**
	 * The quad is created lazily once and reused for every later layout. Vertices 0–1 and 2–3 get
	 * different colour values.
	 */
	private Quad requestBackground () {
		if (myBackground == null) {
			myBackground = new Quad();
			myBackground.setVertexColor24(0, 0x0);
			myBackground.setVertexColor24(1, 0x0);
			myBackground.setVertexColor24(2, 0xcc000000);
			myBackground.setVertexColor24(3, 0xcc000000);
		}
		return myBackground;
	}

	public void setStageHorizontalMargin (int margin) {
		if (myStageHorizontalGap != margin) {
			myStageHorizontalGap = margin;
			invalidate();
		}
	}

}
