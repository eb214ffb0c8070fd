/*
 * Draws a rotating beacon as a ray sprite whose horizontal scale follows the cosine of the angle,
 * which gives the sweep seen from the side. tick advances the angle, and every setter except
 * setAngleDelta redraws at once.
 */
package yo.lib.effects.beaconLight;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;

/**
 * A turning beacon: the lamp and its ray, which sweeps round (seen from the side, it grows and
 * shrinks) by angleDelta degrees per 100 ms.
 */
public class BeaconLight extends DisplayObjectContainer {
	public float[] ctv = CtvUtil.createVector();
	private Sprite myLamp;
	private Sprite myRay;
	private float myVectorScale = 1;
	private float myRayLength = 100;
	private float myAngle = 0;
	private float myAngleDelta = 0;

	public BeaconLight(Sprite lamp, Sprite ray) {
		myLamp = lamp;
		myRay = ray;
		// The ray pivots on its vertical middle, so scaling stretches it sideways from the
		// container origin while the centred lamp sits over it.
		ray.setPivotY(ray.getHeight() / 2);
		addChild(ray);
		lamp.setPivotX(lamp.getWidth() / 2);
		lamp.setPivotY(lamp.getHeight() / 2);
		addChild(lamp);
		update();
	}

	public void setVectorScale(float value) {
		myVectorScale = value;
		update();
	}

	public void setRayLength(float value) {
		myRayLength = value;
		update();
	}

	public void setAngleDelta(float value) {
		myAngleDelta = value;
	}

	public void setAngle(float degrees) {
		myAngle = degrees;
		update();
	}

	public void tick(float deltaMs) {
		// Example: angleDelta 10 and deltaMs 33 add 3.3 degrees.
		myAngle = (myAngle + myAngleDelta * deltaMs / 100) % 360;
		update();
	}

	private void update() {
		float w = myRay.getTexture().getFrame().width;
		float c = (float) Math.cos(Math.toRadians(myAngle));
		// A negative cosine flips the ray to the other side. Example: angle 60, length 100 and
		// frame width 50 give scaleX 1. A zero-width frame gives 0.
		myRay.setScaleX(w == 0 ? 0 : c * myRayLength / w);
		myRay.setScaleY(myVectorScale);
		// Alpha runs from 0.4 when the ray is edge-on to 1 when it points fully sideways.
		myRay.setAlpha(0.4f + 0.6f * Math.abs(c));
	}

	public void ctvUpdated() {
		// Call this after changing ctv; the lamp and the ray both take the same tint.
		CtvUtil.fill(myLamp, ctv);
		CtvUtil.fill(myRay, ctv);
	}
}
