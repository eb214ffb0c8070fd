/*
 * Builds the seaside scene and runs its sound. doInit puts a sky at the root and fills a
 * Mediterranean-climate season book with mountains, front land, back land, village, sea, seagulls,
 * airplanes and a pumpkin. A sound controller is made only when the stage model has a sound
 * manager; play changes and disposal reach it only if it exists. setupScreenshot adds two fixed
 * lightning bolts to the sky, after preloading their art if needed, and disposal removes them
 * again.
 */
package yo.lib.landscape.seaside;

import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;

import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.landscape.seaside.sea.Sea;
import yo.lib.landscape.seaside.village.Village;
import yo.lib.model.location.climate.ClimateUtil;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.sky.lightening.Lightening;
import yo.lib.stage.sky.lightening.LighteningBox;

public class SeasideLandscape extends Landscape {
	private static final float BIRDS_DISTANCE = 300;
	public ClassicSkyLandscapePart sky;
	public Sea sea;
	private SeasideSoundController mySoundController;
	private boolean myLighteningAdded = false;
	
	public SeasideLandscape() {
		// Parallax is set in the constructor, before doInit adds any parts.
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(200);
	}
	
	protected void doInit() {

		sky = new ClassicSkyLandscapePart("sky", "land");
		getRootPart().add(sky);
		
		LandSeasonBook book = new LandSeasonBook("landSeasonBook");
		book.setClimateId(ClimateUtil.MEDITERRANIAN);
		getLand().add(book);

		book.add(new MountainsPart());
		book.add(new FrontLand());
		
		BackLand backLand = new BackLand();
		// Larger parallax distances put parts further back: back land at 300, village at 500.
		backLand.setParallaxDistance(300);
		book.add(backLand);
		
		Village village = new Village();
		village.setParallaxDistance(500);
		book.add(village);
	

		Sea sea = new Sea();
		book.add(sea);
		this.sea = sea;
		
		BirdsPart birds = new BirdsPart(BIRDS_DISTANCE, "birds", "sea_mc");
		birds.birdType = "seagull";
		book.add(birds);
		birds.setVectorHeight(20);

		AirplanesPart airplanes = new AirplanesPart();
		airplanes.yRange = new Range(400, 750);
		airplanes.distanceRange = new Range(1000, 2500);
		airplanes.identityDistance = 1000;
		airplanes.identityScale = 0.2f;
		airplanes.color = 0x00ffffff;
		book.add(airplanes);
		
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(200);
		pumpkin.x = 677;
		pumpkin.y = 943;
		pumpkin.scaleRadiusPercent = 0.1f;
		
		pumpkin.identityScale = 0.75f;
		book.add(pumpkin);
		
		// The controller is built only when sound is available, so every later use checks it for
		// null.
		if (getStageModel().soundManager != null) {
			mySoundController = new SeasideSoundController(this.getStageModel());
			// The current play state is applied before start() so the first reflectModel already
			// respects it.
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
		
	}
	
	protected void doDispose () {
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
		
		// Only lightning added by setupScreenshot2 is cleared, and only if it was added.
		if (myLighteningAdded) {
			cleanLightening();
		}
		
		super.doDispose();
	}
	
	protected void doContentPlay (boolean value) {
		super.doContentPlay(value);
		if (mySoundController != null) {
			mySoundController.setPlay(value);
		}
	}
	
	public void setupScreenshot (String screenName) {
		final LighteningBox lightening = sky.getView().lightening;
		if (lightening.isPreloaded()) {
			setupScreenshot2();
		}
		else {
			final Task preloadTask = lightening.preload();
			// The listener removes itself before building, so a repeated finish signal cannot add
			// the bolts a second time.
			preloadTask.onFinishSignal.add(new EventListener () {

				public void onEvent(Event event) {
					preloadTask.onFinishSignal.remove(this);
					setupScreenshot2();
				}});
		}
	}
	
	private void setupScreenshot2() {
		// The flag makes repeated screenshot setups add the bolts only once until disposal.
		if (!myLighteningAdded) {
			LighteningBox lightening = sky.getView().lightening;
			
			Lightening p = lightening.createLightening(5);
			lightening.addChild(p);
			// px is the bolt's centre: half the sky width, shifted left by 180 scaled units. With
			// width 1000 and scale 1 this gives 320, and setX then subtracts half the body width
			// to centre it.
			float px = -180 * getVectorScale() + sky.getView().getWidth() * 1/2;
			p.setX(px - p.getBody().getWidth()/2);
			float py = -40*getVectorScale();
			// TV and tablet screens raise the bolt further, by 250 or 180 scaled units, on top of
			// the base offset.
			if (DeviceProfile.isTv) py -= 250 * getVectorScale();
			else if (DeviceProfile.isTablet) py -= 180 * getVectorScale();
			p.setY(py);
			
			p = lightening.createLightening(2);
			lightening.addChild(p);
			px = -120 * getVectorScale() + sky.getView().getWidth() * 1/2;
			p.setX(px - p.getBody().getWidth()/2);
			py = 40*getVectorScale();
			if (DeviceProfile.isTv) py -= 250 * getVectorScale();
			else if (DeviceProfile.isTablet) py -= 180 * getVectorScale();
			p.setY(py);
			
			myLighteningAdded = true;
		}
	}
	
	private void cleanLightening() {
		LighteningBox lightening = sky.getView().lightening;
		// This empties the whole lightning box, not only the two bolts added here.
		lightening.removeChildren();
	}
	
}
