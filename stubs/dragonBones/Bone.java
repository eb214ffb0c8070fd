// Stand-in for the DragonBones (Java port) Bone: a named joint with an origin pose, a display object
// and the tween offset its animation timeline gives; parents compose positions and rotations.
package dragonBones;

import rs.lib.pixi.DisplayObject;

public class Bone {
	/** A pose: position, rotation (radians) and scale. */
	public static class Transform {
		public float x = 0, y = 0, rotation = 0, scaleX = 1, scaleY = 1;
	}

	public final String name;
	Bone parent;
	public final Transform tween = new Transform();
	final Transform global = new Transform();
	private final Transform myOrigin = new Transform();
	private final DisplayObject myDisplay;
	private boolean myIsVisible = true;

	Bone(String name, DisplayObject display) {
		this.name = name;
		myDisplay = display;
	}

	public Transform getOrigin() {
		return myOrigin;
	}

	public Object getDisplay() {
		return myDisplay;
	}

	public void setVisible(boolean value) {
		myIsVisible = value;
		myDisplay.setVisible(value);
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	/** Origin plus tween, then the parent's global pose (parents are updated first). */
	void update() {
		float x = myOrigin.x + tween.x, y = myOrigin.y + tween.y;
		float r = myOrigin.rotation + tween.rotation;
		float sx = myOrigin.scaleX * tween.scaleX, sy = myOrigin.scaleY * tween.scaleY;
		if (parent != null) {
			Transform p = parent.global;
			float cos = (float) Math.cos(p.rotation), sin = (float) Math.sin(p.rotation);
			float px = x * p.scaleX, py = y * p.scaleY;
			x = p.x + px * cos - py * sin;
			y = p.y + px * sin + py * cos;
			r += p.rotation;
			sx *= p.scaleX;
			sy *= p.scaleY;
		}
		global.x = x;
		global.y = y;
		global.rotation = r;
		global.scaleX = sx;
		global.scaleY = sy;
		myDisplay.setX(x);
		myDisplay.setY(y);
		myDisplay.setRotation(r);
		myDisplay.setScaleX(sx);
		myDisplay.setScaleY(sy);
	}
}
