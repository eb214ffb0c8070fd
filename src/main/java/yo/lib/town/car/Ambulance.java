/*
 * Builds an ambulance car: it sets the identity width and head light position at construction,
 * then owns a beacon light that exists only while the car is added. Its touch sound depends on the
 * car state.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.texture.SpriteTree;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Ambulance extends Car {
	public Ambulance(StreetLife life) {
		super(life, "AmbulanceSymbol");
		Landscape l = life.getLandscape();
		SpriteTree sp = l.getLand().spriteTree;
		float ts = l.getVectorScale() * Car.TOWN_CAR_IDENTITY_SCALE;
		// All sizes are scaled by the vector scale times the shared town car scale, so art matches
		// other cars at any landscape scale.
		myIdentityWidth = 162.0f * ts;
		DisplayObject g = sp.buildDobForKey("HeadLight");
		g.setX(67.5f * ts);
		g.setY(-27.0f * ts);
		setHeadLightMc(g);
	}

	@Override
	protected void doAdded() {
		super.doAdded();

		Landscape l = myStreetLife.getLandscape();
		SpriteTree sp = l.getLand().spriteTree;
		float vs = l.getVectorScale() * Car.TOWN_CAR_IDENTITY_SCALE;

		// The beacon is built from lamp and ray sprites and sits on the car's container, so it
		// moves with the body.
		BeaconLight b = new BeaconLight(
				(Sprite)sp.buildDobForKey("BeaconLight_Lamp"),
				(Sprite)sp.buildDobForKey("BeaconLight_Ray")
		);
		myBeaconLight = b;
		DisplayObjectContainer container = getContainer();
		container.addChild(b);
		b.name = "beaconLight_mc";
		b.setVectorScale(vs);
		b.setRayLength(150.0f * vs);
		b.setAngleDelta(20.0f);

		b.setX(15 * vs);
		b.setY(-86 * vs);

		// Applies the current beacon flag at once, so a beacon switched on before adding shows
		// immediately.
		updateBeaconVisibility();

	}

	@Override
	protected void doRemoved() {
		if (myBeaconLight != null) {
			// The beacon is disposed before super so it is released while the container still
			// exists.
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		super.doRemoved();
	}

	@Override
	protected void doTouchSound() {
		// State 2 plays the siren; every other state plays the honk.
		if (myState == 2) {
			honk("ambulance_siren");
		} else {
			honk("ambulance_honk");
		}
	}
}
