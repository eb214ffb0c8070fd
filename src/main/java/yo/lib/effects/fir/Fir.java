/*
 * Models a fir tree whose sprays sway on a shared ticker, with optional snow pieces and an
 * optional garland. The constructor sorts the container's children by name into a garland, the
 * trunk, snow pieces and leaves, and wraps each leaf in a FirSpray. setPlay toggles the garland,
 * the sprays and the tick listener together, while setWindSpeedMs derives sway factors and a stick
 * force. The stick runs only while playing with nonzero wind. updateLight pushes colour transforms
 * down to the trunk, snow, sprays and garland.
 */
package yo.lib.effects.fir;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.time.Ticker;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.effects.garland.Garland;
import yo.lib.stage.landscape.monitors.NewYearMonitor;

/**
 * Fir tree effect: swaying sprays, optional snow and an optional garland.
 */
public class Fir {
	
	/**
	 * Whole-tree bending driven by the wind force; it animates only when validateTimer allows it.
	 */
	private VerticalStick myStick; 
	private ArrayList<FirSpray> mySprays;
	private ArrayList<DisplayObject> mySnows;
	private Garland myGarland;
	private DisplayObjectContainer myContainer;
	private boolean myIsPlay = false;
	/**
	 * Signed wind speed; its sign sets the direction of the stick force and its magnitude sets the
	 * sway factors.
	 */
	private float myWindSpeedMs = 0;
	private float myAmplitudeFactor = 0;
	private float mySpeedFactor = 0;
	private Ticker myTicker;
	private NewYearMonitor myNewYearMonitor;
	
	public Fir(DisplayObjectContainer container, Ticker tiker, boolean isSnow, NewYearMonitor newYearMonitor) {
		myContainer = container;
		myTicker = tiker;
		myNewYearMonitor = newYearMonitor;
		
		myStick = new VerticalStick(myContainer);
		myStick.setName(container.name);
		myStick.setTensionK(20);
		myStick.setSpeedDragFactor(0.9F);
		myStick.maxAngle = 10;
		
		mySprays = new ArrayList<FirSpray>(); 
		mySnows = new ArrayList<DisplayObject>(); 
		
		ArrayList<DisplayObject> leaves = new ArrayList<DisplayObject>();
		int size = myContainer.children.size();
		for(int i = 0; i < size; i++) {
			DisplayObject c = myContainer.getChildAt(i);
			if(c == null) continue;
			// Only the first child named "garland" becomes a Garland; later ones are neither
			// wrapped nor treated as leaves.
			if(RsUtil.equal(c.name, "garland")) {
				if(myGarland == null) {
					myGarland = new Garland((DisplayObjectContainer)c, myTicker);
					myGarland.setNewYearMonitor(myNewYearMonitor);
					// Always false here, because play can only start after construction.
					myGarland.setPlay(isPlay());
				}
			}
			else if(RsUtil.equal(c.name, "trunk")) continue;
			else if(c.name.indexOf("snow") == 0) {
				// Snow pieces are hidden when snow is off and are then not tracked, so updateLight
				// never recolours them.
				c.setVisible(isSnow);
				if(isSnow) mySnows.add(c);
			}
			else leaves.add(c);
		}
		
		size = leaves.size();
		for(int i = 0; i < size; i++) {
			DisplayObject leaf = leaves.get(i);
			FirSpray spray = new FirSpray(this, leaf, isSnow);
			// Sprays get different speeds so they don't sway in step.
			spray.speed = RandomUtil.range2(0.5f,1);
			spray.amplitude = 2;
			mySprays.add(spray);
		}
		
	}
	
	public void dispose() {
		myStick.dispose();
		myStick = null;
		myTicker.onTick.remove(tick);
		if(myGarland != null) {
			myGarland.dispose();
			myGarland = null;
		}
		if(mySprays != null) {
			int size = mySprays.size();
			for(int i = 0; i < size; i++) {
				mySprays.get(i).dispose();
			}
			mySprays = null;
		}
	}
	
	public void setPlay(boolean value) {
		if(myIsPlay != value) {
			myIsPlay = value;
			// Must follow the flag update, because validateTimer reads myIsPlay.
			validateTimer();
			if(myGarland != null) myGarland.setPlay(value);
			int size = mySprays.size();
			for(int i = 0; i < size; i++) {
				mySprays.get(i).setPlay(value);	
			}
			if(myIsPlay) {
				myTicker.onTick.add(tick);
			}
			else {
				myTicker.onTick.remove(tick);
			}
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	private void validateTimer() {
		// Stops the stick when there is no wind even while playing.
		boolean v = myIsPlay && myWindSpeedMs != 0;
		myStick.setPlay(v);
	}

	public void setWindSpeedMs(float windSpeedMs) {
		if(myWindSpeedMs != windSpeedMs) {
			myWindSpeedMs = windSpeedMs;
			float v = Math.abs(windSpeedMs);
			// Maps the absolute wind speed with the bounds 2..10 onto 0.1..1 for speed and 0.2..1
			// for amplitude.
			mySpeedFactor = MathUtil.linearReflection(v, 2, 10, 0.1F, 1);
			myAmplitudeFactor = MathUtil.linearReflection(v, 2, 10, 0.2F, 1);
			validateTimer();
			updateStickForce();
		}
	}
	
	private void updateStickForce() {
		// Force grows as 1.2·|w|^1.5 with the sign of w kept; for w = -4 that is 4^1.5 = 8, then
		// 9.6, so the force is -9.6.
		float v = (float)(1.2f * Math.pow(Math.abs(myWindSpeedMs), 1.5));
		if(myWindSpeedMs < 0) v = -v;
		myStick.setForce(v);
	}
	
	public void updateLight(float[] trunkCTV, float[] snowCTV, float[] leavesCTV, boolean isNight) {
		// Looked up by name on each call, because the trunk is not stored.
		DisplayObject trunk = myContainer.getChildByName("trunk");
		CtvUtil.fill(trunk, trunkCTV);
		int size = mySnows.size();
		for(int i = 0; i < size; i++) {
			DisplayObject snow = mySnows.get(i);
			CtvUtil.fill(snow, snowCTV);
		}
		
		size = mySprays.size();
		for(int i = 0; i < size; i++) {
			FirSpray spray = mySprays.get(i);
			spray.updateLight(trunkCTV, snowCTV, leavesCTV, isNight);
		}
		if(myGarland != null) myGarland.updateLight(leavesCTV, isNight);
	}
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			float dt = myTicker.lastDeltaMs;
			int n = mySprays.size();
			for(int i=0;i<n;i++) {
				FirSpray spray = mySprays.get(i);
				// Advances the phase in degrees converted to radians; for speed 0.75, factor 1, dt
				// 16 and slowFactor 1: 0.75·16·0.2·π/180 ≈ 0.042 rad.
				spray.phase += (float)(spray.speed * mySpeedFactor * dt * 0.2 * Math.PI / 180 / D.slowFactor);
				// Rotation swings between ±amplitude·myAmplitudeFactor, that is ±2 at full wind.
				spray.setRotation((float)(Math.sin(spray.phase) * spray.amplitude * myAmplitudeFactor));
			}
		}	
	};

	public NewYearMonitor getNewYearMonitor() {
		return myNewYearMonitor;
	}

	public Ticker getTicker() {
		return myTicker;
	}

}
