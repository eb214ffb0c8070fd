/*
 * Shows the stage's single ClassicSky inside a landscape. It does not create its own dob.
 * Attaching inserts the sky just before the land dob named by landName in the landscape's
 * children, and detaching removes it from whatever parent holds it.
 */
package yo.lib.stage.sky;

import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Shows the stage's sky in the landscape, under the part dob named by landName.
 */
public class ClassicSkyLandscapePart extends LandscapePart {
	private String myLandName;

	public ClassicSkyLandscapePart(String name, String landName) {
		super(name);
		myLandName = landName;
		myIsAutoContentDob = false;
	}

	@Override
	protected void doAttachDob() {
		ClassicSky view = getView();
		DisplayObject land = myLandscape.getChildByName(myLandName);
		// When the land dob is not found the sky goes in at index 0.
		myLandscape.addChildAt(view, land != null ? myLandscape.children.indexOf(land) : 0);
		myDob = view;
	}

	@Override
	protected void doDetachDob() {
		if (myDob.parent != null) myDob.parent.removeChild(myDob);
		myDob = null;
	}

	@Override
	protected void doReflectParallax() {
	}

	public ClassicSky getView() {
		return myLandscape.getYoStage().getClassicSky();
	}
}
