/*
 * StreetLife holds the town's road map (streets, avenues, their intersections), named street
 * locations with their doorways, an optional cafe, and every live actor shown in the content
 * display object. initMap has to run first: it scales road geometry by the vector scale, renumbers
 * roads and links intersections to their street and avenue. On attach it reads the traffic side,
 * gives the armature factories the land's sprite tree and starts one spawn controller per enabled
 * SPAWN flag. On detach it removes and disposes all actors, then disposes the controllers.
 * addActor and removeActor keep the actor list, the display children and the men and cars
 * controllers in step, and an actor that disposes itself is removed through a disposal listener.
 */
package yo.lib.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import rs.lib.D;
import rs.lib.Projector2d;
import rs.lib.actor.Actor2dEvent;
import rs.lib.dragonBones.ArmatureFactoryCollection;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RsUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.car.Car;
import yo.lib.town.car.CarStreet;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.man.CarRideToDoorScript;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;

/**
 * Street life. Has all the roads including avenues and streets,
 * manages Men, Cats and Cars.
 */
public class StreetLife extends LandscapePart {
	public Projector2d projector;
	public List<Road> roads;
	public List<Intersection> intersections;
	/**
	 * Holds indices into roads, not into streets, of plain streets that are not CarStreet; for
	 * roads [Avenue, Street, CarStreet] this gets 1.
	 */
	public List<Integer> manStreetIndices;
	/**
	 * Holds indices into roads of CarStreet entries; for the same example it gets 2.
	 */
	public List<Integer> carStreetIndices;
	/**
	 * Kept in roads order; a street's position here is the N in its "street-N" id and is what
	 * Intersection.streetIndex refers to.
	 */
	public ArrayList<Street> streets = new ArrayList<Street>();
	public ArrayList<Avenue> avenues = new ArrayList<Avenue>();
	/**
	 * Keyed by location id, so adding a second location with the same id replaces the first in
	 * this map.
	 */
	private HashMap<String, StreetLocation> myIdToLocationMap = new HashMap<String, StreetLocation>();
	private ArrayList<DoorwayLocation> myDoorwayLocations = new ArrayList<DoorwayLocation>();
	private Cafe myCafe = null;
	/**
	 * Set by reflectLocationInfo to 1 when the location's traffic side is left and to 2 otherwise.
	 */
	public int countryTrafficSide = 2;
	public boolean avenueEntranceEnabled = false;
	public float identityVolumeZ = Float.NaN;
	private ArmatureFactoryCollection myArmatureFactoryCollection;
	private MenController myMenController;
	protected CarsController myCarsController;
	private CatsController myCatsController;
	private DogWalkersController myDogWalkersController;
	private BikesController myBikesController;
	private MotorbikesController myMotorbikesController;
	private CarriagesController myCarriagesController;
	private ArrayList<LandscapeActor> myActors = new ArrayList<LandscapeActor>();
	/**
	 * Stays true for the whole of doDetach, so addActor refuses actors created while clear() is
	 * removing the existing ones.
	 */
	private boolean myIsDetaching = false;
	private CreatureContext myCreatureContext = new CreatureContext();
	public static boolean SPAWN_ALL = true;
	public static boolean SPAWN_CREATURES = SPAWN_ALL;
	public static boolean SPAWN_MEN = SPAWN_CREATURES;
	public static boolean SPAWN_CARS = SPAWN_ALL;

	public StreetLife (String id) {
		super(id);
		myCreatureContext.streetLife = this;
		// In debug builds the derived flags are recomputed from SPAWN_ALL, so a SPAWN_ALL change
		// made before construction reaches all of them.
		if (D.debug) {
			SPAWN_CREATURES = SPAWN_ALL;
			SPAWN_MEN = SPAWN_CREATURES;
			SPAWN_CARS = SPAWN_ALL;
		}
		init();
	}
	
