/*
 * Draws a smoke plume on a distant mountain that runs only inside scheduled windows of a
 * local-time monitor. doStart builds the monitor, whose events alternate between states "ok" and
 * "", and a Smoke effect made from atlas puff textures. Attaching adds the smoke to the content,
 * listens for monitor events and syncs wind, play state and light. validatePlay runs the smoke
 * only while the part plays and the monitor state is "ok". Schedule switches in a live moment fade
 * smoothly, while weather or full-model changes switch instantly.
 */
package yo.lib.landscape.oriental.mountains;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Texture;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.RsUtil;

import yo.lib.effects.smoke.Smoke;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class MountainSmokePart extends LandscapePart {
	private static boolean debugPlayAlways = false;
	public static float DISTANCE = 7000;
	private Smoke mySmoke;
	private LocalTimeMonitor myFireMonitor;
	private boolean mySmoothSwitch = false;
	private static final float DEFAULT_TEMPERATURE = 0;

	public MountainSmokePart () {
		super("smoke_mc");

		setParallaxDistance(DISTANCE);
	}

	@Override
	protected void doStart () {
		myFireMonitor = new LocalTimeMonitor();
		ArrayList<LocalTimeMonitorEvent> items = new ArrayList<LocalTimeMonitorEvent>();
		// The events are in increasing order and give five "ok" windows, each closed by the
		// following "" event, such as 0.5 to 3 and 19 to 20.
		items.add(new LocalTimeMonitorEvent(0.5f, "ok"));
		items.add(new LocalTimeMonitorEvent(3f, ""));
		items.add(new LocalTimeMonitorEvent(6f, "ok"));
		items.add(new LocalTimeMonitorEvent(7f, ""));
		items.add(new LocalTimeMonitorEvent(8f, "ok"));
		items.add(new LocalTimeMonitorEvent(9f, ""));
		items.add(new LocalTimeMonitorEvent(14f, "ok"));
		items.add(new LocalTimeMonitorEvent(15.083333f, ""));
		items.add(new LocalTimeMonitorEvent(19f, "ok"));
		items.add(new LocalTimeMonitorEvent(20f, ""));
		myFireMonitor.setEvents(items);
		// Starting from the stage moment gives the monitor a correct state before its first event
		// fires.
		myFireMonitor.setMoment(stageModel.momentModel.moment);

		Texture[] smokeTextures = myLandscape.getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas()
				.createTextures("puff2");
		float vs = getVectorScale();
		Smoke smoke = new Smoke();
		smoke.setPuffTextures(smokeTextures);
		// Position and the 0.75 scale are in vector units, so they are multiplied by the vector
		// scale.
		smoke.setX(1095 * getVectorScale());
		smoke.setY(35 * getVectorScale());
		float a = 0.75f;
		smoke.setScaleX(a * vs);
		smoke.setScaleY(a * vs);
		smoke.setTemperature(DEFAULT_TEMPERATURE);
		mySmoke = smoke;
	}

	@Override
	protected void doDispose () {
		// The monitor and smoke are created together in doStart, so a null monitor means there is
		// nothing to release.
		if (myFireMonitor != null) {
			myFireMonitor.dispose();
			mySmoke.dispose();
			mySmoke = null;
		}
	}

	@Override
	protected void doAttach() {
		getContentDob().addChild(mySmoke);
		myFireMonitor.onEvent.add(onFireChange);
		update();
	}

	@Override
	protected void doDetach() {
		getContentDob().removeChild(mySmoke);
		myFireMonitor.onEvent.remove(onFireChange);
	}

	private EventListener onFireChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A smooth fade is used only in a live moment. For other moments, schedule changes
			// switch at once.
			mySmoothSwitch = stageModel.moment.isLive();
			validatePlay();
		}
	};

	@Override
	protected void doPlay(boolean play) {
		validatePlay();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			// Weather and full changes are applied instantly instead of fading.
			mySmoothSwitch = false;
			update();
		}
		else if (delta.light) {
			updateLight();
		}
	}

	private void update () {
		float nswind = stageModel.getWindSpeed2d();
		// Unknown wind is treated as calm.
		if(Float.isNaN(nswind)) {
			nswind = 0;
		}
		if(mySmoke.getWindSpeed() != nswind) {
			mySmoke.setWindSpeed(nswind);
			// A running plume is cleared and refilled so old puffs do not keep drifting with the
			// previous wind.
			if(mySmoke.isPlay()) {
				mySmoke.clearPuffs();
				mySmoke.saturate();
			}
		}
		
		validatePlay();
		updateLight();
	}

	private void updateLight () {
		float[] dst = mySmoke.requestColorTransform();
		// The color transform for distance 7000 is written into the smoke's buffer and then
		// applied.
		stageModel.findColorTransform(dst, DISTANCE);
		mySmoke.applyColorTransform();
	}

	private void validatePlay() {
		// debugPlayAlways bypasses the schedule but still requires isPlay().
		boolean want = isPlay() && (RsUtil.equal(myFireMonitor.getState(), "ok") || debugPlayAlways);
		if (mySmoke.isPlay() != want) {
			// In the smooth path, smoothPlay and smoothStop handle the change. The instant path
			// fills or empties the puffs first and then sets the play flag directly.
			if (mySmoothSwitch) {
				if (want) {
					mySmoke.smoothPlay();
				}
				else {
					mySmoke.smoothStop();
				}
			}
			else {
				if(want) {
					mySmoke.saturate();
				} else {
					mySmoke.clearPuffs();
				}
				mySmoke.setPlay(want);
			}
		}
	}
}
