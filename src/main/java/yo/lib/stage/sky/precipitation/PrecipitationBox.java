/*
 * Keeps a pool of quads sized and tinted as rain or snow. doLayout adjusts their number and
 * appearance from the weather and the ambient light. The tick listener is attached only while the
 * content plays. Each tick it moves every quad down by the fall speed and sideways by the 2D wind,
 * then wraps it back into the box.
 */
package yo.lib.stage.sky.precipitation;

import java.util.ArrayList;

import rs.lib.color.ColorUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Quad;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.model.SkyModelDelta;

/**
 * Rain streaks or snow flakes falling over the sky, as many as the precipitation intensity asks,
 * slanted by the wind.
 */
public class PrecipitationBox extends SkyPartBox {
	private ArrayList<Quad> myDrops = new ArrayList<Quad>();
	private boolean myIsSnow;
	private float myFallSpeed;

	public PrecipitationBox(Sky sky) {
		super(sky);
	}

	private EventListener tick = new EventListener() {
		public void onEvent(Event event) {
			// The ticker's last frame time is converted from milliseconds to seconds.
			float dt = getStageModel().ticker.lastDeltaMs / 1000f;
			// Drift is 20 units per m/s of wind per second: 5 m/s over 0.5 s moves a drop 50 to
			// the side.
			float dx = getStageModel().getWindSpeed2d() * 20 * dt;
			for (int i = 0; i < myDrops.size(); i++) {
				Quad q = myDrops.get(i);
				float y = q.getY() + myFallSpeed * dt;
				float x = q.getX() + dx;
				if (y > myHeight) {
					// A drop that falls past the bottom re-enters above the top by its own height
					// plus the overshoot, at a random x.
					y -= myHeight + q.getHeight();
					x = (float) Math.random() * myWidth;
				}
				// Horizontal wrap by one box width, so wind drift never carries drops out of the
				// box.
				q.setX(x < 0 ? x + myWidth : (x > myWidth ? x - myWidth : x));
				q.setY(y);
			}
		}
	};

	@Override
	protected void doContentPlay(boolean play) {
		// The tick listener is attached only during play, so paused precipitation stays still.
		if (play) getStageModel().ticker.onTick.add(tick);
		else getStageModel().ticker.onTick.remove(tick);
	}

	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta) e.delta;
		// A relayout happens on a size change or on a stage change that can alter the
		// precipitation or the light.
		if (delta.size || delta.stageDelta != null && (delta.stageDelta.all || delta.stageDelta.weather || delta.stageDelta.light)) invalidate();
	}

	/**
	 * Drop count by intensity: light 40, regular 100, heavy 200; none without precipitation.
	 */
	@Override
	protected void doLayout() {
		Precipitation p = getStageModel().getWeather().sky.precipitation;
		int n = 0;
		if (p.have()) n = p.intensity == "heavy" ? 200 : (p.intensity == "light" ? 40 : 100);
		// Hail is drawn the same way as snow.
		boolean snow = p.isSnow() || p.isHail();
		// Switching between rain and snow drops the whole pool, so every quad is rebuilt with the
		// new shape.
		if (snow != myIsSnow) {
			myIsSnow = snow;
			while (!myDrops.isEmpty()) removeChild(myDrops.remove(myDrops.size() - 1));
		}
		// The fall speed is in units per second, since tick multiplies it by seconds.
		myFallSpeed = snow ? 60 : 900;
		while (myDrops.size() > n) removeChild(myDrops.remove(myDrops.size() - 1));
		while (myDrops.size() < n) {
			Quad q = new Quad();
			// Snow flakes are 3 × 3 quads and rain streaks are 1 × 14.
			if (snow) q.setSize(3, 3); else q.setSize(1, 14);
			q.setX((float) Math.random() * myWidth);
			q.setY((float) Math.random() * myHeight);
			myDrops.add(q);
			addChild(q);
		}
		// The base colour is multiplied by the ambient light, so drops darken as the scene
		// darkens; existing quads are recoloured too.
		int color = ColorUtil.multiply(snow ? 0xffffff : 0xb4c3d2, getStageModel().light.getAmbientLightColor());
		for (Quad q : myDrops) {
			q.setColor(color);
			q.setAlpha(snow ? 0.9f : 0.5f);
		}
	}

}
