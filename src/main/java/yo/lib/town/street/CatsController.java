/*
 * Spawns cats that wander across one of the host's pedestrian streets. Each cat gets a scaled
 * speed and size, a random depth, and a browse script bounded one cat width beyond each street
 * end. When that script finishes without being cancelled, the cat is removed and disposed.
 */
package yo.lib.town.street;

import rs.lib.Range;
import rs.lib.RsDirection;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.Point;
import rs.lib.script.Script;

import yo.lib.town.cat.Cat;
import yo.lib.town.cat.CatBody;
import yo.lib.town.cat.CatBrowseScript;
import yo.lib.town.man.ClassicCreatureFactory;

public class CatsController extends AbstractStreetSpawnController {

	private Point myTempPoint = new Point();
	private static final Range DELAY_DEMO_RANGE = new Range(5000, 5000);
	private static final Range DELAY_RANGE = new Range(5000, 240000);
	
	public CatsController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}

	@Override
	protected void saturate() {
		float rand = (float)Math.random();
		
		// One random draw sets the count: below 0.3 gives one cat, below 0.05 two, and below
		// 0.0001 three. About 25% of starts therefore have exactly one cat.
		int count = rand < 0.3 ? 1 : 0;
		count = rand < 0.05 ? count + 1 : count;
		count = rand < 0.0001 ? count + 1 : count;
		if(DELAY_RANGE == DELAY_DEMO_RANGE) count = 6;
		
		for(int i = 0; i < count; i++) {
			spawn(false);
		}
	}

	@Override
	public void spawn(boolean onEntrance) {
		final StreetLife host = myHost;
		final Cat actor = (Cat)ClassicCreatureFactory.create(host.getCreatureContext(), "cat");
		
		float vectorScale = 0.5f * host.getLandscape().getVectorScale();
		actor.vectorScale = vectorScale;
		// animationXSpeed falls as scale grows. With a landscape vector scale of 1, vectorScale is
		// 0.5, this is 40, and the speed is 0.02.
		actor.animationXSpeed = 20/vectorScale;
		
		float spd = 0.04f*vectorScale;
		actor.setPreferredSpeed(spd);
		actor.setSpeed(spd);
		
		actor.acceleration = 0.0002f*vectorScale;
	
		actor.randomise();
		// The street is picked uniformly from host.manStreetIndices, which must be non-empty.
		int index = (int)(Math.random()*host.manStreetIndices.size());
		int streetIndex = host.manStreetIndices.get(index);
		Street street = host.streets.get(streetIndex);
		actor.setDirection(2);

		CatBody body = actor.getCatBody();
		body.selectArmature("Profile");
		
		actor.setZ((float)(street.z2+(street.z1-street.z2)*Math.random()));
		DisplayUtil.findSize(body.display, myTempPoint);
		
		// Width and height are the measured profile armature size times the scale, and the browse
		// bounds below depend on them.
		actor.setWidth(myTempPoint.x*actor.getScale());
		actor.setHeight(myTempPoint.y*actor.getScale());
		CatBrowseScript browseScript = new CatBrowseScript(actor);
		browseScript.left = street.x1 - actor.getWidth();
		browseScript.right = street.x2 + actor.getWidth();
		
		// An entrance cat starts at one bound: at the left facing 2, or half the time at the right
		// facing the opposite way.
		if(onEntrance) {
			actor.setX(browseScript.left);
			if(Math.random() < 0.5) {
				actor.setX(browseScript.right);
				actor.setDirection(RsDirection.getOpposite(actor.getDirection()));
			} 
		} else {
			actor.setX((float)(street.x1+(street.x2-street.x1)*Math.random()));
			if(Math.random() < 0.5) {
				actor.setDirection(1);
			}
		}
		
		browseScript.onFinishCallback = new Script.Callback() {
			@Override
			public void onEvent(Script script) {
				// A cancelled script leaves the cat in place.
				if(script.isCancelled()) return;
				if(host.isChild(actor)) {
					host.removeActor(actor);
				}
				actor.dispose();
			}
		};
		
		host.addActor(actor);
		
		actor.runScript(browseScript);
	}

}
