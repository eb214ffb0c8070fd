/*
 * Holds static helpers for display objects. The transform helpers use each object's world matrix,
 * laid out as {a, b, tx, c, d, ty}, where x' = a*x + b*y + tx. Bounds are gathered into a {minX,
 * minY, maxX, maxY} array that starts at inverted extremes. The hack getters and setters choose a
 * size method by the object's type, and fall back to measuring visible content when the type has
 * none.
 */
package rs.lib.display;

import rs.lib.controls.RsControl;
import rs.lib.font.TextField;
import rs.lib.pixi.BitmapText;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;

/**
 * Coordinate conversion through world transforms, bounds, and size access for the kinds of
 * objects that have a size ("hack" methods: by the object's type).
 */
public class DisplayUtil {

	public static Point localToGlobal(DisplayObject dob, Point p) {
		return localToGlobal(dob, p, new Point());
	}

	public static Point localToGlobal(DisplayObject dob, Point p, Point out) {
		float[] m = dob.getWorldTransform();
		float x = p.x, y = p.y;
		// This applies the world matrix directly. For a translation of 10,5 the point 1,1 maps to
		// 11,6.
		out.x = m[0] * x + m[1] * y + m[2];
		out.y = m[3] * x + m[4] * y + m[5];
		return out;
	}

	public static Point globalToLocal(DisplayObject dob, Point p) {
		return globalToLocal(dob, p, new Point());
	}

	/**
	 * @return out, or null when the object is scaled to nothing (out is left as it was)
	 */
	public static Point globalToLocal(DisplayObject dob, Point p, Point out) {
		float[] m = dob.getWorldTransform();
		// A zero determinant means the matrix collapses the plane, so no local point can be
		// recovered.
		float det = m[0] * m[4] - m[1] * m[3];
		if (det == 0) return null;
		float x = p.x - m[2], y = p.y - m[5];
		// This is the inverse of the 2x2 part, applied after removing the translation. For a
		// uniform scale of 2, the global point 4,6 maps to 2,3.
		out.x = (m[4] * x - m[1] * y) / det;
		out.y = (m[0] * y - m[3] * x) / det;
		return out;
	}

	/**
	 * The global box around the transformed local rect.
	 */
	public static void rectLocalToGlobal(DisplayObject dob, Rectangle rect, Rectangle out) {
		// MAX and -MAX make the first corner set all four bounds.
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		addRect(dob.getWorldTransform(), rect.x, rect.y, rect.width, rect.height, b);
		out.x = b[0];
		out.y = b[1];
		out.width = b[2] - b[0];
		out.height = b[3] - b[1];
	}

	/**
	 * A local length along x, measured globally.
	 */
	public static float distanceLocalToGlobal(DisplayObject dob, float distance) {
		float[] m = dob.getWorldTransform();
		// The result is the length of the transformed local x unit vector. A rotation of 90° with
		// a scale of 2 gives m[0] 0 and m[3] 2, so the factor is 2.
		return distance * (float) Math.sqrt(m[0] * m[0] + m[3] * m[3]);
	}

	/**
	 * Size of the visible content (sprites, quads) in the object's own coordinates; 0 x 0 when it
	 * has none.
	 */
	public static void findSize(DisplayObject dob, Point out) {
		float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		float[] m = dob.getWorldTransform();
		float det = m[0] * m[4] - m[1] * m[3];
		if (det != 0) {
			// inverse of the object's world transform, applied to the content's world transforms
			float[] inv = {m[4] / det, -m[1] / det, (m[1] * m[5] - m[4] * m[2]) / det, -m[3] / det, m[0] / det, (m[3] * m[2] - m[0] * m[5]) / det};
			addBounds(dob, inv, b);
		}
		// Bounds still at their sentinels mean nothing was added, and this yields 0 rather than a
		// negative size.
		out.x = b[2] < b[0] ? 0 : b[2] - b[0];
		out.y = b[3] < b[1] ? 0 : b[3] - b[1];
	}

