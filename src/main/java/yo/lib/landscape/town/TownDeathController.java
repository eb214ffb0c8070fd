/*
 * Runs a Death figure in a loop over the town street. start adds it to the parent and launches it
 * at a random spot, and each onFinish relaunches it elsewhere. Positions come from a fixed table
 * of unscaled landscape points multiplied by the landscape's vector scale. Depth is derived from
 * the scaled screen y through the street-life projector. dispose removes the figure, unhooks the
 * listener and nulls it, so start cannot follow dispose.
 */
package yo.lib.landscape.town;

import rs.lib.Projector2d;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

import yo.lib.effects.halloween.Death;
import yo.lib.stage.landscape.LandscapePoint;

public class TownDeathController {
	private TownLandscape myLandscape;
	private DisplayObjectContainer myParent;
	private Death myDeath;
	/**
	 * Each point's z field holds a screen y, which is turned into depth only at launch.
	 */
	private static final LandscapePoint[] points = new LandscapePoint[] { LandscapePoint.xz(607, 1103),
			LandscapePoint.xz(139, 1168.65f), LandscapePoint.xz(979.6f, 1160.6f), LandscapePoint.xz(588.5f, 1141.6f),
			LandscapePoint.xz(606.5f, 1059.55f), LandscapePoint.xz(521.5f, 1111.6f), LandscapePoint.xz(704.55f, 1198.6f) };

	public TownDeathController(TownLandscape l, DisplayObjectContainer parent) {
		myLandscape = l;
		myParent = parent;
		Projector2d projector = myLandscape.streetLife.projector;
		DisplayObject mc = l.getLand().spriteTree.buildDobForKey("DeathSymbol");
		myDeath = new Death(myLandscape, mc);
		myDeath.setZOrderUpdateEnabled(true);
		// Like the spawn points, this depth is multiplied by the vector scale.
		myDeath.identityVolumeZ = 805 * myLandscape.getVectorScale();
		myDeath.projector = projector;
		myDeath.onFinish.add(onFinish);
	}

	public void dispose() {
		myParent.removeChild(myDeath);
		myDeath.onFinish.remove(onFinish);
		myDeath.dispose();
		myDeath = null;
		
	}

	private EventListener onFinish = new EventListener() {

		@Override
		public void onEvent(Event event) {
			randomLocationStart();
		}
	};

	private void randomLocationStart() {
		Projector2d projector = myLandscape.streetLife.projector;
		// The pick is uniform, and because Math.random stays below 1 the index stays within 0 to
		// 6.
		LandscapePoint p = points[(int) (points.length * Math.random())];
		float vectorScale = myLandscape.getVectorScale();
		myDeath.setX(p.x * vectorScale);
		myDeath.setZ(projector.getZForScreenY(p.z * vectorScale));
		myDeath.setScale(1);
		// The direction is 1 or 2 with equal odds.
		int direction = Math.random() < 0.5 ? 1 : 2;
		myDeath.setDirection(direction);
		// The delay falls between 10 and 25 seconds, expressed in milliseconds.
		myDeath.floatDelayMs = (float) (1000 * (10 + 15 * Math.random()));
		myDeath.start();
	}

	public void start() {
		myParent.addChild(myDeath);
		randomLocationStart();
	}

}
