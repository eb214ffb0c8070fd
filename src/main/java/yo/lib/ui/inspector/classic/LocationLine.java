/*
 * Shows the name of the location manager's selected location as one text line, tinted with the
 * host's text color and alpha. While attached, it listens to the location manager and queues a
 * relayout and refresh on each change.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.pixi.DisplayObject;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationLine extends TabletInspectorLine {

	private TextField myTxt;

	public LocationLine() {
	}

	@Override
	public void doAttach() {
		// The view is created once and later attaches reuse it; the listener is added on every
		// attach, as doDetach removes it.
		if(myTxt == null) {
			myTxt = new TextField(myHost.fontStyle);
			myTxt.align = 0;
		}
		LocationManager lm = myHost.getMomentModel().location.getLocationManager();
		lm.onChange.add(onLocationManagerChange);
	}

	@Override
	public void doDetach() {
		LocationManager lm = myHost.getMomentModel().location.getLocationManager();
		lm.onChange.remove(onLocationManagerChange);
	}

	@Override
	public void update() {
		LocationManager manager = myHost.getMomentModel().location.getLocationManager();
		String id = manager.getSelectedId();
		id = manager.resolveId(id);
		// The selected id is resolved before lookup; an id without a LocationInfo throws instead
		// of showing an empty name.
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if(info == null) {
			throw new RuntimeException("info missing for locationId=" + id);
		}
		String name = info.getName();
		myTxt.setText(name);
		updateColor();
	}

	@Override
	public void onSchemeChange() {
		updateColor();
	}

	private void updateColor() {
		myTxt.setColor(myHost.getTextColor());
		myTxt.setAlpha(myHost.getTextAlpha());
	}

	@Override
	public DisplayObject getView() {
		return myTxt;
	}

	private EventListener onLocationManagerChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Work is queued on the host's thread controller, and the host is invalidated so
			// layout picks up the new text width.
			myHost.getThreadController().queueEvent(new Runnable() {

				@Override
				public void run() {
					myHost.invalidate();
					update();
				}
			});
		}
	};

}