	private static void addBounds(DisplayObject o, float[] inv, float[] b) {
		Rectangle r = null;
		if (o instanceof Sprite && ((Sprite) o).getTexture() != null) {
			Rectangle f = ((Sprite) o).getTexture().getFrame();
			// A trimmed texture frame is shifted by -frameX and -frameY to where its pixels are
			// drawn.
			r = new Rectangle(-f.frameX, -f.frameY, f.width, f.height);
		}
		else if (o instanceof Quad) r = new Rectangle(0, 0, ((Quad) o).getWidth(), ((Quad) o).getHeight());
		// Zero-area parts are skipped, so they do not stretch the box to their origin.
		if (r != null && r.area() > 0) {
			float[] w = o.getWorldTransform();
			// This is inv × w, with rows for x and y, mapping local content coordinates into the
			// measured object's space.
			float[] m = {
					inv[0] * w[0] + inv[1] * w[3], inv[0] * w[1] + inv[1] * w[4], inv[0] * w[2] + inv[1] * w[5] + inv[2],
					inv[3] * w[0] + inv[4] * w[3], inv[3] * w[1] + inv[4] * w[4], inv[3] * w[2] + inv[4] * w[5] + inv[5]};
			addRect(m, r.x, r.y, r.width, r.height, b);
		}
		if (o instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) o;
			for (int i = 0; i < c.children.size(); i++) {
				DisplayObject child = c.children.get(i);
				// Only visible children are descended into. The starting object is measured
				// whatever its own visibility.
				if (child.isVisible()) addBounds(child, inv, b);
			}
		}
	}

	private static void addRect(float[] m, float x, float y, float w, float h, float[] b) {
		for (int corner = 0; corner < 4; corner++) {
			// Corners 0..3 are (x,y), (x+w,y), (x,y+h) and (x+w,y+h). Taking all four keeps the
			// box correct under rotation.
			float lx = (corner & 1) == 0 ? x : x + w;
			float ly = corner < 2 ? y : y + h;
			float gx = m[0] * lx + m[1] * ly + m[2];
			float gy = m[3] * lx + m[4] * ly + m[5];
			b[0] = Math.min(b[0], gx);
			b[1] = Math.min(b[1], gy);
			b[2] = Math.max(b[2], gx);
			b[3] = Math.max(b[3], gy);
		}
	}

	/**
	 * @return the first object of that name in the subtree (depth first), or null
	 */
	public static DisplayObject findImage(DisplayObjectContainer container, String name) {
		for (int i = 0; i < container.children.size(); i++) {
			DisplayObject child = container.children.get(i);
			// name must not be null. Children with a null name are simply not matched.
			if (name.equals(child.name)) return child;
			if (child instanceof DisplayObjectContainer) {
				DisplayObject found = findImage((DisplayObjectContainer) child, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * True when dob is part or whole of the container's subtree.
	 */
	public static boolean isPartOf(DisplayObject container, DisplayObject dob) {
		// This walks up the parent links from dob, so it runs in time proportional to depth and
		// never descends into container.
		for (DisplayObject o = dob; o != null; o = o.parent) {
			if (o == container) return true;
		}
		return false;
	}

	/**
	 * Adds the child to the container (on top) when visible, removes it otherwise; nothing when it
	 * is already so.
	 */
	public static void nest(DisplayObjectContainer container, DisplayObject child, boolean visible) {
		nest(container, child, visible, -1);
	}

	/**
	 * index -1: on top.
	 */
	public static void nest(DisplayObjectContainer container, DisplayObject child, boolean visible, int index) {
		if (visible) {
			// When the child is already in the container, the index is ignored and its position is
			// kept.
			if (child.parent == container) return;
			if (index == -1) container.addChild(child);
			else container.addChildAt(child, index);
		}
		else if (child.parent == container) container.removeChild(child);
	}

	public static float hackGetWidth(DisplayObject dob) {
		// The kinds are tested in this order, so an object matching several of them uses the first
		// one.
		if (dob instanceof RsControl) return ((RsControl) dob).getWidth();
		if (dob instanceof TextField) return ((TextField) dob).getWidth();
		if (dob instanceof BitmapText) return ((BitmapText) dob).getWidth();
		if (dob instanceof RsBox) return ((RsBox) dob).getWidth();
		if (dob instanceof SizeableImage) return ((SizeableImage) dob).getWidth();
		if (dob instanceof Quad) return ((Quad) dob).getWidth();
		if (dob instanceof Sprite) return ((Sprite) dob).getWidth();
		Point p = new Point();
		// For other kinds, the size comes from measuring visible sprite and quad content.
		findSize(dob, p);
		return p.x;
	}

	public static float hackGetHeight(DisplayObject dob) {
		if (dob instanceof RsControl) return ((RsControl) dob).getHeight();
		if (dob instanceof TextField) return ((TextField) dob).getHeight();
		if (dob instanceof BitmapText) return ((BitmapText) dob).getHeight();
		if (dob instanceof RsBox) return ((RsBox) dob).getHeight();
		if (dob instanceof SizeableImage) return ((SizeableImage) dob).getHeight();
		if (dob instanceof Quad) return ((Quad) dob).getHeight();
		if (dob instanceof Sprite) return ((Sprite) dob).getHeight();
		Point p = new Point();
		findSize(dob, p);
		return p.y;
	}

	/**
	 * Objects of other kinds keep their size.
	 */
	public static void hackSetSize(DisplayObject dob, float width, float height) {
		if (dob instanceof RsControl) ((RsControl) dob).setSize(width, height);
		else if (dob instanceof RsBox) ((RsBox) dob).setSize(width, height);
		else if (dob instanceof SizeableImage) ((SizeableImage) dob).setSize(width, height);
		else if (dob instanceof Quad) ((Quad) dob).setSize(width, height);
		else if (dob instanceof Sprite) {
			((Sprite) dob).setWidth(width);
			((Sprite) dob).setHeight(height);
		}
	}

	public static void hackSetWidth(DisplayObject dob, float width) {
		if (dob instanceof RsControl) ((RsControl) dob).setWidth(width);
		else if (dob instanceof Sprite) ((Sprite) dob).setWidth(width);
		else hackSetSize(dob, width, hackGetHeight(dob));
	}

	public static void hackSetHeight(DisplayObject dob, float height) {
		if (dob instanceof RsControl) ((RsControl) dob).setHeight(height);
		else if (dob instanceof Sprite) ((Sprite) dob).setHeight(height);
		else hackSetSize(dob, hackGetWidth(dob), height);
	}

	public static void hackSetRect(DisplayObject dob, float x, float y, float width, float height) {
		// The position is set before the size. For kinds with no size setter, only the move takes
		// effect.
		dob.setX(x);
		dob.setY(y);
		hackSetSize(dob, width, height);
	}

	public static void hackValidate(DisplayObject dob) {
		// Other kinds are left as they are.
		if (dob instanceof RsControl) ((RsControl) dob).validate();
		else if (dob instanceof RsBox) ((RsBox) dob).apply();
	}
}
