/*
 * Sets up the town street scene: fixed road and intersection tables, a preload step that loads
 * people, cat and dog armatures, and a start step that wires a projector, the street map, doorway
 * and threat points and a cafe. doContributePreloadTask must run before doStart, which takes the
 * loaded armature collection and then drops the task; doDispose cancels the task only if it is
 * still held and running. Vehicles come from a CarsController fed by TownCarFactory.
 */
package yo.lib.landscape.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.D;
import rs.lib.Projector2d;
import rs.lib.dragonBones.ArmatureFactoryCollectionLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.landscape.town.TownLandscape;
import yo.lib.stage.YoStage;
import yo.lib.town.cafe.Cafe;
import yo.lib.town.cafe.CafeChairLocation;
import yo.lib.town.cafe.CafeTable;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.CarsController;
import yo.lib.town.street.DoorwayLocation;
import yo.lib.town.street.Intersection;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLane;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class TownStreetLife extends StreetLife {

	/**
	 * Set in doContributePreloadTask and cleared in doStart, so a non-null value in doDispose
	 * means loading may still be in progress.
	 */
	private ArmatureFactoryCollectionLoadTask myArmatureFactoryCollectionLoadTask;

	/**
	 * Later code picks streets, roads and avenues by index after initMap has run, so the order of
	 * entries here decides which road gets the doorways, cafe chairs and threat points.
	 */
	private Road[] ROADS = new Road[] {
			//road 0
			new CarStreet(0f, 1200f, 786, 763, new StreetLane[] {new StreetLane(1, 786, 786), new StreetLane(2, 763, 763)}),
			//road 1
			new Street(0f, 1200f, 805),
			//road 2
			new Street(260f, 1160f, 940),
			//road 3
			new CarStreet(260f, 1160f, 945, 945, new StreetLane[] {new StreetLane(2, 945)}),
			//road 4
			new CarStreet(260f, 1160f, 1130, 1130, new StreetLane[] {new StreetLane(1, 1130)}),
			//road 5
			new Street(260f, 1160f, 1150),
			//avenue 6
			new Avenue(295, 290, 10, 50, 1150, 805),
			//avenue 7
			new Avenue(510, 500, 60, 50, 940, 805),
			//avenue 8
			new Avenue(570, 570, 50, 40, 940, 805),
			//avenue 9
			new Avenue(847, 862, 40, 58, 1150, 805)
	};
	
	/**
	 * Twenty-two intersections in four groups of six, five, five and six by their second argument;
	 * they are passed to initMap together with ROADS.
	 */
	private final Intersection[] INTERSECTIONS = new Intersection[] {
			new Intersection(0, 0),
			new Intersection(1, 0),
			new Intersection(2, 0),
			new Intersection(3, 0),
			new Intersection(4, 0),
			new Intersection(5, 0),
			
			new Intersection(0, 1),
			new Intersection(1, 1),
			new Intersection(2, 1),
			new Intersection(3, 1),
			new Intersection(4, 1),
			
			new Intersection(0, 2),
			new Intersection(1, 2),
			new Intersection(2, 2),
			new Intersection(3, 2),
			new Intersection(4, 2),
			
			new Intersection(0, 3),
			new Intersection(1, 3),
			new Intersection(2, 3),
			new Intersection(3, 3),
			new Intersection(4, 3),
			new Intersection(5, 3),
	};

	
	public TownStreetLife(String id) {
		super(id);
		setParallaxDistance(400);
	}
	
	@Override
	protected void doContributePreloadTask (CompositeTask tasks, YoStage stage) {
		// One task loads every skeleton: people by bare name under the man directory, animals with
		// the animals directory prefixed. People and dog use scale 1.0666667 × 0.35 ≈ 0.373, the
		// cat 0.5 × 1.0666667 ≈ 0.533.
		String dir = getLandscape().getStageModel().clipDir + "/stage/man";  
		myArmatureFactoryCollectionLoadTask = new ArmatureFactoryCollectionLoadTask(dir);
		myArmatureFactoryCollectionLoadTask.addSkeletons(new String[] {
				"new_man",
				"woman",
				"girl",
				"boy",
			}, 1.0666667f * 0.35f);
		
		String dir2 = getLandscape().getStageModel().clipDir + "/stage/animals";  
		myArmatureFactoryCollectionLoadTask.addSkeletons(new String[] {
				dir2 + "/cat",
			}, 0.5f * 1.0666667f);
		myArmatureFactoryCollectionLoadTask.addSkeletons(new String[] {
				dir2 + "/dog",
			}, 1.0666667f * 0.35f);
		
		tasks.add(myArmatureFactoryCollectionLoadTask);
		// On a normal finish with no result a severe stack trace is logged and the task stays in
		// the composite; when cancelled or successful it removes itself from tasks.
		myArmatureFactoryCollectionLoadTask.onFinishCallback = new Task.OnFinishListener() {
			@Override
			public void onFinish (TaskEvent e) {
				if (!(e.getTask().isCancelled()) && myArmatureFactoryCollectionLoadTask.result == null) {
					D.severeStackTrace();
				} else {
					tasks.removeChild(myArmatureFactoryCollectionLoadTask);
				}
			}
		};
	}
	
	@Override
	protected void doStart() {
	    float s = getVectorScale();
	
	    // Needs the preload task to have finished; nulling the field afterwards keeps doDispose
	    // from cancelling a task that is already done.
	    setArmatureFactoryCollection (myArmatureFactoryCollectionLoadTask.result);
	    myArmatureFactoryCollectionLoadTask = null;

	    // Coordinates are given at unit scale and multiplied by the vector scale s.
	    Projector2d p = Projector2d.fromYZLine(1061 * s, 1150 * s, 1179 * s, 775 * s);
	    p.setIdentityScaleZ(760 * getVectorScale());
	    p.setXProjectionEnabled(false);
	    projector = p;
	    
	    initMap(ROADS, INTERSECTIONS);

	    // Must follow initMap, which fills streets; the identity volume depth is taken from z2 of
	    // the second street.
	    identityVolumeZ = streets.get(1).z2;
	    addStreetLocations();	
	}
	
	@Override
	protected void doDispose() {
		if (myArmatureFactoryCollectionLoadTask != null) {
			if (myArmatureFactoryCollectionLoadTask.isRunning()) myArmatureFactoryCollectionLoadTask.cancel();
		}
		
		super.doDispose();	
	}
	
	//private
	private void addStreetLocations() {
	    float s = getVectorScale();
	
	    // The road at index 1 and the first lane of the first car street share the doorway list;
	    // each doorway links a house door to both.
	    Street road = (Street)roads.get(1);
	    CarStreet carStreet = (CarStreet)streets.get(0);
	    StreetLane outLane = carStreet.lanes[0];
	    
	    TownLandscape landscape = (TownLandscape)getLandscape();
	    
	    List<StreetLocation> pois = Arrays.asList(
	    		new DoorwayLocation(landscape.houseLine1.house1.door, "pizza", road, carStreet),
	    		new DoorwayLocation(landscape.houseLine1.house2.door, "house2", road, carStreet),
	    		new DoorwayLocation(landscape.houseLine1.cafeHouse.door, "cafe1", road, carStreet),
	    		new DoorwayLocation(landscape.houseLine1.house4.door, "cafe2", road, carStreet),
	    		new DoorwayLocation(landscape.houseLine1.house5.door, "fineFoods", road, carStreet),
	    		new DoorwayLocation(landscape.houseLine1.house6.door, "shoes", road, carStreet)
	    		);
	    
	    outLane.pois = pois;
	    
	    addCafe();
	    
	    // Each doorway is also registered as a location of the street life, after the cafe has
	    // been set up.
	    int size = pois.size();
	    for (int i = 0; i < size; i++) {
	    	addLocation(pois.get(i));
	    }
	    
	    // Avenues 0, 1 and 3 each get one big-threat point at a z of 225 metres, converted with
	    // pixelsPerMeter; avenue 2 gets none.
	    Avenue a = avenues.get(0);
	    a.pois = new ArrayList<StreetLocation>();
	    StreetLocation l = new StreetLocation();
	    l.z = 225*getLandscape().pixelsPerMeter;
	    l.bigThreat = true;
	    a.pois.add(l);
	    
	    a = avenues.get(1);
	    a.pois = new ArrayList<StreetLocation>();
	    l = new StreetLocation();
	    l.z = 225*getLandscape().pixelsPerMeter;
	    l.bigThreat = true;
	    a.pois.add(l);
	    
	    a = avenues.get(3);
	    a.pois = new ArrayList<StreetLocation>();
	    l = new StreetLocation();
	    l.z = 225*getLandscape().pixelsPerMeter;
	    l.bigThreat = true;
	    a.pois.add(l);
	}
	
	private void addCafe ()
	{
	    TownLandscape landscape = (TownLandscape)getLandscape();
	    
	    float s = getVectorScale();
	    
	    // One cafe with two tables: chair1 points at table1, while chair2 and chair3 point at
	    // table2 and are also added to its chairs list. Chair positions are unit-scale numbers
	    // multiplied by s.
	    Street road = streets.get(1);
	    
	    Cafe cafe = new Cafe (this);
	    cafe.name = "cafe";
	    cafe.setRoom(landscape.houseLine1.cafeHouse.getCafeRoom());
	    setCafe(cafe);
	    
	    CafeTable table;
	    CafeChairLocation chair;
	    
	    table = new CafeTable ("table1");
	    cafe.addTable(table);
	    chair = new CafeChairLocation("chair1", road, 335*s, 825*s, 337*s, 1139*s, 1);
	    chair.cafe = cafe;
	    chair.table = table;
	    cafe.addChair(chair);
	
	    table = new CafeTable ("table2");
	    cafe.addTable(table);
	    chair = new CafeChairLocation("chair2", road, 360*s, 825*s, 358*s, 1140.5f*s, 2);
	    chair.cafe = cafe;
	    table.chairs.add(chair);
	    chair.table = table;
	    cafe.addChair(chair);
	
	    chair = new CafeChairLocation("chair3", road, 391*s, 825*s, 394*s, 1140.5f*s, 1);
	    chair.cafe = cafe;
	    table.chairs.add(chair);
	    chair.table = table;
	    cafe.addChair(chair);
	}
	
	
	@Override
	protected CarsController doCreateCarsController () {
		// The controller draws its cars from a TownCarFactory bound to this street life.
		CarsController c = new CarsController(this);
		c.setFactory(new TownCarFactory(this));
		return c;
	}
	
}
