/*
 * Animates life behind a window as an endless chain of scripts. A random delay runs first, then
 * one randomly chosen action (a figure walking past, a figure coming to the window, or a cat on
 * the sill), then another delay once that action finishes. myScript holds the script last started
 * in the chain, and doContentPlay and makeTapSound act on it. Each script object is created on
 * first use, wired to its finish listener once and then reused. A cancelled script ends the chain,
 * which is what detach() relies on. Taps may play a sound but are never reported as handled.
 */
package yo.lib.town.house.window;

import rs.lib.Range;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.sound.RsSoundPool;
import rs.lib.texture.SpriteTree;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.House;

public class ClassicWindowBox extends WindowBox {
	/**
	 * The delay between actions ranges from half a second to two minutes.
	 */
	private static final Range DELAY_RANGE = new Range(500, 2 * 60 * 1000);

	private Script myScript;
	private DelayScript myDelayScript;
	private PassThroughScript myPassThroughScript;
	private ComeOutScript myComeOutScript;
	private CatSillScript myCatSillScript;

	private static final String[] PROFILE_NAMES = new String[] { "ManThinProfile", "ManThickProfile", "WomanOnionProfile",
			"WomanShortHairProfile" };
	private static final String[] FRONT_NAMES = new String[] { "ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront" };
	private static final String[] HALLOWEEN_NAMES = new String[] { "Skeleton" };

	public ClassicWindowBox(Window window) {
		super(window);
		window.setBox(this);
		myInvalidateOnContentVisible = false;
	}

	@Override
	protected void doDispose() {
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		// When play starts with nothing in the chain, the chain begins with a delay. Otherwise the
		// current script is paused or resumed.
		if (value && myScript == null) startDelay();
		if (myScript != null) myScript.setPlay(value);
	}

	@Override
	public void attach() {
	}

	@Override
	public void detach() {
		// The delay script is dropped along with its listener. A running script is cancelled so
		// that its finish listener does not restart the chain.
		if (myDelayScript != null) {
			myDelayScript.onFinishSignal.remove(onDelayFinish);
			myDelayScript = null;
		}

		if (myScript != null) {
			if (myScript.isRunning()) myScript.cancel();
			myScript = null;
		}
	}

	private EventListener onDelayFinish = new EventListener() {
		@Override
		public void onEvent (Event e) {
			if (((Script.ScriptEvent)e).script.isCancelled()) return;
			startNextAction();
		}
	};

	private void startDelay() {
		if (myDelayScript == null) {
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			// 1000 is only the first delay; it is overwritten below on every call.
			myDelayScript = new DelayScript(1000);
			myDelayScript.setTicker(ticker);
			myDelayScript.onFinishSignal.add(onDelayFinish);
		}
		myDelayScript.setPlay(myIsPlay);

		long ms = (long)RandomUtil.range(DELAY_RANGE);
		myDelayScript.setDelay(ms);

		myScript = myDelayScript;
		myScript.start();
	}

