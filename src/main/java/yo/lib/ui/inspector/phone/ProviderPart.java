/*
 * Shows the weather data provider as a small button and opens the weather link in a viewer when
 * pressed. For one provider id the button shows a logo image; otherwise it shows the provider's
 * name beside an antenna icon. The button is built in the constructor, and the action listener
 * lives between doAttach and doDetach. update sets the label, icon and enabled state from the
 * moment model.
 */
package yo.lib.ui.inspector.phone;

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
import yo.lib.model.weather.model.WeatherLink;

public class ProviderPart extends PhoneInspectorPart {
	private RsButton myButton;
	private Sprite myAntennaImage;
	private Sprite myWundergroundImage;

	public ProviderPart() {
		// Reads dpi from the current thread's stage at construction, since PhoneInspector creates
		// parts through their no-argument constructor.
		float dpi = Stage.getThreadInstance().getUiManager().dpiScale;
		myButton = new RsButton();
		myButton.name = "yo-transparent-button";
		myButton.init();
		myButton.touchTransparent = true;
		myButton.setIconAlign(RsButton.ICON_ALIGN_LEFT);
		myButton.setAlphaSchemeId("alpha");
		myButton.setColorSchemeId("color");
		
		myButton.setPaddingTop(2*dpi);
		myButton.setPaddingBottom(2*dpi);
		myButton.setPaddingLeft(2*dpi);
		myButton.setPaddingRight(2*dpi);
		myButton.setMinHeight(0);
		myButton.setMinWidth(0);
		// The touch target is at least 100 scaled pixels tall while the visible padding stays at
		// 2.
		myButton.minTouchHeight = 100 * dpi;
	}
	
	@Override
	public void doAttach() {
		myButton.fontStyle = myHost.smallFontStyle;
		myButton.onAction.add(onAction);
	}

	@Override
	public void doDetach() {
		myButton.onAction.remove(onAction);
	}

	@Override
	public void update() {
		String name;
		String providerId = myHost.getMomentModel().weather.providerId;
		WeatherLink link = myHost.getMomentModel().weather.link;
		String url = link != null ? link.getUrl() : null;
		// The button is enabled only when the link exists and has a non-null URL.
		myButton.setEnabled(url != null);
		if("wunderground".equals(providerId))  {
			name = "";
			myButton.requestLabel().setText(name);
			Sprite image = requestWundergroundImage();
			setImage(image);
		}
		else {
			name = WeatherManager.getProviderName(providerId);
			// Unknown provider ids fall back to the localized "Unknown" label.
			if(name == null)
				name = RsLocale.get("Unknown");
			myButton.requestLabel().setText(name);
			Sprite image = requestAntennaImage();
			myButton.setDefaultIcon(image);
			myButton.validate();
		}
	}

	@Override
	public DisplayObject getView() {
		return myButton;
	}

	private void setImage(Sprite image) {
		// Clears the old icon before setting the new one, and leaves none when image is null.
		myButton.setDefaultIcon(null);
		if (image != null) {
			myButton.setDefaultIcon(image);
			myButton.validate();
		}
	}

	private Sprite requestAntennaImage () {
	    // The image is created once from the UI atlas and reused on later updates.
	    if (myAntennaImage == null) {
	        myAntennaImage = YoLibrary.getThreadInstance().uiAtlas.createImage("antenna");
	        myAntennaImage.filtering = 1;
	    }
	    return myAntennaImage;
	}

	private Sprite requestWundergroundImage () {
	    if (myWundergroundImage == null) {
	        myWundergroundImage = YoLibrary.getThreadInstance().uiAtlas.createImage("wunderground_logo");
	        myWundergroundImage.keepAspectRatio = true;
	        myWundergroundImage.filtering = 1;
	    }
	    return myWundergroundImage;
	}

	private EventListener onAction = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			// Presses are ignored while the host is not interactive or has no link. The URL is
			// read now, and the intent is started from the main thread queue.
			if (!myHost.isInteractive()) {
				return;
			}
		    WeatherLink link = myHost.getMomentModel().weather.link;
		    if (link == null) {
		        return;
		    }
		    final String url = link.getUrl();
	        RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
				
				@Override
				public void run() {
				    if (url == null) {
				        D.severe("url missing");
				        return;
				    }
			        Intent intent = new Intent(Intent.ACTION_VIEW);
			        // NEW_TASK lets startActivity run from a context that is not an Activity.
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        intent.setData(Uri.parse(url));
			        RsSystemContext.geti().getContext().startActivity(intent);
				}
			});
		}
	};
}
