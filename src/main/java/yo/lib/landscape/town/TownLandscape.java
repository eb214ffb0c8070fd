/*
 * Builds a town landscape and keeps it running. doInit makes a wind model and a sky, then a season
 * book that holds the far scenery. Inside the book sits a street-life layer with the ground, both
 * rows of houses, the cafe, decorations and seasonal props. A sound controller is made only when
 * the stage has a sound manager. doContentPlay passes play state on to the wind model and the
 * sound controller, and doDispose releases both. setupScreenshot clears the street life and places
 * a fixed set of vehicles, animals and people at scaled positions.
 */
package yo.lib.landscape.town;

import dragonBones.animation.Animation;

import rs.lib.Range;
import rs.lib.RsDirection;

import yo.lib.effects.newyearTree.NewyearTreePart;
import yo.lib.landscape.town.firstLine.HouseLine1;
import yo.lib.landscape.town.secondLine.HouseLine2;
import yo.lib.landscape.town.street.TownStreetLife;
import yo.lib.sound.town.TownSoundController;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.BirdsPart;
import yo.lib.stage.landscape.parts.HouseSmokePart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.SnowmanPart;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.util.DynamicWindModel;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.Bus;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.car.Lorry;
import yo.lib.town.car.Taxi;
import yo.lib.town.car.WvBug;
import yo.lib.town.cat.Cat;
import yo.lib.town.cat.CatBody;
import yo.lib.town.dog.Dog;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.street.MenController;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

public class TownLandscape extends Landscape {
	private static final float DISTANCE_BIRDS = 400;
	private static final float DISTANCE_GROUND_BACK = 500;

	public static final float DISTANCE_GROUND_FRONT = 100;
    public static final float PARALLAX_DISTANCE = 400.0F;

    /**
     * Multiplied by the vector scale in doInit. For example, a scale of 2 gives pixelsPerMeter of
     * about 7.935.
     */
    public static final float PIXELS_PER_METER = 3.967742F;

	private LandSeasonBook myLandSeasonBook;

	public TownStreetLife streetLife;

	public HouseLine1 houseLine1;

	public HouseLine2 houseLine2;

	public ClassicSkyLandscapePart sky;

	private DynamicWindModel myWindModel;

	private TownSoundController mySoundController;

	/**
	 * Static, so when set it stops addSmokePart from adding smoke to every house part that calls
	 * it.
	 */
	public static boolean DEBUG_DISABLE_SMOKE = false;

	/**
	 * Holds the same TownStreetLife instance as the public streetLife field, assigned in doInit.
	 * doDispose clears only the public one.
	 */
	private TownStreetLife myStreetLife;
	
	/**
	 * The parallax distance to land uses PARALLAX_DISTANCE (400). The focal length, rotation shift
	 * limits and flash scale are fixed here before any init.
	 */
	public TownLandscape() {
		this.setParallaxFocalLength(1.0F);
		this.setParallaxDistanceToLand(PARALLAX_DISTANCE);
		this.setParallaxRotationLandMaxShift(40.0F, 10.0F);
		this.setFlashScale(1.0666667F);
	}
	
