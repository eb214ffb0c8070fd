/*
 * Birds live in their own container, set just above the named sibling, or on top when that sibling
 * is missing. A one-shot timer runs only while the part is attached, playing and in flying
 * weather, and fires after a random 20 to 80 seconds. When no flock is out it spawns 3 to 7 birds
 * off one edge, and the ticker moves them each frame until all have crossed, when they are
 * disposed. Model changes, play changes and each timer shot recheck the conditions to start or
 * stop the timer.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.texture.TextureAtlas;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Now and then by day, without precipitation or strong wind, a small flock flies across the land
 * at vectorHeight, in front of the dob named by aboveName.
 */
public class BirdsPart extends LandscapePart {
	/**
	 * The atlas image name used for every bird.
	 */
	public String birdType = "bird";
	private String myAboveName;
	/**
	 * Flight height in vector units, before scaling.
	 */
	private float myVectorHeight = 500;
	private DisplayObjectContainer myContainer;
	private ArrayList<Sprite> myBirds = new ArrayList<Sprite>();
	/**
	 * Signed, in dob units per second; a positive value flies right.
	 */
	private float mySpeed;
	/**
	 * Fires once per start; updateTimer gives it a random delay before each start.
	 */
	private Timer myTimer = new Timer(1000, 1);

	public BirdsPart(float distance, String name, String aboveName) {
		super(name);
		setDistance(distance);
		myAboveName = aboveName;
		// The made container is the dob but never the content, so children added to this part
		// don't attach.
		myIsAutoContentDob = false;
		myTimer.onTick.add(onTimer);
	}

	public void setVectorHeight(float value) {
		myVectorHeight = value;
	}

	@Override
	protected void doAttachDob() {
		DisplayObjectContainer parent = myParent.getContentDob();
		myContainer = new DisplayObjectContainer();
		myContainer.name = name;
		DisplayObject above = parent.getChildByName(myAboveName);
		// The index after the named sibling puts the birds in front of it; without that sibling
		// they go last, in front of everything.
		parent.addChildAt(myContainer, above != null ? parent.children.indexOf(above) + 1 : parent.children.size());
		myDob = myContainer;
	}

	@Override
	protected void doDetachDob() {
		// Birds are disposed before the container leaves, so a reattach starts without a flock.
		clear();
		myContainer.parent.removeChild(myContainer);
		myContainer = null;
		myDob = null;
	}

	@Override
	protected void doAttach() {
		// Movement follows the stage ticker only while attached.
		stageModel.ticker.onTick.add(tick);
		updateTimer();
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
		myTimer.stop();
	}

	@Override
	protected void doDispose() {
		myTimer.onTick.remove(onTimer);
	}

	@Override
	protected void doPlay(boolean value) {
		updateTimer();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) updateTimer();
	}

	private boolean isFlyingWeather() {
		return stageModel.getAstro().sunMoonState.sunPosition != null && stageModel.getAstro().sunMoonState.sunPosition.elevation > 0
			&& !stageModel.getWeather().sky.precipitation.have() && Math.abs(stageModel.getWindSpeed2d()) < 12;
	}

	private void updateTimer() {
		boolean run = myIsAttached && isPlay() && isFlyingWeather();
		// When the running state doesn't change, a running timer keeps its countdown.
		if (run == myTimer.isRunning()) return;
		if (!run) {
			myTimer.stop();
			return;
		}
		// Reset before the new delay, so each run counts a full random delay; for example,
		// Math.random() of 0.25 gives 20000 + 15000 = 35000 ms.
		myTimer.reset();
		myTimer.setDelay((long) (20000 + Math.random() * 60000));
		myTimer.start();
	}

	private EventListener onTimer = new EventListener() {
		public void onEvent(Event e) {
			// A flock still in the air isn't doubled; updateTimer then decides whether to arm
			// another shot.
			if (myBirds.isEmpty()) spawn();
			updateTimer();
		}
	};

	private void spawn() {
		TextureAtlas atlas = myLandscape.getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas();
		// Without the atlas there is no flock this time.
		if (atlas == null) return;
		float width = myLandscape.getLand().getWidth();
		boolean toRight = Math.random() < 0.5;
		// 40 to 80 vector units per second, signed by direction; for example, a random 0.5 at
		// scale 2 gives 120 per second.
		mySpeed = (toRight ? 1 : -1) * (40 + (float) Math.random() * 40) * getVectorScale();
		int n = 3 + (int) (Math.random() * 5);
		for (int i = 0; i < n; i++) {
			Sprite bird = atlas.createImage(birdType);
			// A negative x scale mirrors the sprite for flights to the left.
			bird.setScaleX(toRight ? 1 : -1);
			// Birds start in a row 20 apart off the edge they fly from: -20, -40 and so on, or
			// width+20, width+40 and so on.
			bird.setX(toRight ? -20 * (i + 1) : width + 20 * (i + 1));
			// Each bird flies within 30 vector units of the flight height, and the result is then
			// scaled.
			bird.setY((myVectorHeight + (float) (Math.random() - 0.5) * 60) * getVectorScale());
			myBirds.add(bird);
			myContainer.addChild(bird);
		}
		// Lit once per flock at this part's distance; model changes during a flight don't relight
		// it.
		setDistanceColorTransform(myContainer, myDistance);
	}

	private void clear() {
		for (Sprite b : myBirds) b.dispose();
		myBirds.clear();
	}

	private EventListener tick = new EventListener() {
		public void onEvent(Event e) {
			if (myBirds.isEmpty() || !isPlay()) return;
			// The step uses the ticker's last frame time; for example, 60 per second over 16 ms
			// moves 0.96.
			float dx = mySpeed * stageModel.ticker.lastDeltaMs / 1000;
			float width = myLandscape.getLand().getWidth();
			boolean out = true;
			for (Sprite b : myBirds) {
				b.setX(b.getX() + dx);
				// Any bird within 30 of the land's span keeps the flock alive.
				if (b.getX() > -30 && b.getX() < width + 30) out = false;
			}
			// The lead bird must be past its starting edge, so a flock still waiting off-screen
			// before entering isn't cleared; a zero step clears nothing.
			if (out && Math.abs(dx) > 0 && (mySpeed > 0 ? myBirds.get(0).getX() > 0 : myBirds.get(0).getX() < width)) clear();
		}
	};
}