	/**
	 * Call once per instance: streets and avenues are appended to and coordinates are multiplied
	 * in place, so a second call would scale twice and duplicate entries. With roads [Avenue,
	 * Street, CarStreet] the ids become avenue-0, street-0 and street-1.
	 */
	protected void initMap (Road[] roads, Intersection[] intersections) {
		// convert to list
		this.roads = Arrays.asList(roads);
		this.intersections = Arrays.asList(intersections);
		// apply global scale
		float k = getVectorScale();
		// for roads
		manStreetIndices = new ArrayList<Integer>();
		carStreetIndices = new ArrayList<Integer>();
		int n = roads.length;
		for (int i = 0; i < n; i++) {
			Road road = roads[i];
			road.init(this);
			if (road instanceof Street) {
				Street street = (Street)road;
				if (street instanceof CarStreet) {
					carStreetIndices.add(i);
				} else {
					manStreetIndices.add(i);
				}
				// renumber streets
				streets.add(street);
				road.id = "street-" + String.valueOf(streets.size() - 1);
				street.x1 *= k;
				street.x2 *= k;
				street.z1 *= k;
				street.z2 *= k;
				if (street instanceof CarStreet) {
					CarStreet cas = (CarStreet)road;
					int nl = cas.lanes.length;
					for (int j = 0; j < nl; j++) {
						StreetLane lane = cas.lanes[j];
						// Each lane is linked back to its street, so lane code can reach the
						// street's scaled bounds.
						lane.street = street;
						lane.z1 *= k;
						lane.z2 *= k;
					}
				}
			} else if (road instanceof Avenue) {
				Avenue avenue = (Avenue)road;
				// renumber avenues
				avenues.add(avenue);
				road.id = "avenue-" + String.valueOf(avenues.size() - 1);
				avenue.x1 *= k;
				avenue.x2 *= k;
				avenue.z1 *= k;
				avenue.z2 *= k;
				avenue.width1 *= k;
				avenue.width2 *= k;
			}
			
		}
		// link intersections with their streets and avenues
		for (Intersection intersection : intersections) {
			Street street = streets.get(intersection.streetIndex);
			Avenue avenue = avenues.get(intersection.avenueIndex);
			street.intersections.add(intersection);
			avenue.intersections.add(intersection);
			intersection.street = street;
			intersection.avenue = avenue;
		}
	}
	
	@Override
	protected void doDispose() {
		myIdToLocationMap.clear();
		myDoorwayLocations.clear();
		
		if (myCafe != null) {
			myCafe.dispose();
			myCafe = null;
		}
		
		if (myArmatureFactoryCollection != null) {
			myArmatureFactoryCollection.dispose();
			myArmatureFactoryCollection = null;
		}
		
	}
	
	@Override
	protected void doAfterAttach() {
	    // Read the traffic side before any controller starts, so the first spawned actors see the
	    // current value.
	    reflectLocationInfo();
		SpriteTree spriteTree = getLandscape().getLand().spriteTree;
		// setArmatureFactoryCollection must have been called before attach; actors built by the
		// controllers take their textures from this sprite tree.
		myArmatureFactoryCollection.setSpriteTree(spriteTree);
		if (SPAWN_MEN) {
			myMenController = new MenController(this);
			myMenController.start();
		}
		if (SPAWN_CARS) {
			myCarsController = doCreateCarsController();
			if (myCarsController != null) myCarsController.start();
		}
		if (SPAWN_CREATURES) {
			myCatsController = new CatsController(this);
			myCatsController.start();
		}
		if (SPAWN_CREATURES) {
			myDogWalkersController = new DogWalkersController(this);
			myDogWalkersController.start();
		}
		if (SPAWN_CREATURES) {
			myBikesController = new BikesController(this);
			myBikesController.start();
		}
		if (SPAWN_CREATURES) {
			myMotorbikesController = new MotorbikesController(this);
			myMotorbikesController.start();
		}
		if (SPAWN_CREATURES) {
			myCarriagesController = new CarriagesController(this);
			myCarriagesController.start();
		}
		// The cafe is attached after the controllers it may rely on exist.
		if (myCafe != null) myCafe.attach();
	}