	@Override
	protected void doInit() {
		pixelsPerMeter = PIXELS_PER_METER * this.getVectorScale();
		this.myWindModel = new DynamicWindModel();
		this.myWindModel.setStageModel(this.getStageModel());
		// The wind model starts in the landscape's current play state. Later changes arrive
		// through doContentPlay.
		this.myWindModel.setPlay(this.isPlay());
		this.sky = new ClassicSkyLandscapePart("sky", "land");
		this.myRootPart.add(this.sky);
		
		LandSeasonBook lsb = new LandSeasonBook("landSeasonBook");
		this.myLandSeasonBook = lsb;
		this.myLandPart.add(lsb);
		
		lsb.add(new Ozerki("ozerki"));
		lsb.add(new Tower("tv_tower"));
		lsb.add(new Tower("cell_tower"));

		// Parts added to streetLife live inside it, and it sits inside the season book, so street
		// props nest one level deeper than the towers and the second house line.
		TownStreetLife streetLife = new TownStreetLife("streetLife");
		this.myStreetLife = streetLife;
		lsb.add(streetLife);
		this.streetLife = streetLife;
		
		// Made with the front (100) and back (500) ground distance constants. It is then given its
		// own distance of 5000 and shows snow in winter.
		AirCoveredPart groundFront = new AirCoveredPart("ground", DISTANCE_GROUND_FRONT, DISTANCE_GROUND_BACK);
		groundFront.setDistance(5000);
		groundFront.snowInWinter = true;
		streetLife.add(groundFront);		

		this.houseLine2 = new HouseLine2("secondLine");
		lsb.add(this.houseLine2);
		
		// Must be built before the CafePart below, because that part is given
		// houseLine1.cafeHouse.
		this.houseLine1 = new HouseLine1();
		streetLife.add(this.houseLine1);
		
		streetLife.add(new Trees());
		
		streetLife.add(new CafePart("cafe", this.houseLine1.cafeHouse));

		streetLife.add(new Monument("monument"));
		
		streetLife.add(new Booth("booth"));
		streetLife.add(new Lanterns());

		BirdsPart birds = new BirdsPart(DISTANCE_BIRDS, "birds", "secondLine");
		birds.setParallaxDistance(Float.NaN);
        birds.birdType = "crow";
        lsb.add(birds);
		birds.setVectorHeight(150.0F);

        AirplanesPart airplanes = new AirplanesPart();
        // Airplanes appear at y between 500 and 850 and at distances between 500 and 2500.
        airplanes.yRange = new Range(500, 850);
        airplanes.distanceRange = new Range(500, 2500);
        lsb.add(airplanes);

		streetLife.add(new Garlands());

		NewyearTreePart newyearTree = new NewyearTreePart(269, "newyearTree", "first_line_house_7");
        newyearTree.vectorX = 578;
        newyearTree.vectorY = 1085;
        streetLife.add(newyearTree);
        
        SnowmanPart snowman = new SnowmanPart("snowman", "booth");
        snowman.vectorX = 605;
        snowman.vectorY = 1160;
        snowman.setDistance(206);
        // Snowman scale follows the vector scale. For example, a vector scale of 2 gives 0.6 × 2 =
        // 1.2.
        snowman.scale = 0.6f * getVectorScale();
        streetLife.add(snowman);

		streetLife.add(new HalloweenPart());
		// Without a sound manager, mySoundController stays null, so doDispose and doContentPlay
		// both check for null before using it.
		if (this.getStageModel().soundManager != null) {
			this.mySoundController = new TownSoundController(this.getStageModel(), this.myWindModel);
			this.mySoundController.setPlay(this.myIsContentPlay);
			this.mySoundController.start();
		}
	}
	
	@Override
	protected void doDispose() {
		// The wind model and the sound controller are released first, then the part references are
		// cleared, and only then does the base class dispose.
		this.myWindModel.dispose();
		this.myWindModel = null;

		if (this.mySoundController != null) {
			this.mySoundController.dispose();
			this.mySoundController = null;
		}

		this.houseLine1 = null;
		this.houseLine2 = null;
		this.streetLife = null;
		super.doDispose();
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		this.myWindModel.setPlay(value);
		if (this.mySoundController != null)
			this.mySoundController.setPlay(value);
	}

	/**
	 * Creates smoke at the given screen coordinates and adds it as a child of housePart. Nothing
	 * is added while DEBUG_DISABLE_SMOKE is true.
	 */
	public static void addSmokePart(LandscapePart housePart, float screenX, float screenY, float scale) {
		if (!DEBUG_DISABLE_SMOKE) {
			HouseSmokePart smokePart = new HouseSmokePart(scale);
			smokePart.setLocation(screenX, screenY);
			housePart.add(smokePart);
		}
	}

