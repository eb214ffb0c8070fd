/*
 * Draws a monument at a fixed distance that is hidden while new-year garlands are shown and whose
 * figure changes by date. update sets visibility, adds an AngelPart when the day is notable date 2
 * and otherwise shows the sweeper clip. It reruns on attach, on day or full changes and when
 * garland visibility changes. Light-only changes just retint.
 */
package yo.lib.landscape.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RsUtil;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class Monument extends LandscapePart {

	public static final float DISTANCE = 270;
	private EventListener onGarlandsVisibleChange = new EventListener() {

		@Override
		public void onEvent(Event arg0) {
			update();
		}
	};
	private String myStatueId = null;
	private DisplayObject myStatueMc;
	private LandscapePart myStatuePart;

	public Monument(String name) {
		super(name);
	}

	protected void doInit() {
		setDistance(DISTANCE);
	}

	protected void doAttach() {
		update();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	}

	protected void doDetach() {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day)
			update();
		else if (delta.light)
			updateLight();
	}

	private void update() {
		// The whole monument is hidden while garlands are displayed.
		getDob().setVisible(!stageModel.newYearMonitor.getShowGarlands());

		String statueId = null;
		if (stageModel.getDay().isNotableDate(2))
			statueId = "angel";

		// Parts are rebuilt only when the chosen id changes, so repeated updates keep the same
		// angel instance.
		if (!RsUtil.equal(myStatueId, statueId)) {
			myStatueId = statueId;
			LandscapePart currentPart = myStatuePart;
			LandscapePart newPart = null;
			if (RsUtil.equal(statueId, "angel")) {
				newPart = new AngelPart("angel");
			}
			if (currentPart != newPart) {
				if (currentPart != null)
					currentPart.dispose();
				myStatuePart = newPart;
				if (newPart != null)
					add(newPart);
			}
		}

		DisplayObject statueMc;
		statueMc = getContentDob().getChildByName("sweeper");
		// The sweeper shows only when garlands are off and no statue part exists.
		statueMc.setVisible(!stageModel.newYearMonitor.getShowGarlands() && myStatuePart == null);
		// Stored so updateLight can check its visibility, which means update must have run before
		// any light-only change.
		myStatueMc = statueMc;
		updateLight();
	}

	private void updateLight() {
		// A hidden sweeper is not tinted, while the base always is.
		if (myStatueMc.isVisible())
			updateLightForPart(myStatueMc);
		updateLightForPart(getContentDob().getChildByName("base"));
	}

	private void updateLightForPart(DisplayObject part) {
		DisplayObjectContainer container;
		DisplayObject dob;
		// When the part is a container with a snow child, the snow gets the snow variant and
		// tinting moves on to the body child; otherwise the part itself is tinted.
		if (part instanceof DisplayObjectContainer && (container = (DisplayObjectContainer) part) != null
				&& (dob = container.getChildByName("snow")) != null) { // body
																						// &
																						// snow
			float[] v = dob.requestColorTransform();
			stageModel.findColorTransform(v, 225, "snow");
			dob.applyColorTransform();
			part = container.getChildByName("body");
		}
		float[] v = part.requestColorTransform();
		// The ground variant is used for the body, not the plain distance transform.
		stageModel.findColorTransform(v, 225, "ground");
		part.applyColorTransform();
	}
}
