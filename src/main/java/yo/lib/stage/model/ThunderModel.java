/*
 * Runs a thunderstorm on a timer that is active only while the weather has a thunderstorm and the
 * stage is playing. YoStageModel feeds both conditions through update() and setPlay(). Each timer
 * tick strikes one bolt and schedules the next one after a random delay. Bolts stay in myBolts
 * from strike until their finish callback. Their flash edges refresh the light model and are
 * re-sent as ThunderboltEvents. The sound pool is created only when the first bolt strikes and a
 * sound manager exists.
 */
package yo.lib.stage.model;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.Timer;

import yo.lib.stage.model.thunder.Thunderbolt;
import yo.lib.stage.model.thunder.ThunderboltEvent;

/**
 * While the weather has a thunderstorm and the stage plays, strikes thunderbolts at random
 * intervals and tells of their start, flash and finish.
 */
public class ThunderModel {
	public static final String[] SOUNDS = {"yolib/thunder_1.ogg", "yolib/thunder_2.ogg"};
	public Signal onStart = new Signal();
	public Signal onFlashStart = new Signal();
	public Signal onFlashEnd = new Signal();
	public Signal onFinish = new Signal();
	private YoStageModel myModel;
	/**
	 * The delay set here is replaced by a random one in scheduleNext before each start.
	 */
	private Timer myTimer = new Timer(1000, 1);
	private ArrayList<Thunderbolt> myBolts = new ArrayList<Thunderbolt>();
	private boolean myIsStorm;
	private boolean myIsPlay;
	private RsSoundPool mySoundPool;

	public ThunderModel(YoStageModel model) {
		myModel = model;
		myTimer.onTick.add(onTimerTick);
	}

	public void dispose() {
		myTimer.stop();
		myTimer.onTick.remove(onTimerTick);
		while (!myBolts.isEmpty()) myBolts.get(0).dispose();
		if (mySoundPool != null) mySoundPool.dispose();
	}

	void update() {
		myIsStorm = myModel.getWeather().sky.thunderstorm.have();
		updateTimer();
	}

	void setPlay(boolean value) {
		myIsPlay = value;
		if (mySoundPool != null) mySoundPool.setPlay(value);
		updateTimer();
	}

	private void updateTimer() {
		boolean run = myIsStorm && myIsPlay;
		// When the timer already matches the wanted state nothing happens, so repeated weather
		// updates during a storm do not restart the pending delay.
		if (myTimer.isRunning() == run) return;
		if (run) scheduleNext();
		else myTimer.stop();
	}

	private void scheduleNext() {
		myTimer.reset();
		// The delay falls between 2000 and 15000 ms.
		myTimer.setDelay((long) (2000 + Math.random() * 13000));
		myTimer.start();
	}

	private EventListener onTimerTick = new EventListener() {
		public void onEvent(Event e) {
			strike();
			scheduleNext();
		}
	};

	/**
	 * Starts one bolt; a stronger bolt is nearer, so its sound follows sooner.
	 */
	public Thunderbolt strike() {
		// Power is in 0.3 to 1. Power 1 gives 300 and 500 ms for the last two constructor
		// arguments; power 0.3 gives 160 and 4000 ms.
		float power = 0.3f + (float) Math.random() * 0.7f;
		Thunderbolt bolt = new Thunderbolt(power, 0, (long) (100 + 200 * power), (long) (500 + 5000 * (1 - power)));
		// Pan is in -1 to 1, and the bolt's sound uses the same pan.
		bolt.pan = (float) (Math.random() * 2 - 1);
		if (myModel.soundManager != null) {
			if (mySoundPool == null) {
				mySoundPool = new RsSoundPool(myModel.soundManager);
				// A new pool takes the current play state, so a bolt struck while paused does not
				// start its sound.
				mySoundPool.setPlay(myIsPlay);
			}
			bolt.sound = mySoundPool.requestSound(SOUNDS[(int) (Math.random() * SOUNDS.length)]);
			bolt.sound.volume = power;
			bolt.sound.pan = bolt.pan;
		}
		bolt.onFlashStart = onBoltFlashStart;
		bolt.onFlashEnd = onBoltFlashEnd;
		bolt.onFinish = onBoltFinish;
		myBolts.add(bolt);
		onStart.dispatch(new ThunderboltEvent("start", bolt));
		bolt.start();
		return bolt;
	}

	private Thunderbolt.Callback onBoltFlashStart = new Thunderbolt.Callback() {
		public void run(Thunderbolt b) {
			// The light model is told at both flash edges, so colours that depend on isFlash are
			// recomputed when the flash starts and again when it ends.
			myModel.light.onThunderChange();
			onFlashStart.dispatch(new ThunderboltEvent("flashStart", b));
		}
	};

	private Thunderbolt.Callback onBoltFlashEnd = new Thunderbolt.Callback() {
		public void run(Thunderbolt b) {
			myModel.light.onThunderChange();
			onFlashEnd.dispatch(new ThunderboltEvent("flashEnd", b));
		}
	};

	private Thunderbolt.Callback onBoltFinish = new Thunderbolt.Callback() {
		public void run(Thunderbolt b) {
			myBolts.remove(b);
			onFinish.dispatch(new ThunderboltEvent("finish", b));
		}
	};

	public boolean isFlash() {
		for (Thunderbolt b : myBolts) if (b.isFlash()) return true;
		return false;
	}

	/**
	 * White cover of a flash, by the power of the strongest flashing bolt; 0 without a flash.
	 */
	public float findFlashCoverAlpha() {
		float result = 0;
		// The cover is half the strongest flashing power, so it is at most 0.5. For example,
		// flashing bolts of power 0.4 and 0.9 give 0.45.
		for (Thunderbolt b : myBolts) if (b.isFlash()) result = Math.max(result, 0.5f * b.getPower());
		return result;
	}
}
