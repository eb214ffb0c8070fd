/*
 * Picks a random outfit for a townsperson and then applies it to a DragonBones armature by
 * showing, hiding and tinting named display children. randomise() must run first: it reads the
 * felt temperature and then runs skin, hair and umbrella choices, one role-specific routine, and a
 * finishing pass that fills in whatever that routine left unset. The outfit lives in shared index
 * and flag fields, and the weight arrays are indexed by the counter-built constants.
 * buildArmature() then reads only those fields: it updates the head, body, hands and legs, so
 * changing a constant's order shifts both the weight arrays and which child is shown.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import java.util.Arrays;

import rs.lib.color.ColorUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

public class NewManBody extends ManBody {

	/**
	 * Each group's counter is bumped once per constant, so it ends as that group's array size:
	 * HAIR_COUNT 2, COAT_COUNT 5, SHOE_COUNT 3.
	 */
	private static int HAIR_COUNT = 0;
	private static final int HAIR = HAIR_COUNT++;
	private static final int BALD = HAIR_COUNT++;

	/**
	 * The hat counter starts at 1 because hatIndex 0 means no hat, as in randomiseHat's no-hat
	 * roll: CUP is 1 and SUMMER_HAT is 10, giving an 11-slot weight array.
	 */
	private static int HAT_COUNT = 1;
	private static final int CUP = HAT_COUNT++;
	private static final int CAP = HAT_COUNT++;
	private static final int HAT = HAT_COUNT++;
	private static final int USHANKA = HAT_COUNT++;	// Ushanka - Russian fur hat with ear flaps
	private static final int BASEBALL_CAP = HAT_COUNT++;
	private static final int CYLINDER = HAT_COUNT++;
	private static final int PANAMA = HAT_COUNT++;
	private static final int MILITARY_HAT = HAT_COUNT++;
	private static final int PEAKED_HAT = HAT_COUNT++;
	public static final int SUMMER_HAT = HAT_COUNT++;

	private static int COAT_COUNT = 0;
	private static final int TSHIRT = COAT_COUNT++;
	private static final int SHIRT_LONG = COAT_COUNT++;
	private static final int JACKET = COAT_COUNT++;
	private static final int COAT = COAT_COUNT++;
	private static final int WINTER_JACKET = COAT_COUNT++;

	/**
	 * A sleeves value of 0 means bare arms, which randomiseSleeves picks for some T-shirts.
	 */
	public static int SLEEVE_LONG = 1;
	public static int SLEEVE_SHORT = 2;

	/**
	 * Starts at 1 so that handItem 0 is an empty hand, which keeps the 0.8 weight in
	 * randomiseAfter.
	 */
	private static int HAND_ITEM_COUNT = 1;
	private static final int DIPLOMAT = HAND_ITEM_COUNT++;
	private static final int PORTFEL = HAND_ITEM_COUNT++;
	private static final int VIOLIN = HAND_ITEM_COUNT++;

	private static int SHOE_COUNT = 0;
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	private static final int SHOE2 = SHOE_COUNT++;

	/**
	 * Felt temperature, captured at the start of randomise; every temperature-driven weight below
	 * reads it.
	 */
	private float myTemperature;
	private float[] pHair = new float[HAIR_COUNT];
	public int hairIndex = HAIR;
	private boolean baldHair = false;
	public boolean haveBeard = false;
	public boolean haveMoustache = false;
	/**
	 * Weights for probabilityIndex, indexed by hat constants; slot 0 is the no-hat slot.
	 */
	private float[] pHat = new float[HAT_COUNT];
	private float[] pCoat = new float[COAT_COUNT];
	private int coatIndex = 0;
	private boolean scarf = false;
	private int scarfColor = 0xffffff;
	private boolean shirtChest = false;
	private boolean bodyChest = false;
	private boolean shirtCollar = false;
	private boolean tie = false;
	private boolean bowTie = false;
	private int bowTieColor = 0x555555;
	private boolean stripedTShirt = false;
	private int stripeColor = 0xffffff;
	private boolean buttons = false;
	/**
	 * -1 marks a value not yet chosen, so randomiseAfter only fills sleeves, gloves and socks that
	 * a role routine left alone; gloves and socks then hold 0 or 1.
	 */
	private int sleeves = -1;
	private int gloves = -1;
	private int glovesColor = 0xffffff;
	private float[] pHandItem = new float[HAND_ITEM_COUNT];
	private int handItem = 0;
	private int handItemColor = 0xffffff;
	private boolean pelvis = false;
	private boolean pants = false;
	private int pantsColor = 0xffffff;
	private int socks = -1;
	private int socksColor = 0xffffff;
	private float[] pShoe = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;

	private NewMan myMacho;
	
	public NewManBody(NewMan macho, ArmatureFactory armatureFactory) {
		super(macho, armatureFactory);
		myMacho = macho;
	}

	@Override
	public void randomise() {
		// Read before any helper runs, since getCoatP, getNoHatP and the hat, scarf, pants, shoe
		// and glove chances all use myTemperature.
		myTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;

		randomiseBefore();

		int role = myMan.role;
		if (role == NewMan.CAPITALIST) {
			randomiseCapitalist();
		}
		else if (role == NewMan.SOLDIER) {
			randomiseSoldier();
		}
		else if (role == NewMan.BUBBA) {
			randomiseBubba();
		}
		else if (role == NewMan.SUMMER_COSTUME) {
			randomiseSummerCostume();
		}
		else randomiseAnyone();

		randomiseAfter();
	}

	private void randomiseBefore() {
		// Skin comes before hair because randomiseHair reads skinTone.
		randomiseSkin();
		randomiseHair();
		randomiseUmbrella();
	}
	
	private void randomiseAfter() {
		// Weights for empty hand, diplomat, portfel and violin; the empty hand dominates at 0.8.
		pHandItem[0] = 0.8f;
		pHandItem[DIPLOMAT] = 0.1f;
		pHandItem[PORTFEL] = 0.02f;
		pHandItem[VIOLIN] = 0.05f;
		handItem = RandomUtil.probabilityIndex(pHandItem);

		// A behaviour already set elsewhere is kept; otherwise a carried item forces the hand
		// down.
		if (primaryHandBehavior == -1) {
			primaryHandBehavior = HAND_MOTION;
			if (handItem != 0) primaryHandBehavior = HAND_DOWN;
		}

		if (coatIndex == COAT) buttons = Math.random() < 0.5;

		// Sleeves are chosen before gloves because randomiseGloves skips bare arms; both run after
		// the role routine because they read coatIndex, hatColor and coatColor.
		if (sleeves == -1) randomiseSleeves();
		if (gloves == -1) randomiseGloves();

		if (shirtCollar) bodyChest = true;
		if (tie || bowTie) shirtChest = true;

		pelvis = coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET;

		if (socks == -1) randomiseSocks();
	}
	
	private void randomiseAnyone() {
		randomiseHat();

		Arrays.fill(pCoat, 0);
		// COAT keeps weight 0 here. The T-shirt weight is quadrupled, so at 21.5° the shirt weight
		// is 0.5 and the T-shirt weight is 2.
		pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET);
		pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG);
		pCoat[JACKET] = getCoatP(JACKET);
		pCoat[TSHIRT] = 4 * getCoatP(TSHIRT);

		coatIndex = RandomUtil.probabilityIndex(pCoat);
		int[] coatPal = ManColor.COAT;
		if (coatIndex == TSHIRT) coatPal = ChildColor.COAT;
		coatColor = ColorUtil.randomise(coatPal);

		if (coatIndex == COAT) {
			tie = true;
		}
		else if (coatIndex == JACKET) {
			// A tie or bow tie is only considered when the hat is not one of the casual kinds. The
			// bow tie then comes with a 90% chance when the tie roll fails, and an open shirt
			// collar covers the case of neither.
			if (canWearHatWithTie()) {
				tie = 0.5 < Math.random();
				if (!tie) {
					bowTie = 0.1 < Math.random();
					bowTieColor = ColorUtil.randomise(ManColor.BOW_TIE);
				}
			}
			if (!tie && !bowTie) shirtCollar = true;
		}
		else if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5;
			stripedTShirt = Math.random() < 0.1;
			stripeColor = ColorUtil.randomise(ChildColor.COAT);
		}
		else if (coatIndex == SHIRT_LONG) {
			shirtCollar = Math.random() < 0.5;
		}

		// The scarf chance is half of p, so at 4° p is 0.5 and the scarf chance is 25%. The hat
		// colour is reused half the time, which is why randomiseHat runs first.
		float p = MathUtil.linearReflection(myTemperature, 0, 8, 1, 0);
		scarf = Math.random() < 0.5 * p;
		scarfColor = Math.random() < 0.5 ? ColorUtil.randomise(ManColor.SCARF) : hatColor;
		
		pants = true;
		if (coatIndex == TSHIRT) {
			// Only T-shirt wearers may go without pants: at 20° the chance of pants is 50%.
			// Without pants, pantsColor still tints thighs and pelvis.
			p = MathUtil.linearReflection(myTemperature, 10, 30, 1, 0);
			pants = Math.random() < p;
		}
		pantsColor = pants ? ColorUtil.randomise(ManColor.PANTS) : ColorUtil.randomise(ChildColor.COAT);

		// Only the SHOE weight is written here, rising from 0.01 at 5° to 1 at 15°. Sneaker
		// colours apply above 10°.
		pShoe[SHOE] = MathUtil.linearReflection(myTemperature, 5, 15, 0.01f, 1);
		shoeIndex = RandomUtil.probabilityIndex(pShoe);
		int[] shoeColors = ManColor.BUSINESS_SHOES;
		if (myTemperature > 10) shoeColors = ManColor.SNEAKERS;
		shoeColor = ColorUtil.randomise(shoeColors);
	}

	private void randomiseHat() {
		Arrays.fill(pHat, 0);

		// Weights are filled only for role 0; for any other role all stay zero before the no-hat
		// roll.
		if (myMan.role == 0) {
			pHat[MILITARY_HAT] = 0.5f;
			pHat[HAT] = MathUtil.linearReflection(myTemperature, 5, 16, 1, 0);
			pHat[CAP] = MathUtil.linearReflection(myTemperature, -5, 10, 0, 1);
			float p = MathUtil.linearReflection(myTemperature, 10, 25, 0, 1);
			pHat[BASEBALL_CAP] = p;
			pHat[PANAMA] = p;
			pHat[PEAKED_HAT] = p;
			pHat[SUMMER_HAT] = MathUtil.linearReflection(myTemperature, 20, 25, 0, 1);
			pHat[CUP] = MathUtil.linearReflection(myTemperature, 5, 16, 1, 0);
			pHat[USHANKA] = MathUtil.linearReflection(myTemperature, -5, 0, 1, 0);
		}

		int hat = RandomUtil.probabilityIndex(pHat);
		// The no-hat roll overrides any pick: at 15° getNoHatP gives 0.4, so 40% go bareheaded.
		if (Math.random() < getNoHatP()) hat = 0;
		hatIndex = hat;

		int[] hatColors = ManColor.BASEBALL_CAP;
		if (hat == CYLINDER || hat == HAT || hat == CAP) hatColors = ManColor.BUSINESS_HAT;
		else if (hat == MILITARY_HAT) {
			hatColors = ManColor.BUSINESS_HAT;
			// Military hats take the military palette in 20% of cases and the business palette
			// otherwise.
			if (Math.random() < 0.2) hatColors = ManColor.MILITARY;
		}
		else if (hat == USHANKA || hat == CUP) hatColors = ManColor.USHANKA;
		hatColor = ColorUtil.randomise(hatColors);
	}

	private void randomiseSleeves() {
		sleeves = SLEEVE_LONG;
		if (coatIndex == TSHIRT) {
			// T-shirts get bare arms 20% of the time and short sleeves otherwise; every other coat
			// gets long sleeves.
			if (Math.random() < 0.2) sleeves = 0;
			else sleeves = SLEEVE_SHORT;
		}
	}

	private void randomiseSocks() {
		// Socks are only decided for SHOE, or for SHOE2 without pants; otherwise socks stays -1
		// and updateLeg's socks == 1 test hides them.
		if (shoeIndex == SHOE || (shoeIndex == SHOE2 && !pants)) {
			socks = Math.random() < 0.3 ? 1 : 0;
			socksColor = ColorUtil.randomise(ManColor.SOCKS);
		}
	}

	private void randomiseGloves() {
		gloves = 0;
		if (sleeves != 0) {
			// No gloves on bare arms; otherwise the chance falls from 1 at -5° to 0 at 15°, so 50%
			// at 5°.
			float p = MathUtil.linearReflection(myTemperature, -5, 15, 1, 0);
			gloves = Math.random() < p ? 1 : 0;
		}
		if (gloves != 0) { // color gloves
			if (Math.random() < 0.5) {
				glovesColor = hatColor;
			} else {
				glovesColor = coatColor;
			}
		}
	}

	private void randomiseHair() {
		hairColor = RandomUtil.intArrayValue(ManColor.HAIR);
		// A skinTone of 0x555555 forces hairColor to 0. The check is repeated at the end because
		// hairColor is drawn again there.
		if (skinTone == 0x555555) hairColor = 0;

		// pHat serves as scratch here, with HAIR and BALD as indexes 0 and 1. Every later hat
		// weighting refills it with zeros first, so these values do not carry over.
		Arrays.fill(pHat, 0);
		pHat[HAIR] = 0.9f;
		pHat[BALD] = 0.1f;
		hairIndex = RandomUtil.probabilityIndex(pHat);

		if (hairIndex == BALD) {
			// Half the bald picks get the baldHair display; the rest show no hair apart from
			// brows, beard or moustache.
			baldHair = Math.random() < 0.5;
		}

		haveBeard = Math.random() < 0.1;
		haveMoustache = Math.random() < 0.1;

		hairColor = ColorUtil.randomise(ManColor.HAIR);
		if (skinTone == 0x555555) hairColor = 0;
	}

	private void randomiseUmbrella() {
		umbrellaBackground = ColorUtil.randomise(ManColor.UMBRELLA);
	}

	private float getNoHatP() {
		return 0.8f * MathUtil.linearReflection(myTemperature, 0, 30, 0, 1);
	}

	private float getCoatP(int coat) {
		// COAT and WINTER_JACKET keep this cold-weather weight, 1 at 5° falling to 0 at 16°. Any
		// coat not listed gets 0.
		float p = MathUtil.linearReflection(myTemperature, 5, 16, 1, 0);
		if (coat == COAT || coat == WINTER_JACKET) {
			// actual
		}
		else if (coat == TSHIRT) {
			p = MathUtil.linearReflection(myTemperature, 18, 25, 0, 1);
		}
		else if (coat == SHIRT_LONG) {
			p = MathUtil.linearReflection(myTemperature, 18, 25, 0, 1);
		}
		else if (coat == JACKET) {
			p = MathUtil.linearReflection(myTemperature, 8, 15, 0, 1);
		}
		else p = 0;
		return p;
	}

	@Override
	public Armature buildArmature(String target) {
		// Every update below reads fields set by randomise, so randomise must have run before this
		// is called.
		Armature a = super.buildArmature(target);
		updateHead(a);
		updateBody(a);
		updateHands(a);
		updateLegs(a);
		return a;
	}

	private void updateHead(Armature a) {
		Bone bone = a.findBone("Head");
		DisplayObjectContainer box = (DisplayObjectContainer)bone.getDisplay();
		updateFace(box);
		updateHair(a, box);
		updateHat(box);
	}

	private void updateFace(DisplayObjectContainer box) {
		DisplayObject o = box.getChildByName("skin");
		o.setColorLight(skinTone);
	}

	protected void updateHair(Armature a, DisplayObjectContainer box) {
		childWithColor(hairIndex == HAIR, box, "hair", hairColor);
		childWithColor(baldHair, box, "baldHair", hairColor);
		// Brows are always shown and always take the hair colour, even on bald heads.
		childWithColor(true, box, "brow", hairColor);
		childWithColor(haveBeard, box, "beard", hairColor);
		childWithColor(haveMoustache, box, "moustache", hairColor);
	}

	protected void updateHat(DisplayObjectContainer box) {
		childWithColor(hatIndex == CUP, box,"cup", hatColor);
		childWithColor(hatIndex == CAP, box, "cap", hatColor);
		childWithColor(hatIndex == HAT, box, "hat", hatColor);
		childWithColor(hatIndex == BASEBALL_CAP, box, "baseballHat", hatColor);
		childWithColor(hatIndex == PANAMA, box, "panama", hatColor);
		childWithColor(hatIndex == MILITARY_HAT, box, "militaryHat", hatColor);
		childWithColor(hatIndex == PEAKED_HAT, box, "peakedHat", hatColor);

		boolean haveSummerHat = hatIndex == SUMMER_HAT;
		DisplayObject summerHat = box.getChildByName("summerHat");
		// The summer hat is only removed when not chosen; when chosen it receives no tint here.
		if (summerHat != null && haveSummerHat == false) box.removeChild(summerHat);
	
		childWithColor(hatIndex == USHANKA, box, "ushanka", hatColor);
		childWithColor(hatIndex == CYLINDER, box, "cylinder", hatColor);

		updateHelmet(box);
	}
	
	private void updateBody(Armature a) {
		Bone bone = a.findBone("Body");
		DisplayObjectContainer box = (DisplayObjectContainer)bone.getDisplay();

		childWithLight(coatIndex == COAT, box, "coat", coatColor);
		childWithLight(coatIndex == WINTER_JACKET, box, "winterJacket", coatColor);
		childWithLight(coatIndex == JACKET, box, "jacket", coatColor);
		// SHIRT_LONG shows the T-shirt child plus the shirtLong child on top, and both get
		// coatColor.
		childWithLight(coatIndex == TSHIRT || coatIndex == SHIRT_LONG, box, "tshirt", coatColor);
		childWithLight((coatIndex == TSHIRT || coatIndex == SHIRT_LONG) && stripedTShirt, box, "tShirtStripes", stripeColor);
		childWithLight(coatIndex == SHIRT_LONG, box, "shirtLong", coatColor);
		childWithLight(shirtCollar, box, "shirtCollar", coatColor);
		childWithColor(shirtChest, box, "shirtChest", shirtColor);
		childWithLight(bodyChest, box, "bodyChest", skinTone);
		updateChild(tie, box, "tie");
		childWithColor(bowTie, box, "bowTie", bowTieColor);
		updateScarf(a);
		updateChild(buttons, box, "buttons");

		// Repeats the pelvis rule from randomiseAfter, tinting it with pantsColor for T-shirts,
		// long shirts and jackets.
		childWithLight(coatIndex == TSHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET, box, "pelvis", pantsColor);
	}

	private void updateScarf(Armature a) {
		String boneName = "Body";
		// Armatures named Front or Back carry the scarf under the Head bone; any other armature
		// carries it under Body.
		if (RsUtil.equal(a.name, "Front") || RsUtil.equal(a.name, "Back")) boneName = "Head";
		Bone bone = a.findBone(boneName);
		DisplayObjectContainer box = (DisplayObjectContainer)bone.getDisplay();
		childWithLight(scarf, box, "scarf", scarfColor);
	}

	private void updateHands(Armature a) {
		Bone b = a.findBone("HandDown");
		if (b != null) {
			// The HandDown bone is visible only for HAND_DOWN, and only then is its contents
			// updated.
			b.setVisible(primaryHandBehavior == HAND_DOWN);
			if (b.isVisible()) updateHand(a, "Down");
		}
		updateHand(a, "Left");
		updateHand(a, "Right");
		updateHand(a, "Umbrella");
	}

	/**
	 * Handles three rig layouts: a Hand bone whose display holds shoulder and forearm children,
	 * separate Shoulder and Forearm bones, or neither, which returns without changes.
	 */
	private void updateHand(Armature a, String side) {
		Bone bone = a.findBone("Hand" + side);

		DisplayObjectContainer box = null;
		DisplayObjectContainer subhand = null;
		DisplayObjectContainer forearm;
		if (bone != null) {
			// When the primary hand is not in motion, its normal bone on that side is hidden and
			// nothing else is tinted for it.
			if (primaryHandBehavior != HAND_MOTION && RsUtil.equal(myPrimaryHandSide, side)) {
				bone.setVisible(false);
				return;
			}
			box = (DisplayObjectContainer)bone.getDisplay();
			// Here forearm holds the shoulder child and subhand the forearm child; a missing
			// shoulder child sends tinting to the else branch below.
			forearm = (DisplayObjectContainer)box.getChildByName("shoulder");
			if (forearm != null) {
				subhand = (DisplayObjectContainer)box.getChildByName("forearm");
			}

			childWithLight(handItem == DIPLOMAT, box, "diplomat", handItemColor);
			childWithLight(handItem == PORTFEL, box, "portfel", handItemColor);
			childWithLight(handItem == VIOLIN, box, "violin", handItemColor);
		} else {
			bone = a.findBone("Shoulder" + side);
			if (bone != null) {
				forearm = (DisplayObjectContainer)bone.getDisplay();
				bone = a.findBone("Forearm" + side);
				subhand = (DisplayObjectContainer)bone.getDisplay();
			}
			else {
				forearm = null;
			}
		}

		if (bone == null) return;

		if (forearm != null) {
			// Gloves replace the skin colour. Long sleeves cover both arm parts; short sleeves and
			// bare arms show skin on the upper part; the lower part's skin is always shown.
			int skin = skinTone;
			if (gloves == 1) skin = glovesColor;
			childWithLight(sleeves == SLEEVE_LONG, forearm, "sleeve", coatColor);
			childWithLight(sleeves == SLEEVE_SHORT, forearm, "shortSleeve", coatColor);
			childWithLight(sleeves == 0 || sleeves == SLEEVE_SHORT, forearm, "skin", skin);
			childWithLight(sleeves == SLEEVE_LONG, subhand, "sleeve", coatColor);
			childWithLight(true, subhand, "skin", skin);
		} else {
			childWithLight(sleeves == SLEEVE_LONG, box, "sleeve", coatColor);
			childWithLight(sleeves == SLEEVE_SHORT, box, "shortSleeve", coatColor);
			// This branch writes the inherited skinColor field, unlike the branch above, which
			// uses a local variable.
			skinColor = skinTone;
			if (gloves == 1) skinColor = glovesColor;
			childWithLight(true, box, "skin", skinColor);
		}
	}

	private void updateLegs(Armature a) {
		updateLeg(a, "Left");
		updateLeg(a, "Right");
	}
	
	private void updateLeg(Armature a, String side) {
		Bone bone = a.findBone("Leg" + side);
		DisplayObjectContainer box = (DisplayObjectContainer)bone.getDisplay();

		// With a Thigh bone, its display is the thigh and the Leg box is tinted directly. Without
		// one, the thigh and the nested leg container are both children of the Leg display.
		bone = a.findBone("Thigh" + side);
		DisplayObject child;
		if (bone != null) {
			child = (DisplayObject)bone.getDisplay();
		} else {
			child = box.getChildByName("thigh");
			box = (DisplayObjectContainer)box.getChildByName("leg");
		}
		if (child == null) return;

		// Thighs take pantsColor even without pants, for example Bubba's 0xeeeeee.
		child.setColorLight(pantsColor);

		childWithLight(pants, box, "pants", pantsColor);

		child = box.getChildByName("skin");
		if (child != null) {
			// Skin is removed only under pants with a shoe other than SHOE or SHOE2, for example
			// BOOT with pants; otherwise it is tinted with skinTone.
			boolean hideSkin = shoeIndex != SHOE && shoeIndex != SHOE2 && pants;
			if (hideSkin) box.removeChild(child);
			else child.setColorLight(skinTone);
		}
		
		childWithColor(socks == 1, box, "sock", socksColor);
		childWithColor(shoeIndex == SHOE, box, "shoe", shoeColor);
		childWithColor(shoeIndex == SHOE2, box, "shoe2", shoeColor);
	}

	@Override
	protected String getPrimaryHandName(Armature a) {
		if (primaryHandBehavior == HAND_DOWN) return "HandDown";
		return "Hand" + getPrimaryHandSide(a);
	}

	private void randomiseSoldier() {
		int soldCol = ColorUtil.randomise(ManColor.MILITARY);
		int soldHat = MILITARY_HAT;
		// Soldiers go bareheaded 10% of the time. hatColor is only replaced when it is not -1, as
		// in the other role routines.
		hatIndex = Math.random() < 0.1 ? 0 : soldHat;
		if (hatColor != -1) hatColor = soldCol;

		Arrays.fill(pCoat, 0);
		// Soldiers never get jackets or winter jackets; everything but shoes uses the one military
		// colour.
		pCoat[COAT] = getCoatP(COAT);
		pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG);
		pCoat[TSHIRT] = 4 * getCoatP(TSHIRT);

		coatIndex = RandomUtil.probabilityIndex(pCoat);
		coatColor = soldCol;

		if (coatIndex == TSHIRT) {
			shirtCollar = Math.random() < 0.5;
			if (!shirtCollar) {
				tie = 0.5 < Math.random();
			}
		}

		pants = true;
		pantsColor = soldCol;

		shoeIndex = SHOE;
		shoeColor = ColorUtil.randomise(ManColor.BUSINESS_SHOES);
	}

	private void randomiseBubba() {
		// Bubba always wears a striped, collared T-shirt and no pants with SHOE sneakers, so
		// randomiseAfter gives him short or no sleeves and rolls socks.
		hatIndex = Math.random() < 0.1 ? 0 : SUMMER_HAT;
		
		coatIndex = TSHIRT;
		coatColor = ColorUtil.randomise(ManColor.BUBBA_TSHIRT);
		shirtCollar = true;
		stripedTShirt = true;
		stripeColor = ColorUtil.randomise(ManColor.BUBBA_STRIPES);
		
		pants = false;
		pantsColor = 0xeeeeee;

		shoeIndex = SHOE;
		shoeColor = ColorUtil.randomise(ManColor.SNEAKERS);
	}

	private void randomiseSummerCostume() {
		// The randomised value is used directly as the one colour for hat, jacket, pants and
		// shoes.
		int palIndex = ColorUtil.randomise(ManColor.SUMMER_COSTUME);

		Arrays.fill(pHat, 0);
		// Four hats with equal weights, followed by the same temperature-based no-hat roll as
		// other roles.
		pHat[HAT] = 1;
		pHat[PANAMA] = 1;
		pHat[CAP] = 1;
		pHat[SUMMER_HAT] = 1;

		int hat = RandomUtil.probabilityIndex(pHat);

		if (Math.random() < getNoHatP()) hat = 0;
		hatIndex = hat;
		if (hatColor != -1) hatColor = palIndex;

		coatIndex = JACKET;
		coatColor = palIndex;

		// The bow tie comes in 20% of cases; otherwise the collar is shown.
		bowTie = 0.8 < Math.random();
		bowTieColor = ColorUtil.randomise(ManColor.BOW_TIE);
		if (!bowTie) {
			shirtCollar = true;
		}

		pants = true;
		pantsColor = palIndex;

		shoeIndex = SHOE;
		shoeColor = palIndex;
	}

	private void randomiseCapitalist() {
		Arrays.fill(pHat, 0);
		// HAT and CYLINDER share a weight that falls from 1 at 5° to 0 at 25°, while CAP rises
		// from -5° to 10°. At 15° the weights are 0.5, 0.5 and 1. There is no no-hat roll here.
		pHat[HAT] = MathUtil.linearReflection(myTemperature, 5, 25, 1, 0);
		pHat[CYLINDER] = MathUtil.linearReflection(myTemperature, 5, 25, 1, 0);
		pHat[CAP] = MathUtil.linearReflection(myTemperature, -5, 10, 0, 1);
		hatIndex = RandomUtil.probabilityIndex(pHat);
		if (hatColor != -1) hatColor = ColorUtil.randomise(ManColor.BUSINESS_HAT);

		Arrays.fill(pCoat, 0);
		pCoat[COAT] = getCoatP(COAT);
		coatIndex = RandomUtil.probabilityIndex(pCoat);
		coatColor = ColorUtil.randomise(ManColor.COAT);

		if (coatIndex == TSHIRT) { // tshirt
			shirtCollar = Math.random() < 0.5;
			if (!shirtCollar) {
				tie = 0.5 < Math.random();
			}
		}

		// Half get a tie; of the rest, 90% get a bow tie. shirtChest follows either one.
		if (Math.random() < 0.5) {
			tie = true;
		} else {
			bowTie = 0.1 < Math.random();
		}
		shirtChest = tie || bowTie;

		pants = true;
		pantsColor = ColorUtil.randomise(ManColor.PANTS);

		shoeIndex = SHOE;
		shoeColor = ColorUtil.randomise(ManColor.BUSINESS_SHOES);
	}

	private boolean canWearHatWithTie() {
		// True for no hat, HAT, USHANKA, CYLINDER and SUMMER_HAT.
		return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP && hatIndex != PANAMA &&
				hatIndex != MILITARY_HAT && hatIndex != PEAKED_HAT;
	}

}
