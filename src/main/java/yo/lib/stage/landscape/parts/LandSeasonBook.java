package yo.lib.stage.landscape.parts;

/**
 * The season book of the land; its sprite tree is the land's.
 */
public class LandSeasonBook extends SeasonBook {
	public LandSeasonBook(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		getLandscape().getLand().spriteTree = mySeasonSpriteTree;
		super.doAttach();
	}

	@Override
	protected void doAfterAttachSeason() {
		getLandscape().getLand().spriteTree = mySeasonSpriteTree;
	}

	@Override
	protected void doBeforeDetachSeason() {
		getLandscape().getLand().spriteTree = null;
	}
}
