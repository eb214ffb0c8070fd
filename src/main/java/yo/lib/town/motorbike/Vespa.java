/*
 * Sets fixed motorbike geometry, acceleration, speed range, an optional headlight and a horn sound
 * set. Every offset is a pixel value multiplied by the landscape vector scale times 0.35.
 */
package yo.lib.town.motorbike;

import rs.lib.Range;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.car.CarSound;
import yo.lib.town.street.StreetLife;

public class Vespa extends Motorbike {
	
	private static final float ACCELERATION = 0.0001f;

	public Vespa(StreetLife streetLife) {
		super(streetLife, "VespaSymbol");
		
		Landscape landscape = streetLife.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		
		float vectorScale = landscape.getVectorScale();
		// With vectorScale 2, identityScale is 0.7, so the width is 112 and the driver sits at
		// (-21, -50.4).
		float identityScale = vectorScale*DEFAULT_IDENTITY_SCALE;
		
		myIdentityWidth = 160f*identityScale;
		
		myDriverSitPoint = new Point(-30*identityScale, -72*identityScale);
		myPassengerSitPoint = new Point(-60*identityScale, -72*identityScale);
		
		myPreferredAcceleration = ACCELERATION*vectorScale;
		mySpeedRange = new Range(0.06f*vectorScale, 0.15f*vectorScale);
		
		DisplayObject headLight = spriteTree.buildDobForKey("HeadLight");
		// The headlight is optional; without that sprite key no light is attached.
		if(headLight != null) {
			headLight.setX(42*identityScale);
			headLight.setY(-91*identityScale);
			
			setHeadLightMc(headLight);
		}

		myGroundLightPoint = new Point(170*identityScale, -20*identityScale);
		
		hornSoundNames = CarSound.CUTE;		
				
	}

}
