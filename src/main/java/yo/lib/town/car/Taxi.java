/*
 * Builds a taxi sprite with a fixed scaled width, wheel radius, headlight position and horn.
 * updateLight also lights the roof sign.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Taxi extends Car {
	private static final float WHEEL_RADIUS = 12.85f;
	
	public Taxi(StreetLife lifestyle) {		
		super(lifestyle, "TaxiSymbol");
		
		Landscape landscape = lifestyle.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();
		float maximumImageSize = 0.85f;
		float scale = vectorScale * maximumImageSize;
		
		myIdentityWidth = 174 * scale;
		setWheelRadius(WHEEL_RADIUS * scale);
		
		DisplayObject headLightMc = spriteTree.buildDobForKey("HeadLight");
		headLightMc.setX(85 * scale);
		headLightMc.setY(-34 * scale);
		setHeadLightMc(headLightMc);
		hornSoundNames = new String[]{ "honk-chrysler" };
	}

	@Override
	protected void updateLight() {
		super.updateLight();
		
		// The roof sign, if present, gets myAirLight rather than the body light. It is looked up
		// by name on every light update.
		DisplayObject lightMc = getChildByName("taxi_light");
		if(lightMc != null) {
			lightMc.setColorTransform(myAirLight);
		}
	}
}
