/*
 * Shows the current weather provider as a transparent button: a provider name with an antenna
 * icon, or for one provider its logo alone. The button is built once in the constructor, and its
 * action listener and font are set on attach. A tap opens the weather link's URL in a browser
 * activity launched from the main thread.
 */
package yo.lib.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.controls.RsButton;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;

import yo.lib.YoLibrary;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public class ProviderLine extends TabletInspectorLine {
	private RsButton myButton;
	private Sprite myAntennaImage;
	private Sprite myWundergroundImage;

	public ProviderLine() {
		float s = Stage.getThreadInstance().getUiManager().dpiScale;
		myButton = new RsButton();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.touchTransparent = true;
		myButton.setIconAlign(RsButton.ICON_ALIGN_LEFT);
		myButton.setAlphaSchemeId("alpha");
		myButton.setColorSchemeId("color");
		// Padding is small and the minimum size is zero, but minTouchHeight keeps a tall touch
		// area.
		float padding = 2 * s;
		myButton.setPaddingTop(padding);
		myButton.setPaddingBottom(padding);
		myButton.setPaddingLeft(padding);
		myButton.setPaddingRight(padding);
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		myButton.minTouchHeight = 100 * s;
	}

	@Override
	public void doAttach() {
		myButton.onAction.add(onAction);
		// The font style is taken from the host on every attach.
		myButton.fontStyle = myHost.smallFontStyle;
	}

	@Override
	public void doDetach() {
		myButton.onAction.remove(onAction);
	}

	@Override
	public void update() {
		Weather w = myHost.getMomentModel().weather;
		// Shown only for present, unexpired weather; the button is enabled only when the link has
		// a URL.
		boolean vis = w.have && !w.isExpired();
		if(vis) {
			String providerId = w.providerId;
			WeatherLink link = myHost.getMomentModel().weather.link;
			String url = link != null ? link.getUrl() : null;
			myButton.setEnabled(url != null);
			if("wunderground".equals(providerId)) {
				// Wunderground shows its logo without a label and returns early, so the visibility
				// is set here on that path.
				myButton.requestLabel().setText("");
				setImage(requestWundergroundImage());
				myButton.setVisible(true);
				return;
			}
			// An unknown id falls back to a localized Unknown label.
			String name = WeatherManager.getProviderName(providerId);
			if(name == null) name = RsLocale.get("Unknown");
			myButton.requestLabel().setText(name);
			myButton.setDefaultIcon(requestAntennaImage());
			myButton.validate();
		}
		myButton.setVisible(vis);
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

	private EventListener onAction = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// Taps are ignored while the host is not interactive or there is no link.
			if(!myHost.isInteractive()) return;
			WeatherLink link = myHost.getMomentModel().weather.link;
			if (link == null) {
				return;
			}
			final String url = link.getUrl();
			// The URL is read now and the browser launch is queued on the main thread controller;
			// a null URL is only logged.
			RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {

				@Override
				public void run() {
					if(url == null) {
						D.severe("url missing");
						return;
					}
					Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
					// context that is not an Activity.
					browse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					RsSystemContext.geti().getContext().startActivity(browse);
				}
			});
		}
	};
	
	private void setImage(Sprite value) {
		// The icon is cleared first, so a null value leaves the button without an icon.
		myButton.setDefaultIcon(null);
		if (value != null) {
			myButton.setDefaultIcon(value);
			myButton.validate();
		}
	}
	
	/**
	 * The antenna and logo images are created from the UI atlas on first use and reused
	 * afterwards.
	 */
	private Sprite requestAntennaImage() {
		if (myAntennaImage == null) {
			Sprite result = YoLibrary.getThreadInstance().uiAtlas.createImage("antenna");
			myAntennaImage = result;
			myAntennaImage.filtering = 1;
		}
		return myAntennaImage;
	}
	
	private Sprite requestWundergroundImage() {
		if (myWundergroundImage == null) {
			Sprite result = YoLibrary.getThreadInstance().uiAtlas.createImage("wunderground_logo");
			myWundergroundImage = result;
			myWundergroundImage.keepAspectRatio = true;
			myWundergroundImage.filtering = 1;
		}
		return myWundergroundImage;
	}

}
