/*
 * Stacks the water layers in a fixed child order and drives their wave sheets from a 33 ms timer
 * that setPlay starts and stops.
 */
package yo.lib.effects.water;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Quad;
import rs.lib.util.Timer;

/**
 * A water surface: the colour sheet, the reflection above it, then the waves and the sun or moon
 * glitter waves; the waves move while playing.
 */
public class Water extends DisplayObjectContainer {
	private Quad myColorSheet = new Quad();
	private DisplayObjectContainer myReflection = new DisplayObjectContainer();
	private WaveSheet myWaveSheet;
	private WaveSheet myMoonWaveSheet;
	private Timer myTimer = new Timer(33);

	public Water() {
		myColorSheet.name = "colorSheet";
		addChild(myColorSheet);
		myReflection.name = "reflection";
		addChild(myReflection);
		// The timer only drives the wave sheets, so sheets set later start moving with no further
		// wiring.
		myTimer.onTick.add(tick);
	}

	private EventListener tick = new EventListener() {
		public void onEvent(Event e) {
			// Each sheet advances by the timer's nominal delay, not by measured time.
			if (myWaveSheet != null) myWaveSheet.tick(myTimer.getDelay());
			if (myMoonWaveSheet != null) myMoonWaveSheet.tick(myTimer.getDelay());
		}
	};

	@Override
	protected void doDispose() {
		myTimer.stop();
		// Stopping and unhooking the timer first means no tick reaches the sheets after they are
		// disposed.
		myTimer.onTick.remove(tick);
		super.doDispose();
	}

	public void setPlay(boolean value) {
		myTimer.setPlay(value);
	}

	public Quad getColorSheet() {
		return myColorSheet;
	}

	public DisplayObjectContainer getReflection() {
		return myReflection;
	}

	public WaveSheet getWaveSheet() {
		return myWaveSheet;
	}

	public void setWaveSheet(WaveSheet sheet) {
		if (myWaveSheet != null) removeChild(myWaveSheet);
		myWaveSheet = sheet;
		// Inserted directly above the reflection, so the sheet draws over it but under the moon
		// sheet, which addChild always puts last.
		if (sheet != null) addChildAt(sheet, children.indexOf(myReflection) + 1);
	}

	public WaveSheet getMoonWaveSheet() {
		return myMoonWaveSheet;
	}

	public void setMoonWaveSheet(WaveSheet sheet) {
		// A replaced sheet is only removed, not disposed.
		if (myMoonWaveSheet != null) removeChild(myMoonWaveSheet);
		myMoonWaveSheet = sheet;
		if (sheet != null) addChild(sheet);
	}
}
