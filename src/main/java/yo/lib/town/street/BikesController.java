/*
 * Spawns cyclists on a random street outside winter, between 7 and 24 local hours. Each spawn
 * builds a rider, a bike sprite and a ride script that carries the rider past the far end of the
 * street.
 */
package yo.lib.town.street;

import rs.lib.Range;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.bike.Bike;
import yo.lib.town.bike.BikeRideScript;
import yo.lib.town.man.Boy;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;

public class BikesController extends AbstractStreetSpawnController {
	
	private static final Range DELAY_RANGE = new Range(5000, 120000);
	
	public BikesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		// There is a 10% chance of one bike at start, otherwise none.
		int count = Math.random() < 0.1 ? 1 : 0;
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean onEntrance) {
		String manName = Math.random() < 0.4 ? "boy" : "new_man";
		Man man = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), manName);
		man.vectorScale = 0.35f * myHost.getLandscape().getVectorScale();
		man.canBeBig = false;
		
		if(man instanceof Boy) {
			// Only boys get an age, drawn from 5 to 20.
			man.age = RandomUtil.range2(5.0f, 20.0f);
		}
		
		man.randomise();
		
		DisplayObjectContainer bikeDob = (DisplayObjectContainer)myHost.getLandscape().getLand().spriteTree.buildDobForKey("BikeSymbol");
		
		Bike bike = new Bike(myHost.getLandscape(), man, bikeDob);
		bike.build();
		
		Street street = myHost.getMenController().randomiseStreet();
		
		man.setDirection(Math.random() < 0.5 ? 2 : 1);
		
		BikeRideScript rideScript = new BikeRideScript(man, bike);
		// Direction 2 targets just past x2 and the other direction just past x1. The target lies
		// one rider width beyond that end.
		rideScript.setTargetX(man.getDirection() == 2 ? street.x2 + man.getWidth() : street.x1 - man.getWidth() );

		man.setZ(street.randomiseZ());
		
		if(onEntrance) {
			// Entrance spawns begin one rider width outside the opposite end; other spawns start
			// at a random spot on the street.
			man.setX(man.getDirection() == 2 ? street.x1 - man.getWidth() : street.x2 + man.getWidth());
		} else {
			man.setX(street.randomiseX());
		}
		
		// Speed is a random 140 to 300, times the rider's vector scale, divided by 1000, times the
		// rider's scale. With 200, vectorScale 0.35 and scale 1, this gives 0.07.
		bike.setSpeed(RandomUtil.range2(140.0f, 300.0f)*man.vectorScale/1000*man.getScale());
		
		myHost.addActor(man);
		man.runScript(rideScript);
		
	}
	
	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		// Both hour bounds are exclusive, so hour 7.0 gives no bikes.
		return hour > 7 && hour < 24 && !season.equals(SeasonMap.SEASON_WINTER);
	}
	
}
