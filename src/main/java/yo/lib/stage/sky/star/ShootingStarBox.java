/*
 * Owns the sky's shooting stars and launches them at random intervals from one timer, whose tick
 * listener is attached only while the content is visible. Each tick creates and starts one star,
 * then re-arms the timer with a new delay. Stars add and remove themselves from the box and from
 * its list through starAdded and starRemoved.
 */
package yo.lib.stage.sky.star;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.color.AlphaColor;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graph.GradientControlPoint;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

public class ShootingStarBox extends SkyPartBox {
	public ArrayList<GradientControlPoint> airCoverGradient;
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private ArrayList<ShootingStar> myStars = new ArrayList<ShootingStar>();
	private Timer myTimer;
	
	public ShootingStarBox(Sky skyModel) {
		super(skyModel);
		myTimer = new Timer(1000);
	}

	@Override
	protected void doContentVisible(boolean isVisible) {
		if (isVisible) {
			myTimer.onTick.add(tick);
		}
		else {
			myTimer.onTick.remove(tick);
		}
	}

	
	void starAdded(ShootingStar star) {
		// Stars are dimmed by the mist cover sampled at the box's height: a mist alpha of 0.25
		// gives a star alpha of 0.75.
		float age = myHeight;
		AlphaColor airCoverColor = getSkyModel().getMistCover().getAlphaColorForY(age, myTempAlphaColor);
		star.setAlpha(1 - airCoverColor.alpha);
		myStars.add(star);
	}
	
	void starRemoved(ShootingStar star) {
		int index = myStars.indexOf(star);
		if (index == -1) {
			D.severe("Star not found");
		}
		else {
			myStars.remove(index);
		}
	}
	
	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			shootStar();
			scheduleNextShoot();
		}
	};

	private void scheduleNextShoot() {
		long interval = (long)(RandomUtil.range(new Range(10, 40)) * 1000);
		// About one time in a hundred the next star follows within 200 ms, giving a quick pair
		// instead of the usual 10..40 s gap.
		if (Math.random() < 0.01) {
			interval = (long)RandomUtil.range(new Range(0, 200));
		}
		myTimer.setDelay(interval);
		myTimer.start();
	}

	public void shootStar() {
		ShootingStar star = new ShootingStar(this);
		star.start();
	}
	
	@Override
	protected void doContentPlay(boolean isPlay) {
		if (myTimer.isRunning() != isPlay) {
			myTimer.setPlay(isPlay);
		}
	}

}
