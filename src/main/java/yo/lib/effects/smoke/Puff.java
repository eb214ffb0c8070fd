/*
 * Animates one smoke sprite. start resets it and adds it to the smoke, motionTick moves it by the
 * elapsed time, and onSmokeChange sets its alpha by age until the fade ends and the puff removes
 * itself.
 */
package yo.lib.effects.smoke;

import rs.lib.pixi.Sprite;
import rs.lib.util.RandomUtil;

/**
 * One smoke puff: it rises, grows and drifts with the smoke's wind, brightens to the smoke's top
 * alpha for topAlphaPhaseMs, then fades out over fadeAlphaPhaseMs and finishes.
 */
class Puff {
	boolean finished = false;
	private Sprite mySprite;
	private Smoke mySmoke;
	private long myStartMs;
	private long myLastMs;
	private float myScale;
	private float myRotationSpeed;

	Puff(Sprite sprite, Smoke smoke) {
		mySprite = sprite;
		mySmoke = smoke;
	}

	void start(long ms) {
		myStartMs = myLastMs = ms;
		finished = false;
		// Without a start scale range, every puff begins at 0.1.
		myScale = mySmoke.startScaleRange != null ? RandomUtil.range(mySmoke.startScaleRange) : 0.1f;
		myRotationSpeed = mySmoke.rotationEnabled ? RandomUtil.range2(-1, 1) : 0;
		mySprite.setX(RandomUtil.range2(-1, 1) * mySmoke.spreadRadius);
		mySprite.setY(0);
		mySprite.setRotation(0);
		mySprite.setAlpha(mySmoke.startAlpha);
		mySprite.setScaleX(myScale);
		mySprite.setScaleY(myScale);
		mySmoke.addChild(mySprite);
	}

	void motionTick(long ms) {
		// Time since the previous tick, in seconds, so the motion does not depend on the tick
		// rate.
		float dt = (ms - myLastMs) / 1000f;
		myLastMs = ms;
		myScale += mySmoke.scaleSpeed * dt;
		mySprite.setScaleX(myScale);
		mySprite.setScaleY(myScale);
		mySprite.setX(mySprite.getX() + mySmoke.windDx * dt / Smoke.METERS_PER_PIXEL * 0.1f);
		// A negative y step makes the puff rise, and a wider spread makes it rise faster.
		mySprite.setY(mySprite.getY() - (1 + mySmoke.spreadRadius) * dt / Smoke.METERS_PER_PIXEL * 0.1f);
		mySprite.setRotation(mySprite.getRotation() + myRotationSpeed * dt);
		onSmokeChange(ms);
	}

	/**
	 * Alpha for the puff's age with the smoke's current settings.
	 */
	void onSmokeChange(long ms) {
		long age = ms - myStartMs;
		float alpha;
		// Rise example: startAlpha 0.2, alphaSpeed 0.1 and age 500 give 0.7, capped at topAlpha.
		if (age < mySmoke.topAlphaPhaseMs) alpha = Math.min(mySmoke.topAlpha, mySmoke.startAlpha + mySmoke.alphaSpeed * age / 100f);
		else alpha = mySmoke.topAlpha * (1 - (float) (age - mySmoke.topAlphaPhaseMs) / Math.max(1, mySmoke.fadeAlphaPhaseMs));
		// Fade example: topAlpha 0.8 and fadeAlphaPhaseMs 2000 give 0.4 at 1000 ms into the fade.
		// The puff finishes once the alpha reaches zero, never during the rise. Math.max(1, ...)
		// keeps a zero fade phase from dividing by zero.
		if (alpha <= 0 && age >= mySmoke.topAlphaPhaseMs) {
			finish();
			return;
		}
		mySprite.setAlpha(alpha);
	}

	void finish() {
		finished = true;
		// The parent check lets finish run twice, as dispose does after an earlier finish.
		if (mySprite.parent != null) mySprite.parent.removeChild(mySprite);
	}

	void updateLight() {
		mySprite.invalidateColorTransform();
	}

	void dispose() {
		finish();
		mySprite.dispose();
	}
}