	private EventListener onActionFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			if (((Script.ScriptEvent)e).script.isCancelled()) return;
			startDelay();
		}
	};

	private void startNextAction() {
		Runnable r;
		float r0 = (float) Math.random();
		// The thresholds give 70% pass-through, 20% come-out and 10% cat; for example, 0.8 selects
		// come-out.
		if (r0 < 0.7) r = startPassThrough;
		else if (r0 < 0.9) r = startComeOut;
		else r = startCatSill;

		r.run();
	}

	@Override
	public boolean handleWindowTap(boolean longOnly) {
		makeTapSound(longOnly);
		return false;
	}

	private Runnable startPassThrough = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			SpriteTree tree = house.getSpriteTree();
			float vs = house.getLandscape().getVectorScale();
			PassThroughScript s = null;
			if (myPassThroughScript == null) {
				Ticker ticker = house.getTicker();
				s = myPassThroughScript = new PassThroughScript(ClassicWindowBox.this);
				s.setTicker(ticker);
				s.onFinishSignal.add(onActionFinish);
			} else {
				s = myPassThroughScript;
			}

			s.setPlay(myIsPlay);

			float h = 2 * myWindow.distanceScale * vs;

			String name = PROFILE_NAMES[(int) (PROFILE_NAMES.length * Math.random())];
			// When the day reports notable date 1, a HALLOWEEN_NAMES figure replaces the profile.
			// Its offset h is reduced by a random amount of up to 10 * distanceScale * vs, and it
			// is mirrored half the time.
			boolean hallow = myWindow.getRoom().getHouse().getLandscape().getStageModel().getDay().isNotableDate(1);
			boolean mirror = false;
			if (hallow) {
				name = HALLOWEEN_NAMES[(int) (HALLOWEEN_NAMES.length * Math.random())];
				h -= 10 * myWindow.distanceScale * Math.random() * vs;
				mirror = Math.random() < 0.5;
			}

			DisplayObject dob = tree.buildDobForKey(name);
			float scale = myWindow.distanceScale;
			dob.setScaleX(scale);
			dob.setScaleY(scale);
			if (mirror) dob.setScaleX(-dob.getScaleX());
			dob.setY(getHeight() + h);
			s.setMc(dob);
			s.speed = RandomUtil.range2(25, 25) * vs;
			// In 5% of cases the speed is redrawn with range2(50, 50) instead.
			if (Math.random() < 0.05) s.speed = RandomUtil.range2(50, 50) * vs;

			s.left = 0;
			s.right = getWidth();

			// A coin toss reverses direction by flipping both the sprite and the sign of speed.
			// Combined with the earlier mirror, the two flips can cancel each other out.
			if (Math.random() > 0.5) {
				dob.setScaleX(-dob.getScaleX());
				s.speed = -s.speed;
			}

			// Scaled after the sign is set, so the direction is kept.
			s.speed *= myWindow.distanceScale;

			myScript = s;
			myScript.start();
		}
	};

	private Runnable startComeOut = new Runnable() {
		@Override
		public void run() {
			House house = myWindow.getHouse();
			SpriteTree tree = house.getSpriteTree();
			float vs = house.getLandscape().getVectorScale();
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			ComeOutScript s;
			if (myComeOutScript == null) {
				s = myComeOutScript = new ComeOutScript(ClassicWindowBox.this);
				s.setTicker(ticker);
				s.onFinishSignal.add(onActionFinish);
			} else {
				s = myComeOutScript;
			}

			s.setPlay(myIsPlay);

			String name = FRONT_NAMES[(int) (FRONT_NAMES.length * Math.random())];
			// 2 for a woman, 1 for a man
			s.subjectType = name.indexOf("Woman") == 0 ? 2 : 1;

			float y = -2 * myWindow.distanceScale * vs;

			boolean hallow = myWindow.getRoom().getHouse().getLandscape().getStageModel().getDay().isNotableDate(1);
			s.flip = false;
			if (hallow) {
				name = HALLOWEEN_NAMES[(int) (HALLOWEEN_NAMES.length * Math.random())];
				if (Math.random() < 0.5) s.flip = true;
			}

			DisplayObject dob = tree.buildDobForKey(name);
			s.symbolScale = myWindow.distanceScale;
			s.setMc(dob);
			s.left = 0;
			s.right = getWidth();

			// Both heights are getHeight() minus 2 * distanceScale * vs.
			s.y1 = s.y2 = getHeight() + y;

			myScript = s;
			myScript.start();
		}
	};

	private Runnable startCatSill = new Runnable() {
		@Override
		public void run() {
			SpriteTree tree = myWindow.getHouse().getSpriteTree();
			Ticker ticker = myWindow.getRoom().getHouse().getTicker();
			CatSillScript s = myCatSillScript;
			if (s == null) {
				s = myCatSillScript = new CatSillScript(ClassicWindowBox.this);
				s.setTicker(ticker);
				s.onFinishSignal.add(onActionFinish);
			}

			s.setPlay(myIsPlay);

			DisplayObject dob = tree.buildDobForKey("CatShadow");
			float scale = myWindow.distanceScale;
			dob.setScaleX(scale);
			dob.setScaleY(scale);
			if (Math.random() > 0.5) dob.setScaleX(-dob.getScaleX());
			s.setMc(dob);

			s.left = 0;
			s.right = getWidth();

			// y1 is getHeight() plus the sprite's own height, and y2 is getHeight() itself.
			s.y1 = getHeight() + rs.lib.display.DisplayUtil.hackGetHeight(dob);
			s.y2 = getHeight();

			myScript = s;

			myScript.start();
		}
	};

	/**
	 * Scratch point reused for the pan calculation.
	 */
	private Point myTempPoint = new Point();

	private void makeTapSound(boolean isLongTap) {
		// No sound plays without a current script or a sound pool, for long taps, or for the delay
		// and pass-through scripts, which yield no tapSoundName here.
		if (myScript == null) return;
		Landscape landscape = myWindow.getRoom().getHouse().getLandscape();
		RsSoundPool pool = landscape.getYoStage().getSoundPool();
		if (pool == null) return;
		String soundName = null;
		if (!isLongTap) {
			if (myScript == myComeOutScript) soundName = myComeOutScript.tapSoundName;
			else if (myScript == myCatSillScript) soundName = myCatSillScript.tapSoundName;
		}

		if (soundName != null) {
			RsSoundPool.Sound s = pool.requestSound("yolib/" + soundName);
			myTempPoint.x = 0;
			Point globalPoint = DisplayUtil.localToGlobal(this, myTempPoint);
			Point landscapePoint = DisplayUtil.globalToLocal(landscape, globalPoint);
			// Pan maps the window's left edge across the landscape to -1..1. At three quarters of
			// the landscape width this gives 0.75 * 2 - 1 = 0.5.
			s.pan = Math.min(1, Math.max(-1, landscapePoint.x / landscape.getWidth() * 2 - 1));
			s.volume = Math.min(1, Math.max(0, 0.2f));
			s.start();
		}
	}
}
