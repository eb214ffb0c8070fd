/*
 * Builds a child from a named skeleton with three child laugh sounds, while Girl passes her own
 * skeleton. randomise fills in an unset age, rarely makes the child a bear and scales the body for
 * the age before the man's randomisation runs.
 */
package yo.lib.town.man;

import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.creature.CreatureContext;

/**
 * A child; now and then dressed as a bear.
 */
public class Boy extends Man {
	public static final int BEAR = 1;

	public Boy(CreatureContext c) {
		this(c, "boy");
	}

	protected Boy(CreatureContext c, String skeletonName) {
		super(c);
		setBody(new BoyBody(this, c.getArmatureFactoryCollection().requestArmatureFactory(skeletonName)));
		tapSoundNames = new String[3];
		for (int i = 0; i < tapSoundNames.length; i++) {
			tapSoundNames[i] = "child_laugh-" + StringUtil.zeroPad(i + 1);
		}
	}

	@Override
	public void randomise() {
		// A preset age is kept.
		if (Float.isNaN(age)) age = RandomUtil.range2(3, 12);
		// About one child in twenty becomes a bear; otherwise the role is reset to NO.
		role = Math.random() < 0.05 ? BEAR : NO;
		setIdentityScale(AnthropoUtil.getInfantScaleForAge(age));
		super.randomise();
	}
}
