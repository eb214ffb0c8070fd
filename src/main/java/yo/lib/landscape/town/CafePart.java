/*
 * Tints the cafe facade according to whether the cafe room light in the given House3Line1 is on.
 * Between attach and detach it listens to that light's onSwitch and recolors on each switch, as
 * well as on full or light stage changes. When lit, body and snow take the light transform. When
 * unlit, the body takes the plain transform and the snow takes the snow transform.
 */
package yo.lib.landscape.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

import yo.lib.landscape.town.firstLine.House3Line1;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class CafePart extends LandscapePart {
	private House3Line1 myHouse;

	public CafePart(String name, House3Line1 house) {
		super(name);
		myHouse = house;
	}

	protected void doInit() {
		setDistance(225);
	}

	protected void doAttach() {
		myHouse.getCafeRoom().light.onSwitch.add(onRoomSwitch);
		update();
	}

	protected void doDetach() {
		myHouse.getCafeRoom().light.onSwitch.remove(onRoomSwitch);
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all)
			update();
		else if (delta.light)
			updateLight();
	}

	private EventListener onRoomSwitch = new EventListener() {

		@Override
		public void onEvent(Event arg0) {
			update();
		}
	};

	private void update() {
		updateLight();
	}

	private void updateLight() {
		boolean on = myHouse.getCafeRoom().light.on;
		DisplayObject dob = getDob();

		// These are thread-shared scratch arrays; both variants are computed up front and one is
		// picked below.
		float v[] = Stage.getThreadInstance().v;
		float v1[] = Stage.getThreadInstance().v1;
		stageModel.findColorTransform(v, 225);
		stageModel.findColorTransform(v1, 225, "light");

		// Only a container with a snow child is split into snow and body; otherwise the whole dob
		// is tinted as one piece.
		if (dob instanceof DisplayObjectContainer) {
			DisplayObject snow = getContentDob().getChildByName("snow");
			if (snow != null) {
				if (on)
					snow.setColorTransform(v1);
				else {
					float[] v2 = Stage.getThreadInstance().v2;
					stageModel.findColorTransform(v2, 225, "snow");
					snow.setColorTransform(v2);
				}
				// From here on the body child, not the whole part, receives the final transform.
				dob = getContentDob().getChildByName("body");
			}
		}
		if (on)
			dob.setColorTransform(v1);
		else
			dob.setColorTransform(v);
	}
}
