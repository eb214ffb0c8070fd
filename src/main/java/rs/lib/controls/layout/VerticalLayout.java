/*
 * Stacks items downward in two passes. The first pass places each item at a floored y and finds
 * the widest item. The size of the view port is then taken from explicit values or from the
 * content clamped to min and max. The second pass shifts items for vertical alignment and sets x,
 * or the width when justifying. Every setter dispatches onChange only on a real change.
 */
package rs.lib.controls.layout;

import java.util.ArrayList;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;

/**
 * Stacks items top to bottom with a gap, aligned horizontally inside the padded view port. The
 * alignment values are those of HorizontalLayout, plus HORIZONTAL_ALIGN_JUSTIFY.
 */
public class VerticalLayout implements ILayout {
	public final static int VERTICAL_ALIGN_TOP = HorizontalLayout.VERTICAL_ALIGN_TOP;
	public final static int VERTICAL_ALIGN_MIDDLE = HorizontalLayout.VERTICAL_ALIGN_MIDDLE;
	public final static int VERTICAL_ALIGN_BOTTOM = HorizontalLayout.VERTICAL_ALIGN_BOTTOM;
	public final static int HORIZONTAL_ALIGN_LEFT = HorizontalLayout.HORIZONTAL_ALIGN_LEFT;
	public final static int HORIZONTAL_ALIGN_CENTER = HorizontalLayout.HORIZONTAL_ALIGN_CENTER;
	public final static int HORIZONTAL_ALIGN_RIGHT = HorizontalLayout.HORIZONTAL_ALIGN_RIGHT;
	public final static int HORIZONTAL_ALIGN_JUSTIFY = 8;

	public Signal onChange = new Signal();
	private float myGap = 0;
	private float myPaddingTop = 0;
	private float myPaddingBottom = 0;
	private float myPaddingLeft = 0;
	private float myPaddingRight = 0;
	private int myVerticalAlign = VERTICAL_ALIGN_TOP;
	private int myHorizontalAlign = HORIZONTAL_ALIGN_LEFT;

	public float getGap() {
		return myGap;
	}

	public void setGap(float value) {
		if (myGap == value) return;
		myGap = value;
		onChange.dispatch(null);
	}

	public void setPaddingTop(float value) {
		if (myPaddingTop == value) return;
		myPaddingTop = value;
		onChange.dispatch(null);
	}

	public void setPaddingBottom(float value) {
		if (myPaddingBottom == value) return;
		myPaddingBottom = value;
		onChange.dispatch(null);
	}

	public void setPaddingLeft(float value) {
		if (myPaddingLeft == value) return;
		myPaddingLeft = value;
		onChange.dispatch(null);
	}

	public void setPaddingRight(float value) {
		if (myPaddingRight == value) return;
		myPaddingRight = value;
		onChange.dispatch(null);
	}

	public void setPadding(float value) {
		// Each side is set separately, so onChange can fire up to four times.
		setPaddingLeft(value);
		setPaddingRight(value);
		setPaddingTop(value);
		setPaddingBottom(value);
	}

	public void setVerticalAlign(int value) {
		if (myVerticalAlign == value) return;
		myVerticalAlign = value;
		onChange.dispatch(null);
	}

	public void setHorizontalAlign(int value) {
		if (myHorizontalAlign == value) return;
		myHorizontalAlign = value;
		onChange.dispatch(null);
	}

	@Override
	public LayoutBoundsResult layout(ArrayList<DisplayObject> items, ViewPortBounds viewPortBounds, LayoutBoundsResult result) {
		// With null bounds the defaults apply: origin 0,0, no minimum, unlimited maximum, and the
		// size taken from the content.
		ViewPortBounds b = viewPortBounds != null ? viewPortBounds : new ViewPortBounds();
		float y = b.y + myPaddingTop;
		float maxItemWidth = 0;
		final int count = items.size();
		for (int i = 0; i < count; i++) {
			DisplayObject item = items.get(i);
			// Example: b.y 0, top padding 5, gap 10 and heights 20 and 30 place the items at 5 and
			// 35. The loop ends with y at 75.
			item.setY((float) Math.floor(y));
			y += DisplayUtil.hackGetHeight(item) + myGap;
			maxItemWidth = Math.max(maxItemWidth, DisplayUtil.hackGetWidth(item));
		}
		// The gap after the last item is not content.
		if (count != 0) y -= myGap;
		float contentWidth = maxItemWidth + myPaddingLeft + myPaddingRight;
		// Continuing the example: 75-10 = 65, and with bottom padding 5 contentHeight is 70.
		// Subtracting b.y makes it a size rather than a position.
		float contentHeight = y + myPaddingBottom - b.y;
		float width = b.explicitWidth;
		// The max wins when min exceeds max. With no limits, width equals contentWidth.
		if (Float.isNaN(width)) width = Math.min(b.maxWidth, Math.max(b.minWidth, contentWidth));
		float height = b.explicitHeight;
		if (Float.isNaN(height)) height = Math.min(b.maxHeight, Math.max(b.minHeight, contentHeight));

		// Only content shorter than the view port is moved down; taller content stays at the top.
		float yOffset = 0;
		if (contentHeight < height) {
			// Continuing the example: an explicit height of 100 with MIDDLE gives a yOffset of 15,
			// which moves the items to 20 and 50.
			if (myVerticalAlign == VERTICAL_ALIGN_BOTTOM) yOffset = height - contentHeight;
			else if (myVerticalAlign == VERTICAL_ALIGN_MIDDLE) yOffset = (height - contentHeight) / 2;
		}
		// The item's x comes from the final view port width, so with no explicit width a narrow
		// item is aligned against the widest one. RIGHT and CENTER give a negative shift when an
		// item is wider than innerWidth.
		float innerWidth = width - myPaddingLeft - myPaddingRight;
		for (int i = 0; i < count; i++) {
			DisplayObject item = items.get(i);
			// This reads back the y floored in the first pass.
			if (yOffset != 0) item.setY((float) Math.floor(item.getY() + yOffset));
			float x = b.x + myPaddingLeft;
			if (myHorizontalAlign == HORIZONTAL_ALIGN_JUSTIFY) DisplayUtil.hackSetWidth(item, innerWidth);
			else if (myHorizontalAlign == HORIZONTAL_ALIGN_RIGHT) x += innerWidth - DisplayUtil.hackGetWidth(item);
			else if (myHorizontalAlign == HORIZONTAL_ALIGN_CENTER) x += (innerWidth - DisplayUtil.hackGetWidth(item)) / 2;
			item.setX((float) Math.floor(x));
		}

		if (result == null) result = new LayoutBoundsResult();
		// Justified items fill the view port, so the reported content width is the view port
		// width.
		result.contentWidth = myHorizontalAlign == HORIZONTAL_ALIGN_JUSTIFY ? width : contentWidth;
		result.contentHeight = contentHeight;
		result.viewPortWidth = width;
		result.viewPortHeight = height;
		return result;
	}
}
