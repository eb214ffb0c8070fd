/*
 * Builds and runs a village landscape scene. doInit creates a shared wind model, puts the sky and
 * the flower foreground in the root part, and puts every other scenery part into one
 * LandSeasonBook under the land part. When the stage model has a sound manager, it also starts a
 * sound controller that gets the same wind model. doContentPlay passes the play state on to the
 * wind model and any sound controller, and doDispose tears both down before the base class.
 * setupScreenshot replaces the walking horses with three horses posed at fixed spots for
 * screenshots.
 */
package yo.lib.landscape.village;

import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.util.RsUtil;

import yo.lib.animals.horse.Horse;
import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.util.DynamicWindModel;

public class VillageLandscape extends Landscape{
    /**
     * Public so other code can reach the foreground, the house and the sky once doInit has created
     * them; all three are null before that.
     */
    public FlowerForegroundPart foreground;
    public HousePart house;
    public ClassicSkyLandscapePart sky;
    /**
     * Far ground distance, used for the ground's parallax and far limit, the horse part's distance
     * and parallax, and the pumpkin.
     */
    public static final float GROUND_FAR = 500;
    private static float BIRDS_DISTANCE = 600;
    /**
     * Stays null when the stage model has no sound manager, so every use of it checks for null
     * first.
     */
    private VillageSoundController mySoundController;
    /**
     * One wind model, shared with the sound controller so that wind sounds follow the same wind.
     */
    private DynamicWindModel myWindModel;
	/**
	 * Host of the walking horses; setupScreenshot uses its first walking area to pose horses.
	 */
	private VillageWalkingHorsesPart myHorseHostPart;
	public VillageLandscape() {
        // A parallax distance to land of 500 matches the parallax distance given to the single
        // tree and the snowman, and equals GROUND_FAR.
        setParallaxFocalLength(1);
		setParallaxDistanceToLand(500);
		setParallaxPercentOfScroll(0.2f);
    }

    protected void doInit() {
        myWindModel = new DynamicWindModel();
        myWindModel.setStageModel(this.getStageModel());
        // Starts in the landscape's current play state; doContentPlay keeps it in step after that.
        myWindModel.setPlay(myIsContentPlay);

        // The sky goes in the root part, outside landSeasonBook.
        sky = new ClassicSkyLandscapePart("sky", "land");
        myRootPart.add(sky);

        LandSeasonBook landSeasonBook = new LandSeasonBook("landSeasonBook");
        myLandPart.add(landSeasonBook);

        landSeasonBook.add(new DistantHillsPart());

        TreePart tree = new TreePart("singleTreeContainer_mc");
        tree.setParallaxDistance(500);
        landSeasonBook.add(tree);

        house = new HousePart("house_mc");
        house.setParallaxDistance(HousePart.DISTANCE);
        landSeasonBook.add(house);

        StaticObjectPart trees = new StaticObjectPart("trees_mc", HousePart.DISTANCE);
        trees.setParallaxDistance(HousePart.DISTANCE);
        trees.snowInWinter = true;
        landSeasonBook.add(trees);
        
        StaticObjectPart distantFence = new StaticObjectPart("distantFence_mc", HousePart.DISTANCE);
		distantFence.setParallaxDistance(HousePart.DISTANCE);
		landSeasonBook.add(distantFence);

        // The ground takes 50 and GROUND_FAR as arguments, then its distance is set to 5000 and
        // its parallax distance to GROUND_FAR.
        AirCoveredPart ground = new AirCoveredPart("ground_mc", 50, GROUND_FAR);
        ground.setDistance(5000);
        ground.setParallaxDistance(GROUND_FAR);
        landSeasonBook.add(ground);
        ground.snowInWinter = true;

        myHorseHostPart = new VillageWalkingHorsesPart("horses");
        myHorseHostPart.setDistance(GROUND_FAR);
		myHorseHostPart.setParallaxDistance(GROUND_FAR);
        landSeasonBook.add(myHorseHostPart);

        // The foreground is built from the clip directory's burdocks folder and added to the root
        // part, not to landSeasonBook.
        foreground = new FlowerForegroundPart("foreground");
        foreground.dir = this.getStageModel().clipDir + "/stage/foreground/burdocks";
        foreground.setParallaxDistance(200);
        myRootPart.add(foreground);

        // The birds are tied to "trees_mc", the static trees part added above.
        BirdsPart birds = new BirdsPart(BIRDS_DISTANCE, "birds", "trees_mc");
        birds.birdType = "crow";
        birds.setVectorHeight(125);
        landSeasonBook.add(birds);

        SnowmanPart snowman = new SnowmanPart("snowman");
        snowman.vectorX = 330;
        snowman.vectorY = 930;
        landSeasonBook.add(snowman);
        snowman.setParallaxDistance(500);
        
        AirplanesPart airplanes = new AirplanesPart();
        airplanes.yRange = new Range(550, 750);
        airplanes.distanceRange = new Range(1200, 2000);
        landSeasonBook.add(airplanes);

        GarlandPart garland = new GarlandPart("garland_mc");
        garland.setParallaxDistance(HousePart.DISTANCE);
        landSeasonBook.add(garland);
        
        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(GROUND_FAR);
        pumpkin.x = 320;
        pumpkin.y = 928;
        pumpkin.scaleRadiusPercent = 0.1f;
        pumpkin.identityScale = 0.75f;
        landSeasonBook.add(pumpkin);

        if (getStageModel().soundManager != null) {
            // The sound controller gets its play state before start(), so its first reflectModel
            // already runs in the right play state.
            mySoundController = new VillageSoundController(this.getStageModel(), myWindModel);
            mySoundController.setPlay(myIsContentPlay);
            mySoundController.start();
        }
    }

