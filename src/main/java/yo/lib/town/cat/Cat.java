/*
 * Builds a cat creature from the "cat" skeleton with three meow sounds, and on a tap meows and
 * tells a browsing script that it was tapped.
 */
package yo.lib.town.cat;

import rs.lib.Range;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.StringUtil;

import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

/**
 * A street cat; a tap makes it meow and run.
 */
public class Cat extends Creature {
	/**
	 * Walking speed in vector units per ms, before vectorScale.
	 */
	public static final Range SPEED_RANGE = new Range(0.02f, 0.08f);

	public Cat(CreatureContext c) {
		super(c);
		name = "cat-" + ourNameCounter++;
		// The context must yield an armature factory collection; with neither a collection nor a
		// street life it yields null.
		setBody(new CatBody(this, c.getArmatureFactoryCollection().requestArmatureFactory("cat")));
		tapSoundNames = new String[3];
		for (int i = 0; i < tapSoundNames.length; i++) {
			// Sound names are numbered from 1, padded by StringUtil.zeroPad.
			tapSoundNames[i] = "cat_meow-" + StringUtil.zeroPad(i + 1);
		}
	}

	public CatBody getCatBody() {
		return (CatBody)myBody;
	}

	public void randomise() {
		getCatBody().randomise();
	}

	@Override
	protected void doTap(RsMotionEvent event) {
		makeTapSound();
		// Only a browsing script is told of the tap; under any other script the cat just meows.
		if (myScript instanceof CatBrowseScript) ((CatBrowseScript)myScript).tapped();
	}
}
