/*
 * Builds a multi-line text dump of a display-object tree for logging. format starts deepFormat at
 * the root with no padding, and returns null for a null root. deepFormat writes one line for each
 * object, holding its label, its position and any size, pivot, rotation, frame, alpha or scale
 * that differs from the default. It then recurses into the children of each
 * DisplayObjectContainer, adding two spaces of padding per level.
 */
package rs.lib.display;

import java.math.BigDecimal;
import java.util.Iterator;

import rs.lib.D;
import rs.lib.font.TextField;
import rs.lib.pixi.BitmapText;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Sprite;

public class DisplayTrace {
	public static String format(DisplayObject o) {
		return o == null ? null : deepFormat(o, "", 1);
	}
	/**
	 * The label falls back from the object's name to the text of a BitmapText or TextField, and
	 * then to the class name.
	 */
	private static String deepFormat(DisplayObject o, String padding, float scaleCamefactor) {
		String result = "" + padding;

		if (!o.isVisible()) {
			result += "[INVISIBLE]";
		}

		String name = o.name;
		if (o instanceof MovieClip) {
			result += "[MovieClip] ";
		}

		if (o instanceof BitmapText && name == null) {
			name = "[txt] \"" + ((BitmapText) o).getText() + "\"";
		}
		if (o instanceof TextField && name == null) {
			name = "[txt] \"" + ((TextField) o).getText() + "\"";
		}

		if (name == null) {
			name = o.getClass().getName();
		}

		// A BigDecimal built from the float shows its exact binary value, so 0.1f prints as a long
		// decimal. A NaN or infinite coordinate makes the constructor throw; the catch logs it and
		// leaves both name and position off this line.
		try {
			result += name + ", x=" + (new BigDecimal(o.getX())).toString() + ", y="
					+ (new BigDecimal(o.getY())).toString();
		} catch (RuntimeException e) {
			D.severe(e.toString() + "\n" + " o.x=" + o.getX() + ", o.y=" + o.getY() + ", name=" + name);
		}

		if (o instanceof Sprite) {
			Sprite s = (Sprite) o;
			result += ", width=" + s.getWidth() + ", height=" + s.getHeight();
		}

		if (o.getPivotX() != 0 || o.getPivotY() != 0) {
			result += ", pivotX=" + o.getPivotX() + ", pivotY=" + o.getPivotY();
		}

		float rot = o.getRotation();
		// For example, a rotation of Math.PI / 2 gives an angle of about 90.
		if (!Float.isNaN(rot) && o.getRotation() != 0) {
			// radians to degrees
			double angle = o.getRotation() * 180 / Math.PI;
			result += ", angle=" + angle;
		}

		if (o instanceof Sprite) {
		}

		if (o instanceof RsBox) {
			RsBox rsBox = (RsBox) o;
			result += ", size: " + rsBox.getWidth() + ", " + rsBox.getHeight();
		}

		if (o instanceof MovieClip) {
			MovieClip mc = (MovieClip) o;
			result += ", currentFrame=" + mc.getCurrentFrame() + ", numFrames=" + mc.getNumFrames();
		}

		if (o.getAlpha() != 1) {
			result += ", alpha=" + o.getAlpha();
		}

		float scaleX = o.getScaleX();
		float scaleY = o.getScaleY();
		if (scaleX != 1 || scaleY != 1) {
			result += "\n" + padding + "scaleX=" + scaleX + ", scaleY=" + scaleY;
		}

		result += "\n";

		if (o instanceof DisplayObjectContainer) {
			Iterator iterator = ((DisplayObjectContainer) o).children.iterator();
			while (iterator.hasNext()) {
				result += deepFormat((DisplayObject) iterator.next(), padding + "  ", scaleCamefactor + 1);
			}
		}
		return result;
	}
}
