/*
 * Spawns heart sprites above a man and animates them on the stage ticker: start subscribes to the
 * ticker, and dispose unsubscribes and removes every heart still shown. Each tick, while the man
 * plays, may add a heart, then raises and fades every heart by its age and drops it once it is
 * older than LIFE_MS. myHearts and myAges are parallel lists sharing indexes.
 */
package yo.lib.town.man;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.time.Ticker;

/**
 * Lets little hearts rise from a man's head and fade, one every 0.5-2 s.
 */
public class ManHeartsController {
	private static final float LIFE_MS = 2000;
	private Man myMan;
	private Ticker myTicker;
	/**
	 * Starts at 0, so the first tick with a positive dt adds a heart at once.
	 */
	private float myNextMs = 0;
	private ArrayList<DisplayObject> myHearts = new ArrayList<DisplayObject>();
	private ArrayList<Float> myAges = new ArrayList<Float>();

	private EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Ticks are skipped while the man is paused, so hearts freeze with him.
			if (myMan.isPlay()) tick(myTicker.lastDeltaMs);
		}
	};

	public ManHeartsController(Man man) {
		myMan = man;
	}

	public void start() {
		myTicker = myMan.getLandscape().getStageModel().ticker;
		myTicker.onTick.add(onTick);
	}

	public void dispose() {
		if (myTicker != null) myTicker.onTick.remove(onTick);
		for (int i = 0; i < myHearts.size(); i++) {
			DisplayObject heart = myHearts.get(i);
			if (heart.parent != null) heart.parent.removeChild(heart);
		}
		myHearts.clear();
		myAges.clear();
	}

	private void tick(float dt) {
		myNextMs -= dt;
		if (myNextMs < 0) {
			myNextMs = 500 + 1500 * (float)Math.random();
			addHeart();
		}
		// A man with no height yet uses 50.
		float height = myMan.getHeight() > 0 ? myMan.getHeight() : 50;
		// Walks backwards so that removing an entry does not skip the next one.
		for (int i = myHearts.size() - 1; i >= 0; i--) {
			float age = myAges.get(i) + dt;
			DisplayObject heart = myHearts.get(i);
			if (age > LIFE_MS) {
				if (heart.parent != null) heart.parent.removeChild(heart);
				myHearts.remove(i);
				myAges.remove(i);
				continue;
			}
			myAges.set(i, age);
			// With height 50 and age 1000 ms a heart is at y -75 with alpha 0.5; it climbs from
			// one to two heights over its life.
			heart.setY(-height * (1 + age / LIFE_MS));
			heart.setAlpha(1 - age / LIFE_MS);
		}
	}

	private void addHeart() {
		DisplayObject heart = myMan.getLandscape().getLand().spriteTree.buildDobForKey("Heart");
		// Without a heart sprite nothing is added.
		if (heart == null) return;
		// x is spread up to 5 vector-scaled units to either side.
		heart.setX((float)(Math.random() - 0.5) * 10 * myMan.vectorScale);
		myMan.getContainer().addChild(heart);
		myHearts.add(heart);
		myAges.add(0f);
	}
}
