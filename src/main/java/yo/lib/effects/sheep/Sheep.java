/*
 * Moves one sheep on the stage ticker. A sheep without a target rarely picks one, then walks
 * toward it by a small step each tick and drops it on arrival. Vertical motion goes through depth,
 * so z and z-order follow the new screen y. start must be called before the sheep ticks, and
 * dispose stops it.
 */
package yo.lib.effects.sheep;

import rs.lib.color.ColorUtil;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.Point;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;

/**
 * A grazing sheep: it wanders slowly to random spots inside its flock's pivot rectangle, facing
 * where it goes.
 */
public class Sheep extends LandscapeActor {
	public int color = 0xffffff;
	private SheepFlock myFlock;
	private Point myTarget;
	private float[] myCtv = CtvUtil.createVector();

	public Sheep(SheepFlock flock, Landscape landscape, DisplayObject dob) {
		super(landscape, dob);
		myFlock = flock;
	}

	public void start() {
		myLandscape.getStageModel().ticker.onTick.add(tick);
	}

	@Override
	protected void doDispose() {
		myLandscape.getStageModel().ticker.onTick.remove(tick);
		super.doDispose();
	}

	private EventListener tick = new EventListener() {
		public void onEvent(Event e) {
			if (!isPlay()) return;
			if (myTarget == null) {
				// About one tick in 200 starts a walk, so the sheep stand still most of the time.
				if (Math.random() > 0.005) return;
				Point p = myFlock.randomisePointInsideArea(myFlock.getPivotRect());
				myTarget = new Point(p.x, p.y);
			}
			// The step grows with frame time: vectorScale 1 and a 33 ms frame give a step of 0.33.
			float d = 0.01f * myFlock.vectorScale * myLandscape.getStageModel().ticker.lastDeltaMs;
			float dx = myTarget.x - getScreenX();
			float dy = myTarget.y - getScreenY();
			float len = (float) Math.sqrt(dx * dx + dy * dy);
			// Within one step of the target the walk ends rather than overshooting.
			if (len <= d) {
				myTarget = null;
				return;
			}
			setFlipX(dx < 0);
			setScreenX(getScreenX() + d * dx / len);
			setZ(projector.getZForScreenY(getScreenY() + d * dy / len));
			updateZOrder();
		}
	};

	/**
	 * Light of the flock tinted by the fleece colour; the sheep fade with the daylight visibility.
	 */
	public void updateLight(float[] colorVector, float visibility) {
		CtvUtil.copy(colorVector, myCtv);
		// Each channel is multiplied by the matching byte of color: i 0 is red, 1 green, 2 blue. A
		// byte of 0xff leaves that channel unchanged.
		for (int i = 0; i < 3; i++) myCtv[i] *= ((color >> (16 - 8 * i)) & 0xff) / 255f;
		CtvUtil.fill(getContent(), myCtv);
		setAlpha(visibility);
		setVisible(visibility > 0);
	}
}