	@Override
	public void setupScreenshot(String type) {
		TownStreetLife tsl = this.myStreetLife;

		// Removes the current street population and then saturates the men controller, so the
		// fixed actors below are added on top of a known state.
		tsl.clear();
		TownStreetLife streetLife = tsl;
		MenController menC = streetLife.getMenController();
		menC.saturate();
		CarStreet road = (CarStreet)streetLife.streets.get(0);
		StreetLocation location = new StreetLocation();
		StreetLocation location2 = new StreetLocation();
		Car car;
		Lorry lorry;
		Car car2;

		float screenScale = this.getVectorScale();
		location.lane = road.lanes[1];
		// Every x position is multiplied by the vector scale so placement matches the screen. For
		// example, 490 at scale 2 becomes 980.
		location.x = 490 * screenScale;
		car2 = new Taxi(tsl);
		car2.setStreetLocation(location);

		location2.lane = road.lanes[0];
		location2.x = 840 * screenScale;
		car = new WvBug(tsl);
		car.setColor(0x7acade);
		car.setStreetLocation(location2);

		// The same StreetLocation object is changed again so the lorry goes into lane 0 of the
		// first street at x 220.
		location2.x = 220 * screenScale;
		location2.lane = road.lanes[0];
		lorry = new Lorry(tsl);
		lorry.setDecorationAndStyle(Lorry.BREAD, null);
		lorry.randomiseDecoration();
		lorry.setStreetLocation(location2);

		road = (CarStreet)streetLife.streets.get(3);
		location = new StreetLocation();
		location.lane = road.lanes[0];

		road = (CarStreet)streetLife.streets.get(4);
		location2 = new StreetLocation();
		location2.lane = road.lanes[0];
		location2.x = 430 * screenScale;
		// The bus goes into lane 0 of street index 4 at x 430.
		Bus bus = new Bus(tsl);
		bus.setStreetLocation(location2);

		Cat cat = (Cat)ClassicCreatureFactory.create(this.streetLife.getCreatureContext(), "cat");
		cat.vectorScale = 0.5f * this.getVectorScale();
		cat.setDirection(1);
		Street street = streetLife.streets.get(1);
		CatBody catBody1 = cat.getCatBody();
		catBody1.setStyle(CatBody.GRAY);
		catBody1.selectArmature("Profile");
		cat.setX(350 * screenScale);
		// The cat is placed 10 scaled units in front of the street's z2 edge.
		cat.setZ(street.z2 - 10 * screenScale);
		tsl.addActor(cat);

		Man man = menC.getFactory().createMan("new_man");
		ManBody manBody = man.getManBody();
		man.profileProjection = true;
		man.randomise();
		StreetLocation streetLocation = new StreetLocation();
		// The man is placed on road index 2 at x 520, with z on the street's z2 edge and direction
		// 2.
		street = (Street)tsl.roads.get(2);
		streetLocation.road = street;
		streetLocation.x = 520 * screenScale;
		streetLocation.z = street.z2 - 0 * screenScale;
		streetLocation.direction = 2;
		man.selectStreetLocation(streetLocation);
		Animation manAnim = manBody.getCurrentArmature().getAnimation();
		// The animation is stopped on "default" and then advanced 0.8 so the man is frozen in one
		// pose rather than the first frame.
		manAnim.gotoAndStop("default");
		manAnim.advanceTime(0.8f);
				
		Dog dog = (Dog)ClassicCreatureFactory.create(tsl.getCreatureContext(), "dog");
		dog.randomise();
		dog.getDogBody().selectArmature("Profile");
		dog.vectorScale = 0.35f * this.getVectorScale();
		// The dog is put 20 units ahead in the man's direction. A sign of -1 with the man at x 600
		// gives x 580. It also copies his z, direction and speed so the two move together.
		float screenX = man.getX() + 20 * (float)RsDirection.getSign(man.getDirection());
		dog.setX(screenX);
		dog.setZ(man.getZ());
		dog.setDirection(man.getDirection());
		dog.setSpeed(man.getSpeed());
		tsl.addActor(dog);
		
		// Seats two men in the two chairs of the cafe's chair pair.
		CafeChairLocation[] chairPair = tsl.getCafe().getChairPair();
		menC.spawnManInChair(chairPair[0]);
		menC.spawnManInChair(chairPair[1]);
	}

	public DynamicWindModel getWindModel() {
		return this.myWindModel;
	}
	
	public LandSeasonBook getLandSeasonBook() {
		return this.myLandSeasonBook;
	}
}
