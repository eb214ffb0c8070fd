/*
 * Builds a dog creature from the "dog" skeleton with three bark sounds. Every armature its body
 * builds is mirrored in x and has its "body" bone tinted with the dog's current colour, which
 * randomise picks from a fixed list.
 */
package yo.lib.town.dog;

import dragonBones.Armature;
import dragonBones.Bone;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;

/**
 * A dog on a walk; its fur colour is tinted on the "body" bone of every armature.
 */
public class Dog extends Creature {
	private static final int[] COLORS = {0x8e7a57, 0x705943, 0x303030, 0xeeeeee, 0xd5bc91, 0x83461b};
	/**
	 * White is the tint until randomise picks a colour.
	 */
	private int myColor = 0xffffff;

	public Dog(CreatureContext c) {
		super(c);
		name = "dog-" + ourNameCounter++;
		setBody(new ArmatureBody(this, c.getArmatureFactoryCollection().requestArmatureFactory("dog")) {
			@Override
			public Armature buildArmature(String armatureName) {
				Armature a = super.buildArmature(armatureName);
				// Negating the horizontal scale turns the armature to face the other way.
				a.getDisplay().setScaleX(-a.getDisplay().getScaleX());
				Bone body = a.findBone("body");
				// The colour is read only when an armature is built, so randomise must run before
				// that build for its colour to show; a skeleton without a "body" bone stays
				// untinted.
				if (body != null) ((DisplayObject)body.getDisplay()).setColor(myColor);
				return a;
			}
		});
		tapSoundNames = new String[3];
		for (int i = 0; i < tapSoundNames.length; i++) {
			tapSoundNames[i] = "dog_bark-" + StringUtil.zeroPad(i + 1);
		}
	}

	public ArmatureBody getDogBody() {
		return myBody;
	}

	public void randomise() {
		myColor = RandomUtil.intArrayValue(COLORS);
	}

	@Override
	protected void doTap(RsMotionEvent event) {
		makeTapSound();
	}
}
