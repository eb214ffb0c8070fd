/*
 * A waiting page that shows a location's name, temperature and sky icon, a loading line, a
 * centered logo and, for one weather provider, that provider's logo. The page owns a private
 * Location and MomentModel, which are created in the constructor and disposed in doDispose.
 * doAttach enables the model and listens for model changes and the screen task's progress, and
 * doDetach undoes both; doTaskChange moves the progress listener when the task changes.
 * setLocationId and model changes refresh the title and weather text and then invalidate, and
 * doLayout stacks content down from the top and up from the bottom.
 */
package yo.lib.ui.screen.wait;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.task.Task;
import rs.lib.texture.TextureAtlas;
import rs.lib.unit.UnitManager;
import rs.lib.util.RsUtil;

import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIcon;

public class ProgressWaitPage extends WaitScreenPage {

    private MomentModel myMomentModel;

    private Location myLocation;


	private Sprite myLogoSprite;

    private Sprite myProviderLogoSprite;

	private DisplayObjectContainer myWeatherContainer;
	
	private TextField myTitleTxt;


	private TextField myTemperatureTxt;

	private MovieClip mySkyIconMc;

	private TextField myProgressTxt;

	/**
	 * Null until setLocationId supplies one; while it is null the default title is shown and the
	 * weather is cleared.
	 */
	private String myLocationId;

    public String defaultMessage = "Enjoy the weather";

    public ProgressWaitPage(WaitScreen screen, LocationManager locationManager) {
        super(screen);

		// The MomentModel reads the weather from this Location, so the Location must exist first.
		myLocation = new Location(locationManager, "ProgressWaitPage");
        myMomentModel = new MomentModel(myLocation, "WaitScreen");
        TextureAtlas uiAtlas;

		TextField tf = new TextField(screen.mediumFontStyle);
		tf.setText(RsLocale.get(defaultMessage));
        
		myTitleTxt = tf;
		// The page starts with the localized default message; updateTitle later sets the title
		// text itself.
		addChild(myTitleTxt);
		myWeatherContainer = new DisplayObjectContainer();
		addChild(myWeatherContainer);

		tf = new TextField(screen.temperatureFontStyle);
		tf.setText("?");
		myTemperatureTxt = tf;
		myWeatherContainer.addChild(myTemperatureTxt);

        uiAtlas = YoLibrary.getThreadInstance().uiAtlas;
		// The logo is hidden at creation, but doLayout still positions it.
		myLogoSprite = new Sprite(uiAtlas.createTexture("wait_logo"));
		addChild(myLogoSprite);
		myLogoSprite.setVisible(false);

		tf = new TextField(screen.mediumFontStyle);
		tf.setText(RsLocale.get("Loading") + "...");
		myProgressTxt = tf;
		addChild(myProgressTxt);


		setInteractive(true);

    }

    @Override
    protected void doDispose() {
        myMomentModel.dispose();
        myMomentModel = null;
        myLocation.dispose();
        myLocation = null;
    }

    @Override
    protected void doAttach() {
        invalidate();
        // The model is enabled before its change listener is added, and the reflect calls below
        // pull the current state at once, so nothing shown depends on an event arriving.
        myMomentModel.setEnabled(true);
		myMomentModel.onChange.add(onMomentModelChange);

        Task task = myScreen.getTask();
        if (task != null) {
            task.onProgressSignal.add(onTaskProgress);
        }

		reflectTaskProgress();
		updateTitle();
		reflectWeather();
    }

    @Override
    protected void doDetach() {
		myMomentModel.onChange.remove(onMomentModelChange);
        myMomentModel.setEnabled(false);

        Task task = myScreen.getTask();
        if (task != null) {
            task.onProgressSignal.remove(onTaskProgress);
        }
    }

