/*
 * A land part whose dob stays put while an inner container named content carries the children and
 * takes the parallax shift as a whole. Its size and sky readings come from the landscape's info,
 * and fall back to -1 or null until that info exists.
 */
package yo.lib.stage.landscape;

import rs.lib.Range;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.texture.SpriteTree;

/**
 * The land: a container the landscape scales to the viewport, and inside it the content that
 * scrolls, sized by the landscape info.
 */
public class LandPart extends LandscapePart {
	/**
	 * Sprite tree of the land's season, set by the land season book.
	 */
	public SpriteTree spriteTree;

	public LandPart(String name) {
		super(name);
		// Off so that attach() doesn't make the dob itself the content; doAttachDob supplies the
		// inner container instead.
		myIsAutoContentDob = false;
	}

	@Override
	protected void doAttachDob() {
		super.doAttachDob();
		DisplayObjectContainer content = new DisplayObjectContainer();
		content.name = "content";
		((DisplayObjectContainer) myDob).addChild(content);
		// This runs before attach() marks the part attached, so setContentDob only records the
		// container here, and attach() then attaches the children into it.
		setContentDob(content);
	}

	@Override
	protected void doDetachDob() {
		// Clearing the content first detaches the children from it before the base class lets go
		// of the dob.
		setContentDob(null);
		super.doDetachDob();
	}

	@Override
	protected void doReflectParallax() {
		Point p = myLandscape.projectParallax(myParallaxDistance);
		// Unlike the base version, the content moves from zero rather than from a stored base
		// place, and the dob's own position is left alone.
		myContentDob.setX(p.x);
		myContentDob.setY(p.y);
	}

	/**
	 * -1 when unknown.
	 */
	public float getWidth() {
		return myLandscape.info == null ? -1 : myLandscape.info.getWidth();
	}

	public float getHeight() {
		return myLandscape.info == null ? -1 : myLandscape.info.getHeight();
	}

	/**
	 * Y of the horizon in land units, -1 when unknown.
	 */
	public int getSkyHorizonLevel() {
		return myLandscape.info == null ? -1 : myLandscape.info.getHorizonLevel();
	}

	/**
	 * Sky height above the horizon allowed, in land units, or null.
	 */
	public Range getSkyLevelRange() {
		return myLandscape.info == null ? null : myLandscape.info.getSkyLevelRange();
	}
}
