/*
 * Builds the airport scene. The constructor fixes the land parallax distance and a skyline
 * outline, and doInit adds a classic sky part to the root part and collects the scenery parts into
 * one LandSeasonBook attached to the land. An AirportSoundController exists only when the stage
 * model has a sound manager, so doDispose and doContentPlay check for its absence. setupScreenshot
 * places an extra plane on the runway's take-off part.
 */
package yo.lib.landscape.airport;

import rs.lib.actor.Actor2d;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;

import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.landscape.airport.city.City;
import yo.lib.landscape.airport.runaway.PlanePart;
import yo.lib.landscape.airport.runaway.Runaway;
import yo.lib.landscape.airport.terminal.Terminal;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.SkyLine;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;

public class AirportLandscape extends Landscape {
	/**
	 * The parallax distances used below group the parts by depth: 200 for the front parts, 250 for
	 * the lanterns, poles and runway, 280 for the terminal, and 400 for the trees and birds.
	 */
	public static final float DISTANCE_GROUND_FRONT = 10;
	public static final float DISTANCE_TREES = 400;
	private static final float DISTANCE_GROUND_BACK = 250;
	private static final float DISTANCE_PARALLAX_FRONT = 200;
	private static final float BIRDS_DISTANCE = 400;
	
	private LandSeasonBook mySeasonBook;
	public ClassicSkyLandscapePart sky;
	private AirportSoundController mySoundController;
	private Runaway myRunaway;
	
	public AirportLandscape() {
		setParallaxDistanceToLand(DISTANCE_PARALLAX_FRONT);
		
		// Consecutive points that share an x value form vertical steps, so the outline is a
		// stepped profile from x 0 to 960.
		skyLine = new SkyLine(new Point[] {
			new Point(0, 680), 
			new Point(150, 680), 
			new Point(150, 760), 
			new Point(225, 760), 
			new Point(225, 620), 
			new Point(328, 620), 
			new Point(328, 730), 
			new Point(390, 730), 
			new Point(460, 740),
			new Point(460, 780),
			new Point(520, 780), 
			new Point(520, 700), 
			new Point(640, 700), 
			new Point(640, 770), 
			new Point(690, 770), 
			new Point(690, 670), 
			new Point(757, 670), 
			new Point(757, 800), 
			new Point(757, 810), 
			new Point(960, 810)
		});
	}
	
	@Override
	protected void doInit() {
		sky = new ClassicSkyLandscapePart("sky", "land");
		getRootPart().add(sky);
		
		LandSeasonBook book = new LandSeasonBook("landSeasonBook");
		mySeasonBook = book;
		
		AirCoveredPart ground = new AirCoveredPart("ground_mc", DISTANCE_GROUND_FRONT, DISTANCE_GROUND_BACK);
		ground.snowInWinter = true;
		book.add(ground);
		ground.setParallaxDistance(200);
		
		LandscapePart trees = new StaticObjectPart("trees_mc", DISTANCE_TREES);
		trees.setParallaxDistance(DISTANCE_TREES);
		book.add(trees);
		
		LandscapePart u = new Signs();
		u.setParallaxDistance(DISTANCE_PARALLAX_FRONT);
		book.add(u);
		
		u = new Beacons();
		u.setParallaxDistance(DISTANCE_PARALLAX_FRONT);
		book.add(u);

		u = new Lanterns();
		u.setParallaxDistance(250);
		book.add(u);
		
		u = new Poles();
		u.setParallaxDistance(250);
		book.add(u);

		u = new WindSockPart();
		u.setParallaxDistance(DISTANCE_PARALLAX_FRONT);
		book.add(u);
		
		// Unlike the parts around it, the city is added without a setParallaxDistance call.
		u = new City();
		book.add(u);
		
		u = new Terminal();
		u.setParallaxDistance(280);
		book.add(u);
		
		myRunaway = new Runaway();
		u = myRunaway;
		u.setParallaxDistance(250);
		book.add(u);
		
		u = new BirdsPart(BIRDS_DISTANCE, "birds", "ground_mc");
		u.setParallaxDistance(BIRDS_DISTANCE);
		book.add(u);
		((BirdsPart)u).setVectorHeight(1000);
		getLand().add(book);
		
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(DISTANCE_PARALLAX_FRONT);
		{
			pumpkin.x = 310;
			pumpkin.y = 940;
			pumpkin.scaleRadiusPercent = 0.1f;
			pumpkin.identityScale = 1;
			book.add(pumpkin);
		}
		
		// Sound is optional. When it is created, the controller receives the current play state
		// before start subscribes it to model changes.
		if (getStageModel().soundManager != null) {
			mySoundController = new AirportSoundController(getStageModel());
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}
	
	@Override
	protected void doDispose() {
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
		
		// Sound is released before the base class disposes the parts.
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		
		if (mySoundController != null)
			mySoundController.setPlay(value);
	}
	
	@Override
	public void setupScreenshot(String screenshotName) {
		LandscapePart takeOffPart = myRunaway.getPlanesPart().getTakeOffPart();
		takeOffPart.getContentDob();
		
		PlanePart planePart = new PlanePart("Aerobus1");
		takeOffPart.add(planePart);
		
		Actor2d actor = planePart.getActor();
		actor.name = "screenshot-plane";
		
		// The plane sits 50 scaled units right of the land's centre at y -200 scaled units, tilted
		// by -0.1745 radians (about -10 degrees), and the negative x scale mirrors it
		// horizontally.
		actor.setX(this.myLandPart.getWidth() / 2 + 50 * getVectorScale());
		actor.setY(-200 * getVectorScale());
		actor.setRotation(-0.17453292f);
		
		actor.setScaleX(-1);
		
		DisplayObject topLight = actor.getContainer().getChildByName("topLight_mc");
		topLight.setVisible(true);
		topLight.setAlpha(0.5f);
		return;
	}
	
}
