/*
 * Spawns a man with a dog during the day. The man walks a street to one of its ends, and the dog
 * is placed ahead of him in profile and walks past that same end. The base controller drives the
 * timing through myDelayRange, saturate and isSpawnTime. When the man is disposed, the dog is
 * disposed with him.
 */
package yo.lib.town.street;

import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.town.creature.ProfileWalkScript;
import yo.lib.town.creature.StreetWalkScript;
import yo.lib.town.dog.Dog;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;

/**
 * Now and then a man walks his dog along a street, the dog a little ahead, from 6 to 23 h.
 */
public class DogWalkersController extends AbstractStreetSpawnController {
	/**
	 * Bounds handed to the base class as myDelayRange for the wait between spawns.
	 */
	private static final Range DELAY_RANGE = new Range(5000, 180000);

	public DogWalkersController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected void saturate() {
		// When filling the street, a pair appears only about one time in five, and it is placed
		// anywhere on a street rather than at an entrance.
		if (Math.random() < 0.2) spawn(false);
	}

	@Override
	public void spawn(boolean onEntrance) {
		MenController menController = myHost.getMenController();
		Man man = menController.getFactory().createMan(Math.random() < 0.5 ? "new_man" : "woman");
		man.profileProjection = true;
		man.canBeBig = false;
		man.autoDisposeOnExit = true;
		man.randomise();
		Street street = menController.randomiseStreet();
		// onEntrance chooses between a street entrance and any point along the street.
		man.selectStreetLocation(onEntrance ? menController.randomiseStreetEntrance(street) : menController.randomiseStreetLocation(street));

		final Dog dog = (Dog)ClassicCreatureFactory.create(myHost.getCreatureContext(), "dog");
		dog.randomise();
		dog.vectorScale = man.vectorScale;
		dog.animationXSpeed = man.animationXSpeed;
		dog.getDogBody().selectArmature("Profile");
		dog.setDirection(man.getDirection());
		// The dog stands 20 units ahead of the man, scaled by the landscape's vector scale, on the
		// side given by the sign of his direction.
		dog.setX(man.getX() + 20 * myHost.getLandscape().getVectorScale() * RsDirection.getSign(man.getDirection()));
		dog.setZ(man.getZ());
		dog.setSpeed(man.getSpeed());
		// The dog has no exit of its own tied to the man, so it goes when he goes; the check
		// avoids disposing it twice.
		man.onDisposed.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				if (!dog.isDisposed()) dog.dispose();
			}
		});
		myHost.addActor(dog);

		// Direction 2 heads for anchor 2, the x2 end; any other direction heads for anchor 1, the
		// x1 end.
		int anchor = man.getDirection() == 2 ? 2 : 1;
		ProfileWalkScript dogScript = new ProfileWalkScript(dog);
		// The dog's target lies 1000 beyond the man's end of the street, so it keeps walking past
		// his anchor.
		dogScript.setTargetX(anchor == 2 ? street.x2 + 1000 : street.x1 - 1000);
		dogScript.checkTargetOnTick = true;
		dog.runScript(dogScript);
		StreetWalkScript script = new StreetWalkScript(man, street);
		script.setTargetAnchor(anchor);
		script.checkTargetOnTick = true;
		man.runScript(script);
	}

	@Override
	protected boolean isSpawnTime() {
		float hour = myHost.getLandscape().getStageModel().moment.getLocalRealHour();
		// Strict bounds: only hours between 6 and 23 spawn, and exactly 6.0 and 23.0 do not.
		return hour > 6 && hour < 23;
	}
}
