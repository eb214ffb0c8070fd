/*
 * While its content is set, publishes its season sprite tree on the land part, and withdraws it
 * before a season detaches.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.pixi.DisplayObjectContainer;

/**
 * The season book of the land; its sprite tree is the land's.
 */
public class LandSeasonBook extends SeasonBook {
	public LandSeasonBook(String name) {
		super(name);
	}

	/**
	 * The land's parts read the tree as they attach, inside setContentDob.
	 */
	@Override
	protected void setContentDob(DisplayObjectContainer dob) {
		if (dob != null) getLandscape().getLand().spriteTree = mySeasonSpriteTree;
		super.setContentDob(dob);
	}

	@Override
	protected void doBeforeDetachSeason() {
		// Cleared so that nothing reads the departing season's tree.
		getLandscape().getLand().spriteTree = null;
	}
}