	@Override
	protected void doDetach() {
		myIsDetaching = true;
		// Actors go first, while the controllers still exist, because removeActor reports each Man
		// and Car removal to its controller.
		clear();
		if (myCafe != null) {
			myCafe.detach();
		}
		// Detach needs a cars controller; the message adds the men controller to show which
		// controllers were created.
		if (myCarsController == null) throw	new RuntimeException("myCarsController is null, myMenController=" + myMenController);
		myMenController.dispose();
		myMenController = null;
		myCarsController.dispose();
		myCarsController = null;
		myCatsController.dispose();
		myCatsController = null;
		myDogWalkersController.dispose();
		myDogWalkersController = null;
		myBikesController.dispose();
		myBikesController = null;
		myMotorbikesController.dispose();
		myMotorbikesController = null;
		myCarriagesController.dispose();
		myCarriagesController = null;
		// The factory collection outlives detach, so it is only cut from the land's sprite tree
		// here and disposed in doDispose.
		myArmatureFactoryCollection.setSpriteTree(null);
		myIsDetaching = false;
	}

	/**
	 * Each pass takes the last actor, which avoids shifting the list, and n is fixed at the start.
	 * removeActor must shrink the list by exactly one or an exception is thrown. Removal comes
	 * before dispose, so the disposal listener is already gone and the actor is not removed a
	 * second time.
	 */
	public void clear () {
		int n = myActors.size();
		for (int i = 0; i < n; i++) {
			LandscapeActor actor = myActors.get(myActors.size() - 1);
			if (actor.isDisposed()) {
				D.severe("actor is disposed, actor=" + actor);
			}
			int nb = myActors.size();
			removeActor(actor);
			int na = myActors.size();
			if (nb - 1 != na) throw new RuntimeException("unexpected actors count on dispose");
			actor.dispose();
		}
	}

	/**
	 * Returns null here, so no cars controller exists unless a subclass overrides this.
	 */
	protected CarsController doCreateCarsController() {
		return null;
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		reflectLocationInfo();
	}

