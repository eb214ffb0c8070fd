/*
 * Spawns a woman pushing a baby carriage, outside winter and between 8.5 and 20 local hours. She
 * walks under a street walk script. The carriage is a separate actor placed ahead of her with her
 * speed, depth and direction, and it is disposed when she is.
 */
package yo.lib.town.street;

import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.town.carriage.Carriage;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.man.Man;
import yo.lib.town.man.WomanBody;

public class CarriagesController extends AbstractStreetSpawnController {
	
	private static final Range DELAY_RANGE = new Range(5000, 300000);

	
	public CarriagesController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void saturate() {
		// There is a 10% chance of one carriage at start, otherwise none.
		int count = (float)Math.random() < 0.1 ? 1 : 0;
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean onEntrance) {
		float vectorScale = 0.35f * myHost.getLandscape().getVectorScale();
		
		MenController menController = myHost.getMenController();
		Man actor = menController.getFactory().createMan("woman");
		actor.profileProjection = true;
		actor.randomHeight = false;
		actor.canBeBig = false;
		actor.canHoldUmbrella = false;

		
		WomanBody body = (WomanBody)actor.getManBody();
		body.primaryHandBehavior = WomanBody.HAND_BABY_CARRIAGE;
		actor.randomise();
		Street street = menController.randomiseStreet();
		actor.selectStreetLocation(onEntrance ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street));

		final Carriage carriage = new Carriage(myHost);
		carriage.randomise();
		// Tying the carriage's disposal to the woman's keeps it from outliving her.
		actor.onDisposed.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				carriage.dispose();
			}
		});

		carriage.setScale(actor.getIdentityScale());
		carriage.setDirection(actor.getDirection());
		// Her speed is updated first so the carriage copies her current value. abs keeps the
		// carriage speed non-negative whatever her direction.
		actor.updateXSpeed();
		carriage.xSpeed = Math.abs(actor.xSpeed);
		carriage.setY(actor.getY());
		carriage.setZ(actor.getZ());
		
		// This is the gap between woman and carriage. With vectorScale 0.35 and scaleX 1 it is
		// 23.8.
		float dx = vectorScale*68*carriage.getScaleX();
		carriage.setX(actor.getX() + dx);
		myHost.addActor(carriage);
		if(onEntrance) {
			// On entrance, both are shifted by the same amount, the gap plus half the carriage
			// width signed by her direction, so their spacing is kept.
			dx += (carriage.getWidth()/2)*RsDirection.getSign(actor.getDirection());
			actor.setX(actor.getX()-dx);
			carriage.setX(carriage.getX()-dx);
		}

		carriage.start();

		// Direction 2 aims for anchor 2 and any other direction for anchor 1.
		int targetAnchor = actor.getDirection() == 2 ? 2 : 1;
		StreetWalkScript script = new StreetWalkScript(actor, street);
		script.setTargetAnchor(targetAnchor);
		actor.autoDisposeOnExit = true;
		actor.runScript(script);

	}

	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.stageModel.moment.getLocalRealHour();
		String season = myHost.stageModel.getDay().getSeasonId();
		return hour > 8.5 && hour < 20 && season != SeasonMap.SEASON_WINTER;
	}

}