    @Override
    protected void doTaskChange(Task task, Task oldTask) {
        // The listener comes off the old task before it goes on the new one, so progress from a
        // replaced task no longer reaches this page.
        if (oldTask != null) {
            oldTask.onProgressSignal.remove(onTaskProgress);
        }

        if (task != null) {
            task.onProgressSignal.add(onTaskProgress);
        }

        reflectTaskProgress();
        invalidate();
    }

    private void reflectTaskProgress() {
        Task task = myScreen.getTask();
        // With no task there is nothing to read; with a zero total the units check is skipped, and
        // a unit count above the total is reported through D.severe.
        if (task == null) return;

		if (task.getTotalUnits() != 0) {
			float units = task.getUnits();
			if (units > task.getTotalUnits()) {
                D.severe("units > totalUnits, units=" + units + ", task=" + task);
				units = task.getTotalUnits();
			}
		}
	}

    @Override
	protected void doLayout() {
		// Spacing is scaled by the UI dpi factor. With dpi 2, width 400 and a title 100 wide and
		// 20 high, the title lands at x = floor(200 - 50) = 150 and y = 60, and y then moves to
		// 80.
		float dpi = stage.getUiManager().dpiScale;
		
		float y = 30 * dpi;
		float w = myWidth;
		
		myTitleTxt.setX((float) Math.floor(w / 2 - myTitleTxt.getWidth() / 2));
		myTitleTxt.setY((float) Math.floor(y));
		
		y += myTitleTxt.getHeight();
		
		// On a phone in landscape the whole weather block is hidden, so y stays just below the
		// title.
		boolean hideWeatherOnPhoneInLandscape = DeviceProfile.isPhone && !stage.isPortraitOrientation();
		myWeatherContainer.setVisible(!hideWeatherOnPhoneInLandscape);
		if (myWeatherContainer.isVisible()) {
			TextField temperatureTxt = myTemperatureTxt;
			// An empty temperature takes no space in the stack; reflectWeather sets it to empty
			// when there is no location or the weather is expired.
			if (temperatureTxt.getText() != null && !temperatureTxt.getText().equals("")) {
				y += 10 * dpi;
				temperatureTxt.setX((float) Math.floor(w / 2 - temperatureTxt.getWidth() / 2));
				temperatureTxt.setY((float) Math.floor(y));
		
				y += temperatureTxt.getHeight();
			}
			
			MovieClip skyIconMc = mySkyIconMc;
			if (skyIconMc != null) {
				// Visibility already chosen by reflectWeather is kept and only narrowed here.
				skyIconMc.setVisible(skyIconMc.isVisible() && !hideWeatherOnPhoneInLandscape);
			}
			if (skyIconMc != null && skyIconMc.isVisible()) {
				y += 10 * dpi;
				skyIconMc.setX((float) Math.floor(w / 2 - skyIconMc.getWidth() / 2));
				skyIconMc.setY((float) Math.floor(y));
		
				y += skyIconMc.getHeight();
			}
		}

        TextField progressTxt = myProgressTxt;
        // The loading line is anchored 30 * dpi above the bottom edge, and bottomY becomes the
        // lower limit of the free space.
        float bottomY = myHeight - progressTxt.getHeight() - 30 * dpi;
        progressTxt.setX((float) Math.floor(w / 2 - progressTxt.getWidth() / 2));
        progressTxt.setY((float) Math.floor(bottomY));

        // The provider id is read only when the location has an id.
        boolean isWunderground = "wunderground".equals(myLocation.getLocationId() != null ? myLocation.weather.current.getProviderId() : null);
        // The provider logo is created the first time the provider matches and is afterwards only
        // hidden or shown, never removed.
        if (isWunderground && myProviderLogoSprite == null) {
            TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
            myProviderLogoSprite = new Sprite(atlas.createTexture("wunderground_logo_wait_screen"));
            addChild(myProviderLogoSprite);
        }
        if (myProviderLogoSprite != null) {
            myProviderLogoSprite.setVisible(isWunderground);
        }

        if (isWunderground) {
            Sprite providerLogo = myProviderLogoSprite;
            providerLogo.setX((float) Math.floor(w / 2 - providerLogo.getWidth() / 2));
            // The provider logo sits 40 * dpi above the loading line and moves bottomY up with it.
            bottomY = (float) Math.floor(bottomY - providerLogo.getHeight() - 40 * dpi);
            providerLogo.setY(bottomY);
        }

        // The logo is centered between the top content and the bottom content
        Sprite logo = myLogoSprite;
        if (!logo.isVisible())
            ;
        logo.setX((float) Math.floor(w / 2 - logo.getWidth() / 2));
        // For example, with y = 200, bottomY = 700 and a logo 100 high, the logo's top is at 900 /
        // 2 - 50 = 400.
        logo.setY((float) Math.floor((bottomY + y) / 2 - logo.getHeight() / 2));
		}
	
