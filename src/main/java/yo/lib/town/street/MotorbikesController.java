/*
 * Adds Vespa scooters to the street, each with a posed driver and sometimes a passenger, using the
 * spawn timing of AbstractStreetSpawnController with delays bounded by DELAY_RANGE. Scooters
 * appear only after hour 7 and outside winter; saturate() places one at start with a 10% chance.
 */
package yo.lib.town.street;

import dragonBones.Armature;

import rs.lib.Range;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBody;
import yo.lib.town.man.NewManBody;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.motorbike.Vespa;

public class MotorbikesController extends AbstractStreetSpawnController {
	
	private final static Range DELAY_RANGE = new Range(5000f, 120000f);
	
	public MotorbikesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		int vespaCount = (float)Math.random() < 0.1 ? 1 : 0;
		for (int i = 0; i < vespaCount; i++) {
			spawn(false);
		}
	}
	
	@Override
	public void spawn(boolean viaEntrance) {
		
		Motorbike moto = new Vespa(myHost);
		moto.randomise();
		
		moto.xSpeed = moto.getPreferredSpeed();
		if (viaEntrance) {
			moto.randomiseEntranceLocation();
		} else {
			moto.randomiseSpawnLocation();
		}
		
		// create driver
		Man man = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), "new_man");
		NewManBody body = (NewManBody)man.getBody();
		man.setInteractive(false);
		man.canBeBig = false;
		man.projector = null;
		man.setZ(moto.getZ());
		// Half the drivers wear a helmet; a visor excludes the glass option, and 70% of helmets
		// take the scooter's colour.
		if (Math.random() < 0.5) {
			body.selectHelmet();
			body.helmetVisor = Math.random() < 0.5;
			if (!body.helmetVisor) {
				body.helmetGlass = Math.random() < 0.5;
			}
			if (Math.random() < 0.7) {
				body.hatColor = moto.getColor();
			}
		}
		man.randomise();
		
		// The Cafe armature is frozen on the driver pose instead of playing an animation.
		Armature armature = man.getBody().selectArmature("Cafe");
		armature.getAnimation().gotoAndStop("vespa_driver");
		
		// hide the right arm in the driver pose
		armature.findBone("ShoulderRight").setVisible(false);
		armature.findBone("ForearmRight").setVisible(false);
		
		moto.selectDriver(man);
		
		man.getScaleX();
		
		if (Math.random() < 0.5) {
			man = (Man)ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");
			ManBody passengerBody = (ManBody)man.getBody();
			man.setInteractive(false);
			man.canBeBig = false;
			man.projector = null;
			man.setZ(moto.getZ());
			
			// the passenger may share the driver's skin tone
			if (body.skinTone == 5592405) {
				if (Math.random() < 0.7) {
					passengerBody.skinTone = body.skinTone;
				}
			}
			
			// A helmeted driver raises the passenger's helmet chance from 0.5 to 0.8.
			float helmetChance = body.hasHelmet() ? 0.8f : 0.5f;
			if (Math.random() < helmetChance) {
				passengerBody.selectHelmet();
				passengerBody.helmetVisor = Math.random() < 0.5;
				if (!passengerBody.helmetVisor) {
					passengerBody.helmetGlass = Math.random() < 0.5;
				}
				if (Math.random() < 0.7) {
					passengerBody.hatColor = moto.getColor();
				}
			}
			man.randomise();
			
			armature = man.getBody().selectArmature("Cafe");
			armature.getAnimation().gotoAndStop("vespa_passenger");
			
			moto.selectPassenger(man);			
		}

		moto.start();
	}
	
	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		return (hour > 7 && hour < 24 && season != SeasonMap.SEASON_WINTER);
	}	
		
}
