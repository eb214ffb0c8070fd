/*
 * Sways the leaf children of a palm sprite with a sine rotation driven by a 25 ms timer. Each
 * child whose name starts with "leaf" gets its own random starting phase, so the leaves do not
 * move in step. Wind speed sets both the phase advance per tick and the swing amplitude. setPlay
 * starts or stops the timer, and dispose stops it and drops the tick listener.
 */
package yo.lib.landscape.seaside.village;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.Timer;

public class PalmMotion {
	private DisplayObjectContainer mySprite;
	private PalmLeaf[] myLeaves;
	private Timer myTimer;

	private float myWindSpeed = 0;
	private float myAmplitude = 1;

	public PalmMotion(DisplayObjectContainer sprite) {
		mySprite = sprite;
		myTimer = new Timer(25);
		myTimer.onTick.add(tick);
		int n = sprite.children.size();
		ArrayList<PalmLeaf> list = new ArrayList<PalmLeaf>();
		for (int i = 0; i < n; i++) {
			DisplayObject child = sprite.getChildAt(i);
			// An indexOf of 0 means the name begins with "leaf"; all other children are ignored.
			boolean leaf = child.name.indexOf("leaf") == 0;
			if (!leaf)
				continue;
			PalmLeaf palmLeaf = new PalmLeaf(child);
			// The phase starts as a whole number from 0 to 360 and is later fed to Math.sin as
			// radians, so it only scatters the starting positions.
			palmLeaf.phase = (float)Math.round(360.0 * Math.random());
			list.add(palmLeaf);
		}
		myLeaves = list.toArray(new PalmLeaf[list.size()]);
	}

	public void dispose() {
		setPlay(false);
		myTimer.onTick.remove(tick);
	}

	public void setPlay(boolean play) {
		if (play)
			myTimer.start();
		else
			myTimer.stop();
	}

	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			int n = myLeaves.length;
			for (int i = 0; i < n; i++) {
				tickLeaf(myLeaves[i]);
			}
		}
	};

	private void tickLeaf(PalmLeaf leaf) {
		// The advance is proportional to wind speed, so with zero wind every leaf freezes at its
		// current angle.
		leaf.phase += 0.2f * myWindSpeed * Math.PI / 180;
		// The swing is amplitude times 2 degrees converted by pi/180, scaled by the sine of the
		// phase.
		float value = (float) (Math.sin(leaf.phase) * myAmplitude * Math.PI / 180 * 2);
		leaf.dob.setRotation(value);
	}

	public DisplayObjectContainer getSprite() {
		return mySprite;
	}

	public void setWindSpeed(float windSpeed) {
		// Passing the same speed again skips the recomputation.
		if (myWindSpeed == windSpeed)
			return;
		myWindSpeed = windSpeed;
		float mag = Math.abs(windSpeed);
		float k = 0.8f;
		myAmplitude = k * mag;
		
		float amplitudeLimit = 4;
		// The amplitude never drops below 0.8 times 4, which is 3.2. Speed 2 gives 3.2 rather than
		// 1.6, speed 10 gives 8, and a negative speed uses its magnitude.
		if (mag < amplitudeLimit)
			myAmplitude = k * amplitudeLimit;
	}
}
