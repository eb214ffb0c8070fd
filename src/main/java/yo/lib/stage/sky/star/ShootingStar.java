/*
 * Draws one shooting star as a thin quad that fades from a half-transparent white head to a
 * transparent tail, flying across its ShootingStarBox. Constructing it picks a random route, turns
 * the quad along it and registers it with the box at once. start() then moves it on a 33 ms timer
 * at 2000 pixels per second; once past the route's end it stops the timer and removes itself from
 * the box.
 */
package yo.lib.stage.sky.star;

import rs.lib.Range;
import rs.lib.color.ColorUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.RsSegment;
import rs.lib.pixi.Quad;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

public class ShootingStar extends Quad {
	private Timer myTimer;
	private RsSegment myRouteSegment;
	private float myLength = 150;
	private float mySpeed = 2000; // pixels per second
	private float myPhase = 0; // 0..1 - shoot time phase
	private ShootingStarBox myBox;

	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			
			ShootingStar star = ShootingStar.this;
			
			// Elapsed time comes from the tick count, not a clock: on a 500 px route, tick 8 gives
			// 0.264 s, 528 px and phase 1.056, so the star finishes.
			float timeSec = star.myTimer.getCurrentCount() * star.myTimer.getDelay() / 1000f;
			float dist = timeSec * star.mySpeed;
			star.myPhase = dist / star.myRouteSegment.getLength();
			
			star.setX(star.myRouteSegment.start.x + star.myRouteSegment.getDx() * star.myPhase);
			star.setY(star.myRouteSegment.start.y + star.myRouteSegment.getDy() * star.myPhase);
			
			if (star.myPhase > 1) {
				finish();
			}
		}
	};
	
	public ShootingStar(ShootingStarBox box) {
		super();

		this.setVertexPosition(0, -0.8f / 2, -myLength / 2);
		this.setVertexPosition(1, 0.8f / 2,-myLength / 2);
		this.setVertexPosition(2, -1f / 2, myLength / 2);
		this.setVertexPosition(3, 1f / 2, myLength / 2);

		int headColor = ColorUtil.buildColor24(0xffffff, 0.5f);
		int tailColor = ColorUtil.buildColor24(0xffffff, 0f);
		
		this.setVertexColor24(0, headColor);
		this.setVertexColor24(1, headColor);
		this.setVertexColor24(2, tailColor);
		this.setVertexColor24(3, tailColor);
		
		myBox = box;
		
		myTimer = new Timer(33);
		
		myRouteSegment = randomiseRouteSegment();
		this.setRotation((float) ((myRouteSegment.getAngle() + 90) / 180 * Math.PI));

		box.addChild(this);
		box.starAdded(this);
		
	}
	
	public void start() {
		// Places the star before the first timer tick arrives.
		tick.onEvent(null);
		myTimer.onTick.add(tick);
		myTimer.start();
	}
	
	private void finish() {
		myTimer.stop();
		myTimer.onTick.remove(tick);
		myBox.removeChild(this);
		myBox.starRemoved(this);
	}
	
	private RsSegment randomiseRouteSegment() {
		// The route starts on the top edge and runs down at 20..70 degrees toward the far side;
		// starts in the right half mirror the angle to 110..160 and aim left. It ends on the side
		// edge if the drop there is under the box height, else on the bottom edge: a 1000x500 box,
		// x1 200 and 45 degrees end at (700, 500).
		float angle = RandomUtil.range(new Range(20, 70));
		float x1 = (float) (Math.random() * myBox.getWidth());
		float x2 = myBox.getWidth();
		if (x1 > myBox.getWidth() / 2) {
			angle = angle + ((90 - angle) * 2);
			x2 = 0;
		}
		float k = (float)Math.tan(angle * Math.PI / 180);
		float y1 = 0;
		float y2 = myBox.getHeight();
		float x12 = Math.abs(((x2 - x1) * k));
		float height = myBox.getHeight();
		if (k == 0 || x12 < height) {
			y2 = y1 + (x2 - x1) * k;
		}
		else {
			x2 = x1 + (y2 - y1) * (1f / k);
		}
		
		RsSegment segment = new RsSegment(x1, y1, x2, y2);
		return segment;
	}

}
