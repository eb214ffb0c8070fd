/*
 * Sets up a small car sprite with an optional police appearance. The constructor positions the
 * headlight. doInitVehicle picks a colour, shows or hides the police logo and, for police cars,
 * attaches a beacon light that doRemoved disposes. updateLight and setDirection keep the police
 * parts visible, lit and mirrored to match the police flag.
 */
package yo.lib.town.car;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Sprite;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;

import yo.lib.effects.beaconLight.BeaconLight;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Fiat500 extends Car {
	/**
	 * Appearance settings for police car
	 */
	public boolean police = false;

	public Fiat500(StreetLife lifestyle) {
		super(lifestyle, "Fiat500Symbol");
		
		Landscape landscape = lifestyle.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();
		float maximumImageSize = 0.85f;
		// Every offset below is in art units times this scale; for example, a vectorScale of 2
		// gives a scale of 1.7, so the headlight sits at x = 63 * 1.7 = 107.1.
		float scale = vectorScale * maximumImageSize;
		
		myIdentityWidth = 130 * scale;
				
		DisplayObject headLightMc = spriteTree.buildDobForKey("HeadLight");
		headLightMc.setX(63 * scale);
		headLightMc.setY(-25 * scale);
		setHeadLightMc(headLightMc);
	}
	
	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
				
		// -1 means no colour was assigned before initialisation, so a colour is chosen here: fixed
		// dark blue for police, otherwise a random entry of CarColor.BUG.
		if(myColor == -1) {
			if(police) {
				this.setColor(0x294A82);
			} else {
				this.setColor(RandomUtil.intArrayValue(CarColor.BUG));
			}
		}
		hornSoundNames = CarSound.CUTE;
		
		// Runs for every car, so a car that is not police also gets its logo hidden.
		this.updatePoliceLogoDirection();
		
		Landscape landscape = myStreetLife.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();		
		float maximumImageSize = 0.85f;
		float scale = vectorScale * maximumImageSize;

		if(police) {
			// The beacon is built from two sprites and mounted on the roof: 5 units left of the
			// origin and 65 up, both scaled.
			BeaconLight beaconLight = new BeaconLight((Sprite)spriteTree.buildDobForKey("BeaconLight_Lamp"), (Sprite)spriteTree.buildDobForKey("BeaconLight_Ray")) ;
			myBeaconLight = beaconLight;
			this.getContainer().addChild(beaconLight);
			beaconLight.name = "beaconLight_mc";
			beaconLight.setVectorScale(scale);
			beaconLight.setRayLength(150 * scale);
			beaconLight.setAngleDelta(20);
			beaconLight.setX(-5 * scale);
			beaconLight.setY(-65 * scale);
		}

	}

	@Override
	protected void doRemoved() {
		// The beacon exists only on police cars, hence the null check. Clearing the field keeps a
		// second removal from disposing it twice.
		if(myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		super.doRemoved();
	}
	
	@Override
	public void setDirection(int direction) {
		// An unchanged direction skips the base call and the logo update.
		if(this.getDirection() != direction) {
			super.setDirection(direction);

			if(police) {
				this.updatePoliceLogoDirection();
			}
		}
	}

	@Override
	protected void updateLight() {
		super.updateLight();
		
		boolean police = this.police;

		// Each police-only part is found by name, hidden unless police, and tinted with the
		// current light so it matches the body.
		DisplayObject flasher = this.getContainer().getChildByName("flasher");
		if(flasher != null) {
			flasher.setVisible(police);
			flasher.setColorTransform(myLight);
		}
		
		DisplayObject policeStripe = this.getContainer().getChildByName("policeStripe");
		if(policeStripe != null) {
			policeStripe.setVisible(police);
			policeStripe.setColorTransform(myLight);
		}
		
		DisplayObject policeLogo = this.getContainer().getChildByName("policeLogo");
		if(policeLogo != null) {
			policeLogo.setVisible(police);
			policeLogo.setColorTransform(myLight);
		}
	}
	
	@Override
	protected void doTouchSound() {
		if(!police) {
			super.doTouchSound();
		} else {
			// Police cars never use the base horn: state 2 plays the radio sound and any other
			// state plays the siren.
			if (myState == 2) {
				this.honk("police_radio");
			} else {
				this.honk("police_siren");
			}
		}
	}
	

	private void updatePoliceLogoDirection() {		
		DisplayObject policeLogo = this.getContainer().getChildByName("policeLogo");
		policeLogo.setVisible(police);

		if(police) {
			// Direction 2 keeps the logo unmirrored; any other direction flips it with scaleX -1
			// so the text stays readable.
			policeLogo.setScaleX(this.getDirection() == 2 ? 1 : -1);
		}
	}
}