    /**
     * The wind model is disposed and cleared, then the sound controller if one exists, and the
     * base class last.
     */
    protected void doDispose() {
        myWindModel.dispose();
        myWindModel = null;

        if (mySoundController != null) {
            mySoundController.dispose();
        }

        super.doDispose();
    }

    protected void doContentPlay(boolean isPlay) {
        // Calls the base class first, then passes the same flag to the wind model and, if it
        // exists, to the sound controller.
        super.doContentPlay(isPlay);
        myWindModel.setPlay(isPlay);
        if (mySoundController != null) {
            mySoundController.setPlay(isPlay);
        }
    }
    
	@Override
	public void setupScreenshot(String screenshotName) {
			// Needs at least one walking area; every horse created here is given this first area.
			HorseWalkingArea area = myHorseHostPart.areas.get(0);
			// Clears the horses already on display so that only the posed ones remain.
			myHorseHostPart.getContentDob().removeChildren();
            if (DeviceProfile.isTablet) {
                if (RsUtil.equal(screenshotName, "0")) {
                    	WalkingHorsePart w = myHorseHostPart.createHorsePart(0, area);
						myHorseHostPart.add(w);
						Horse h = w.getHorse();
						// The first horse's track is moved to its end frame, so it stands still in
						// that pose and does not play.
						h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
						h.setX(82.089554f * getVectorScale());
						h.setY(860.44775f * getVectorScale());
                        w = myHorseHostPart.createHorsePart(1, area);
                        myHorseHostPart.add(w);
                        h = w.getHorse();
                        // The second horse's track is stopped at frame 11 of its clip.
                        h.getTrackStack().selectTrackByName("start_walk_left").getMc().gotoAndStop(11);
                        h.setDirection(1);
                        h.setX(820.8955f * getVectorScale());
                        h.setY(860.44775f * getVectorScale());
                        w = myHorseHostPart.createHorsePart(1, area);
                        myHorseHostPart.add(w);
                        h = w.getHorse();
                        h.getTrackStack().selectTrackByName("graze_left");
                        h.setDirection(1);
                        h.setX(671.6418f * getVectorScale());
                        h.setY(895.52234f * getVectorScale());
                        // Scaling is relative: 1.5 times the horse's current scale.
                        h.setScale(h.getScale() * 1.5f);
                } else if (RsUtil.equal(screenshotName, "1")) {
                    	WalkingHorsePart w = myHorseHostPart.createHorsePart(0, area);
						myHorseHostPart.add(w);
						Horse h = w.getHorse();
						h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
						h.setX(320.8955f * getVectorScale());
						h.setY(869.40295f * getVectorScale());
                        w = myHorseHostPart.createHorsePart(1, area);
                        myHorseHostPart.add(w);
                        h = w.getHorse();
                        h.getTrackStack().selectTrackByName("graze_left");
                        h.setX(82.089554f * getVectorScale());
                        h.setY(873.1343f * getVectorScale());
                        h.setScale(h.getScale() * 1.3f);
                        w = myHorseHostPart.createHorsePart(1, area);
                        myHorseHostPart.add(w);
                        h = w.getHorse();
                        h.getTrackStack().selectTrackByName("graze_left");
						h.setDirection(1);
                        h.setX(783.5821f * getVectorScale());
                        h.setY(860.44775f * getVectorScale());
                    }
            } else { // Not on Pad.
                if (RsUtil.equal(screenshotName, "0")) {
                    WalkingHorsePart w = myHorseHostPart.createHorsePart(0, area);
                    myHorseHostPart.add(w);
                    Horse h = w.getHorse();
                    h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
                    h.setX(253.73134f * getVectorScale());
                    h.setY(865.67163f * getVectorScale());
                    w = myHorseHostPart.createHorsePart(1, area);
                    myHorseHostPart.add(w);
                    h = w.getHorse();
                    h.getTrackStack().selectTrackByName("start_walk_left").getMc().gotoAndStop(11);
                    h.setDirection(1);
                    h.setX(708.9552f * getVectorScale());
                    h.setY(860.44775f * getVectorScale());
                    h.setScale(h.getScale() * 0.9f);
                    w = myHorseHostPart.createHorsePart(1, area);
                    myHorseHostPart.add(w);
                    h = w.getHorse();
                    h.getTrackStack().selectTrackByName("graze_left");
                    h.setDirection(1);
                    h.setX(634.32837f * getVectorScale());
                    h.setY(880.597f * getVectorScale());
                    h.setScale(h.getScale() * 1.1f);
                } else if (RsUtil.equal(screenshotName, "1")) {
                    WalkingHorsePart w = myHorseHostPart.createHorsePart(0, area);
                    myHorseHostPart.add(w);
                    Horse h = w.getHorse();
                    h.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
                    h.setX(320.8955f * getVectorScale());
                    h.setY(869.40295f * getVectorScale());
                    w = myHorseHostPart.createHorsePart(1, area);
                    myHorseHostPart.add(w);
                    h = w.getHorse();
                    h.getTrackStack().selectTrackByName("start_walk_left").getMc().gotoAndStop(11);
                    h.setDirection(1);
                    h.setX(708.9552f * getVectorScale());
                    h.setY(860.44775f * getVectorScale());
                    h.setScale(h.getScale() * 0.9f);
                    w = myHorseHostPart.createHorsePart(1, area);
                    myHorseHostPart.add(w);
                    h = w.getHorse();
                    h.getTrackStack().selectTrackByName("graze_left");
                    // Unlike the other layouts, this horse gets direction 2 instead of 1.
                    h.setDirection(2);
                    h.setX(634.32837f * getVectorScale());
                    h.setY(880.597f * getVectorScale());
                    h.setScale(h.getScale() * 1.1f);
                }
            }
	}
}