	private void updateTitle() {
        String title;
        LocationInfo info = LocationInfoCollection.geti().get(myLocation.getResolvedId());
		// The default title is used when no id is set or the collection has no info for the
		// resolved id. A known location shows its name, or an empty title when the manager has no
		// home id.
		if (myLocationId == null || info == null) {
            title = defaultMessage;
        }
		else {
			title = info.getName();
            if (myLocation.getLocationManager().getHomeId() == null) title = "";
		}
		myTitleTxt.setText(title);
	}
	
	private void reflectWeather() {
		String text = "";
		if (myLocationId == null) {
			myTemperatureTxt.setText(text);
			if (mySkyIconMc != null) mySkyIconMc.setVisible(false);
			invalidate();
			return;
		}

        YoLibrary yolib = YoLibrary.getThreadInstance();

        // The temperature is shown only when it is a number and not expired, and is formatted by
        // the unit manager with a leading space.
        float t = myMomentModel.weather.temperature.getValue();
		if (!Float.isNaN(t) && !myMomentModel.weather.isExpired()) {
            text = " " + UnitManager.geti().formatAspect("temperature", t);
		}

        int skyIconFrame = yolib.getWeatherIconPicker().pickForDayTime(myMomentModel.weather, myMomentModel.isNight());

		MovieClip o = mySkyIconMc;
		// A frame of -1 or WeatherIcon.UNSUPPORTED means no icon can be drawn, so any existing
		// clip is hidden.
		boolean supported = skyIconFrame != -1 && skyIconFrame != WeatherIcon.UNSUPPORTED;
		if (!supported) {
			if (o != null) o.setVisible(false);
		}
		else {
			TextureAtlas atlas = YoLibrary.getThreadInstance().uiAtlas;
			if (atlas == null) {
                D.severe("ProgressWaitPage, atlas missing, create weather icon skipped");
			}
			else {
				// The icon clip is built once from the large weather icon textures and reused for
				// every later frame.
				if (o == null) {
					Texture[] textures = atlas.createTextures("weather_icons_large");
					o = new MovieClip(textures);
					mySkyIconMc = o;
					myWeatherContainer.addChild(mySkyIconMc);
				}
				o.setVisible(true);
				o.gotoAndStop(skyIconFrame);
			}
		}
		// Expired weather hides the icon even when a frame was picked, to match the empty
		// temperature.
		if (myMomentModel.weather.isExpired() && mySkyIconMc != null) {
            mySkyIconMc.setVisible(false);
		}

		myTemperatureTxt.setText(text);
		invalidate();
	}

    public void setLocationId(String locationId) {
        // Repeating the same id does nothing. A null id is not passed to the Location, but it does
        // clear the title and weather.
        if (RsUtil.equal(myLocationId, locationId)) return;
        myLocationId = locationId;
        if (myLocation != null && locationId != null) {
            myLocation.setLocationId(locationId);
        }
        updateTitle();
        reflectWeather();
    }

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			reflectWeather();
		}
	};

	private EventListener onTaskProgress = new EventListener() {
		@Override
		public void onEvent(Event event) {
            reflectTaskProgress();
        }
	};

}