    public void setArmatureFactoryCollection (ArmatureFactoryCollection factoryCollection) {
		myArmatureFactoryCollection = factoryCollection;
	}

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		return myArmatureFactoryCollection;
	}
	
	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	private void reflectLocationInfo() {
		// Traffic side 1 means left-hand traffic; any other value, including an unknown side,
		// gives 2.
		countryTrafficSide = LocationInfo.TRAFFIC_SIDE_LEFT.equals(getLandscape().getStageModel().getLocation().getInfo().getTrafficSide()) ? 1 : 2;
	}
	
	/**
	 * A street matches when z lies between z2 and z1 inclusive, z1 being the larger bound: with z1
	 * = 500 and z2 = 300, z = 400 matches. Avenues are skipped, the first match in roads order
	 * wins, and null is returned when nothing matches.
	 */
	public Street findStreetForZ (float z) {
		int n = roads.size();
		for (int i = 0; i < n; i++) {
			Road road = roads.get(i);
			if (road instanceof Street) {
				Street street = (Street)road;
				if (z <= street.z1 && z >= street.z2) return street;
			}
		}
		return null;
	}
	
	/**
	 * Doorways are also kept in a list for random picks; adding the same doorway twice lists it
	 * twice.
	 */
	public void addLocation (StreetLocation location) {
		myIdToLocationMap.put(location.id, location);
		if (location instanceof DoorwayLocation) {
			myDoorwayLocations.add((DoorwayLocation)location);
		}
	}
	
	public StreetLocation getLocation (String id) {
		return myIdToLocationMap.get(id);
	}
	
	protected void addLocations (ArrayList<StreetLocation> locations) {
		int n = locations.size();
		for (int i = 0; i < n; i++) {
			addLocation(locations.get(i));
		}
	}
	
	public void setCafe (Cafe cafe) {
		myCafe = cafe;
	}

	public Cafe getCafe () {
		return myCafe;
	}

	public ArrayList<DoorwayLocation> getDoorwayLocations() {
		return myDoorwayLocations;
	}
	
	public DoorwayLocation randomiseDoorway() {
		return randomiseDoorway(null);
	}
	
	public DoorwayLocation randomiseDoorway (DoorwayLocation except) {
		// Math.random() is below 1, so i falls in 0..size-1; an empty list makes the get below
		// throw, which haveDoorways can prevent.
		int i = (int)(myDoorwayLocations.size() * Math.random());
		DoorwayLocation doorway = myDoorwayLocations.get(i);
		// A hit on except moves to the next doorway, wrapping around: with three doorways and
		// except at index 2, index 0 is returned. With a single doorway, except itself comes back.
		if (doorway == except) {
			i = (i + 1) % myDoorwayLocations.size();
		}
		return myDoorwayLocations.get(i);
	}
	
	public void addActor (LandscapeActor actor) {
		// Actors may not be added during detach or added twice; both cases throw rather than being
		// skipped.
		if (myIsDetaching) throw new RuntimeException("addActor() called while detaching");
		int i = myActors.indexOf(actor);
		if (i != -1) throw new RuntimeException("StreetLife.addActor(), actor is already added, skipped"); 
		myActors.add(actor);
		// The actor is a display child before the controllers are told, and the disposal listener
		// is added last.
		getContentDob().addChild(actor);
		if (actor instanceof Man) {
			myMenController.afterAdded((Man) actor);
		} else if (actor instanceof Car) {
			myCarsController.afterAdded((Car) actor);
		}
		actor.onDisposed.add(onActorDisposed);
	}
	
	public void removeActor (LandscapeActor actor) {
		// The display child is only removed when this container is still its parent, so an actor
		// already taken out of the display is tolerated.
		if (getContentDob() == actor.parent) {
			getContentDob().removeChild(actor);
		}
		actor.onDisposed.remove(onActorDisposed);
		int i = myActors.indexOf(actor);
		if (i != -1) {
			myActors.remove(i);
		} else {
			D.severe("actor not found in myActors, name=" + actor.name);
		}
		// Controllers are notified even when the actor was missing from myActors.
		if (actor instanceof Man) {
			myMenController.afterRemoved((Man) actor);
		} else if (actor instanceof Car) {
			myCarsController.afterRemoved((Car) actor);
		}
	}
	
	public boolean haveDoorways() {
		return myDoorwayLocations.size() != 0;
	}
	
	/**
	 * The display parent and the actor list must agree; a mismatch throws, and otherwise either
	 * one answers.
	 */
	public boolean isChild (LandscapeActor actor) {
		boolean p1 = actor.parent == getContentDob();
		boolean p2 = myActors.indexOf(actor) != -1;
		if (p1 != p2) {
			throw new RuntimeException("contract broken, actor=" + actor + ", actor.parent=" + actor.parent + ", container=" + getContentDob() + ", disposed=" + actor.isDisposed());
		}
		return p1;
	}

	EventListener onActorDisposed = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Disposal events are expected to be Actor2dEvents carrying a LandscapeActor; any
			// other type fails the cast.
			Actor2dEvent event = (Actor2dEvent)e;
			LandscapeActor actor = (LandscapeActor)event.actor;
			removeActor(actor);
		}
	};

	@Override
	protected boolean doSpecialEvent(String name) {
		boolean res = true;
		if (RsUtil.equal(name, "q"))
			onQ();
		else if (RsUtil.equal(name, "w"))
			onW();
		else if (RsUtil.equal(name, "e"))
			onE();
		
		else {
			res = false;
		}
		return res;
	}

	private void onQ () {
		spawnDoorMan();
	}
	
	private void onW () {
		myMotorbikesController.spawn(false);
	}
	
	private void onE () {
		getCarsController().spawn(false);
	}
	
	private void avenueToStreet() {
		// Walks a new man from z = 1024 × vector scale on the first avenue to a random entrance of
		// the second street.
		Man man = getMenController().randomise(1);
		// from
		Avenue avenue = avenues.get(0);
		StreetLocation from = new StreetLocation();
		from.road = avenue;
		from.z = 1024 * getVectorScale();
		// to
		Street street = streets.get(1);
		StreetLocation to = getMenController().randomiseStreetEntrance(street, 1);
		// route
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		// test
		man.runScript(new ManRouteScript(man, route));
	}

	private void streetToAvenue() {
		// Walks a new man from x = 100 × vector scale on the third street to the first avenue at
		// the same z, using anchor 1 on the street and anchor 2 on the avenue.
		Man man = getMenController().randomise(1);
		// from
		Street street = streets.get(2);
		Avenue avenue = avenues.get(0);
		StreetLocation from = new StreetLocation();
		from.road = street;
		from.anchor = 1;
		from.z = street.randomiseZ();
		from.x = 100 * getVectorScale();
		// to
		StreetLocation to = new StreetLocation();
		to.road = avenue;
		to.anchor = 2;
		to.z = from.z;
		// route
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		// test
		man.runScript(new ManRouteScript(man, route));
	}

	private void avenueToAvenue() {
		// Routes a new man from z = 800 to z = 616, both multiplied by the vector scale, from the
		// first avenue to the second.
		Man man = getMenController().randomise(1);
		// from
		Avenue avenue1 = avenues.get(0);
		Avenue avenue2 = avenues.get(1);
		StreetLocation from = new StreetLocation();
		from.road = avenue1;
		from.z = 800 * getVectorScale();
		// to
		StreetLocation to = new StreetLocation();
		to.road = avenue2;
		to.z = 616 * getVectorScale();
		// route
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		// test
		man.runScript(new ManRouteScript(man, route));
	}
	
	/**
	 * Starts from the first doorway only; if it is busy, nothing is spawned. The target is another
	 * random doorway, or the same one when only one exists.
	 */
	private void spawnDoorMan() {
		Man man = getMenController().randomise(1);
		// from
		DoorwayLocation from = getDoorwayLocations().get(0);
		// already busy?
		if (from.isBusy()) {
			D.severe("the door is busy");
			return;
		}
		// to
		DoorwayLocation to = randomiseDoorway(from);
		// route
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		// test
		man.runScript(new ManRouteScript(man, route));
	}
	
	private void streetToDoor() {
		// Walks a new man from x = 500 × vector scale at a random z on the second street to the
		// first doorway.
		Man man = getMenController().randomise(1);
		// from
		Street street = streets.get(1);
		StreetLocation from = new StreetLocation();
		from.road = street;
		from.x = 500 * getVectorScale();
		from.z = street.randomiseZ();
		// to
		StreetLocation to = getDoorwayLocations().get(0);
		// route
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, to);
		// test
		man.runScript(new ManRouteScript(man, route));
	}

	private void streetToCafeChair() {
		// The man is created by type 6 and then randomised, rather than being drawn from the
		// random mix.
		Man man = getMenController().getFactory().createForType(6);
		man.randomise();
		// from
		Street street = streets.get(1);
		StreetLocation from = new StreetLocation();
		from.road = street;
		from.x = 500 * getVectorScale();
		from.z = street.randomiseZ();
		// to
		CafeChairLocation chair = (CafeChairLocation)getLocation("chair1");
		// Chairs are tried in the order chair1, chair2, chair3; when all are busy chair3 is still
		// used.
		if (chair.isBusy()) {
			chair = (CafeChairLocation)getLocation("chair2");
		}
		if (chair.isBusy()) {
			chair = (CafeChairLocation)getLocation("chair3");
		}
		// route
		ArrayList<StreetLocation> route = getMenController().randomiseRoute(from, chair);
		// test
		man.runScript(new ManRouteScript(man, route));
	}
	
	private void testCarPickAtDoorScript() {
		Man man = getMenController().randomise(1);
		// from
		DoorwayLocation doorway = getDoorwayLocations().get(2);
		CarStreet avenue = (CarStreet)streets.get(0);
		StreetLane lane = avenue.lanes[1];
		// to
		int manDirection = 2;
		// The man's direction is 1 or 2 with equal odds; the script is driven by the stage model's
		// ticker.
		if (Math.random() < 0.5) {
			manDirection = 1;
		}
		CarRideToDoorScript script = new CarRideToDoorScript(man, doorway, manDirection);
		script.setPlay(true);
		script.setTicker(getLandscape().getStageModel().ticker);
		script.start();
	}

	/**
	 * The controller getters return null before attach, after detach, or when the matching SPAWN
	 * flag was off at attach.
	 */
	public MenController getMenController() {
		return myMenController;
	}
	
	public CarsController getCarsController() {
		return myCarsController;
	}
	
	public CatsController getCatController() {
		return myCatsController;
	}
	
	public DogWalkersController getDogWalkersController() {
		return myDogWalkersController;
	}
	
	public BikesController getBikesController() {
		return myBikesController;
	}
	
	public MotorbikesController getMotorbikesController() {
		return myMotorbikesController;
	}
	
	public CarriagesController getCarriagesController() {
		return myCarriagesController;
	}
}
