/*
 * Configures a bus car: a wider body, its own wheel radius, scaled head light placement, a bus
 * horn sound and state-dependent touch sounds.
 */
package yo.lib.town.car;

import rs.lib.Range;
import rs.lib.pixi.DisplayObject;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Bus extends Car {
	public Bus(StreetLife streetLife) {
		super(streetLife, "BusSymbol");

		Landscape l = streetLife.getLandscape();
		SpriteTree sp = l.getLand().spriteTree;
		float ts = l.getVectorScale() * TOWN_CAR_IDENTITY_SCALE;
		myIdentityWidth = 380.0f * ts;
		setWheelRadius(WHEEL_RADIUS * ts);

		// Replaces the default speed range set by Car's constructor with a fixed 0.1 scaled, so
		// every bus drives at the same preferred speed.
		mySpeedRange.set(SPEED_RANGE.getStart() * ts, SPEED_RANGE.getEnd() * ts);

		DisplayObject m = sp.buildDobForKey("HeadLight");
		m.setX(189.0f * ts);
		m.setY(-32.0f * ts);
		setHeadLightMc(m);

		hornSoundNames = new String[] {"honk-bus"};
	}

	@Override
	protected void doTouchSound() {
		// State 2 plays applause; other states play the ouch sound.
		if (myState == 2) {
			honk("bus_applause");
		} else {
			honk("bus_ouch");
		}
	}

	private static final float WHEEL_RADIUS = 23.2f;
	@SuppressWarnings("SpellCheckingInspection")
	private static final Range SPEED_RANGE = new Range(0.1f, 0.1f);
}
