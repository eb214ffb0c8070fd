/*
 * Dresses and colors a boy figure built on a DragonBones armature. randomise picks an outfit,
 * either a fixed bear setup or one drawn from the felt temperature of the man's weather, and
 * stores it in fields such as hatIndex, coatIndex, shoeIndex and their colors. buildArmature then
 * lets the base class build the armature and walks the head, body, hands and legs, coloring,
 * moving or removing named child displays according to those fields. randomise therefore has to
 * run before buildArmature for a fresh draw to show. A part value of 2 selects the bear skin and
 * hides hair and clothing.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorModelConverter;
import rs.lib.color.ColorUtil;
import rs.lib.color.HslColor;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Sprite;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

public class BoyBody extends ManBody {

	static final int[] LONG_COAT_COLORS = new int[] { 0xd0d0d0, 0x505050, 0x505050, 0x818080, 0x705943,
			0x725232, 0x364935, 0x363d70, 0x283459, 0x8e7a57, 0x83461b };

	static final int[] HAT_COLORS = new int[] { 0xeeeeee, 0x505050, 0x818080, 0x705943, 0x4f874c, 0x6b8e47,
			0x2f3e70, 0x4369a2, 0x920a10, 0xc4a56f, 0xe4d361, 0xd38a56 };

	static final int[] BOOT_COLORS = new int[] { 0x505050, 0x7b6e56, 0x57390e, 0x3b5188, 0x4f6c4e };

	static final int[] BACKPACK_COLORS = new int[] { 0x505050, 0x505050, 0x505050, 0x505050, 0x505050, 0x505050,
			0x3b5188, 0x3b5188, 0x4f6c4e, 0x4f6c4e, 0xd5bc91, 0x7aa4be, 0x601520, 0xd38a56 };

	public static final String BEAR_SKIN = "bear";
	private static final String[] SKINS = new String[]{BEAR_SKIN};

	private static final Point BEAR_HAT_SHIFT = new Point(-5, -8.25f);

	/**
	 * Each constant below takes the current count and then increments it, so HAIR_COUNT ends at 3
	 * with styles 0 to 2; new styles declared after HAIR3 are covered by the random draw in
	 * randomiseAnyone.
	 */
	private static int HAIR_COUNT = 0;

	private static final int SHORT = HAIR_COUNT++;
	private static final int HAIR2 = HAIR_COUNT++;
	private static final int HAIR3 = HAIR_COUNT++;

	/**
	 * Counting starts at 1 so that hat index 0 means no hat; after seven increments HAT_COUNT is
	 * 8, which sizes pHat with slot 0 as the no-hat weight.
	 */
	private static int HAT_COUNT = 1;

	private static final int BEANIE = HAT_COUNT++;
	private static final int CUP = HAT_COUNT++;
	private static final int PEAKED_CAP = HAT_COUNT++;
	private static final int USHANKA = HAT_COUNT++;
	private static final int BASEBALL_CAP = HAT_COUNT++;
	private static final int EDGE = HAT_COUNT++;
	private static final int SUMMER_HAT = HAT_COUNT++;

	/**
	 * HATS and HAT_NAMES are parallel: HAT_NAMES[i] is the display child name for hat HATS[i], so
	 * both must change together.
	 */
	private static final int[] HATS = new int[] { CUP, BEANIE, PEAKED_CAP, BASEBALL_CAP, USHANKA, EDGE,
			SUMMER_HAT };
	private static final String[] HAT_NAMES = new String[] { "cup", "beanie", "peakedCap", "baseballCap", "ushanka",
			"edge", "summerHat" };

	/**
	 * Ends at 4, with SHIRT as 0 through JACKET_LONG as 3; it sizes pCoat.
	 */
	private static int COAT_COUNT = 0;
	private static final int SHIRT = COAT_COUNT++;
	private static final int SHIRT_LONG = COAT_COUNT++;
	private static final int JACKET_SHORT = COAT_COUNT++;
	private static final int JACKET_LONG = COAT_COUNT++;

	/**
	 * Ends at 2, with BOOT as 0 and SHOE as 1; it sizes pShoe.
	 */
	private static int SHOE_COUNT = 0;
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;

	private Boy myBoy; // shortcut

	// runtime parameters
	private int head = 1;
	public int hairIndex = SHORT;
	/**
	 * Weights for probabilityIndex, indexed by hat constant; randomiseHat never sets the EDGE and
	 * SUMMER_HAT slots, so they keep their default 0.
	 */
	private float pHat[] = new float[HAT_COUNT];
	private boolean hatEdge = false;
	private int hatEdgeColor = 0xffffff;
	/**
	 * Only the bear sets this; while it is null updateHat leaves hat positions as built.
	 */
	private Point hatShift = null;
	private float hatScale = 1;
	/**
	 * Color for the cup graphic kept under an ushanka, derived from hatColor in
	 * randomiseHatColors.
	 */
	private int cupColor = 0xffffff;
	private boolean hoodOn = false;
	private boolean hoodOff = false;

	/**
	 * Like head, thighs, legs and hands, 1 keeps the clothed parts and 2 shows the bear skin
	 * through updateSkins while the update methods hide clothing.
	 */
	private int body = 1;
	private boolean collar = false;
	private boolean scarf = false;
	private int scarfColor = 0xffffff;
	private float pCoat[] = new float[COAT_COUNT];
	private int coatIndex = 0;
	private boolean gloves = false;
	private int glovesColor = 0xffffff;
	private int backpackColor = 0x0;

	private int thighs = 1;
	private int legs = 1;
	private boolean pants = false;
	private int pantsColor = 0xffffff;
	private boolean socks = false;
	private int socksColor = 0xffffff;
	private float pShoe[] = new float[SHOE_COUNT];
	public int shoeIndex = BOOT;

	private int hands = 1;
	private boolean sleeves = false;
	private boolean shortSleeves = false;

	public BoyBody(Boy man, ArmatureFactory factory) {
		super(man, factory);
		myBoy = man;
	}

	public void randomise() {
		if (myMan.role == Boy.BEAR) {
			randomiseBear();
		} else {
			randomiseAnyone();
		}
	}

	private void randomiseAnyone() {
		randomiseSkin();
		hairColor = ColorUtil.randomise(ChildColor.HAIR);
		if(skinTone == 0x555555){
			hairColor = 0x000000;
		}
		float temperature = myMan.getWeather().feelsLikeTemperature.safeValue;
		// randomiseHat has to run before the scarf, edge and glove colors below, which copy
		// hatColor.
		randomiseHat();
		hairIndex = (int) (HAIR_COUNT * Math.random());
		// A raised hood clears the hatIndex field to 0, so hoodOn is tested separately; either
		// case forces short hair.
		if (hatIndex != 0 || hoodOn) {
			hairIndex = SHORT;
		}
		float pAny = MathUtil.linearReflection(temperature, 0, 8, 0.9f, 0);
		scarf = Math.random() < pAny;

		// The plain shirt gets a fifth of the long shirt's weight; both grow with coatMod while
		// the long jacket weight shrinks over the same range.
		pCoat[JACKET_SHORT] = MathUtil.trapezeReflection(temperature, -10, 0, 15, 20, 0, 1);
		pCoat[JACKET_LONG] = MathUtil.linearReflection(temperature, 5, 16, 1, 0);
		float coatMod = MathUtil.linearReflection(temperature, 5, 16, 0, 1);
		pCoat[SHIRT] = 0.2f * coatMod;
		pCoat[SHIRT_LONG] = coatMod;
		coatIndex = RandomUtil.probabilityIndex(pCoat);
		int[] baseCoats = ChildColor.COAT;
		coatColor = ColorUtil.randomise(coatIndex == JACKET_LONG ? LONG_COAT_COLORS : baseCoats);

		// long pants become less likely as it gets warmer
		pAny = MathUtil.linearReflection(temperature, 10, 30, 0f, 1f);
		// Long pants are chosen with probability 1 - pAny.
		pants = !(Math.random() < pAny);
		backpack = Math.random() < 0.1;
		backpackColor = ColorUtil.randomise(BACKPACK_COLORS);

		pAny = MathUtil.linearReflection(temperature, 15, 25, 1, 0.2f);
		// A jacket always gives sleeves; otherwise sleeves come from a temperature-based chance.
		sleeves = coatIndex == JACKET_LONG || coatIndex == JACKET_SHORT || Math.random() < pAny;
		if (!sleeves) {
			// Short sleeves are only considered when there are no full sleeves.
			shortSleeves = Math.random() < 0.7;
		}
		if (sleeves) {
			pAny = MathUtil.linearReflection(temperature, 0, 10, 1, 0);
			collar = Math.random() < pAny;
		}
		// Reset on every call because gloves is assigned only inside the sleeves branch.
		gloves = false;
		if (sleeves) {
			pAny = MathUtil.linearReflection(temperature, -5, 15, 1, 0);
			gloves = Math.random() < pAny;
		}

		// Without long pants the lower garment takes a coat-palette color; it still colors the
		// thighs and pelvis.
		int pantsColors[] = pants ? ChildColor.PANTS : ChildColor.COAT;
		pantsColor = ColorUtil.randomise(pantsColors);

		// shoes
		pShoe[SHOE] = MathUtil.linearReflection(temperature, 5, 15, 0.01f, 1);
		// Boots keep a fixed weight of 1, so the weights never sum to zero.
		pShoe[BOOT] = 1;
		shoeIndex = RandomUtil.probabilityIndex(pShoe);
		// The palette follows temperature, not shoeIndex: above 10 even boots take a sneaker
		// color.
		int[] shoeColors = temperature > 10 ? ManColor.SNEAKERS : BOOT_COLORS;
		shoeColor = ColorUtil.randomise(shoeColors);
		if (shoeIndex == SHOE && pants) {
			socks = Math.random() < 0.3;
			socksColor = ColorUtil.randomise(ChildColor.SOCKS);
		}
		int[] scarfColors = ManColor.SNEAKERS;
		// Half the time the scarf copies the hat color.
		scarfColor = Math.random() < 0.5 ? scarfColors[(int) (Math.random() * scarfColors.length)] : hatColor;

		int edgeColor;
		if ((float) Math.random() < 0.6) {
			HslColor edgeHsl = ColorModelConverter.colorToHsl(hatColor, myTempHsl);
			// Lightness moves 0.1 toward the middle: 0.8 becomes 0.7, while 0.5 or 0.3 rise to 0.6
			// or 0.4.
			edgeHsl.setL(edgeHsl.getL() > 0.5 ? edgeHsl.getL() - 0.1f : 0.1f + edgeHsl.getL());
			edgeColor = ColorModelConverter.hslToColor(edgeHsl);
		} else {
			edgeColor = coatColor;
		}
		hatEdgeColor = edgeColor;

		if (gloves) {
			// Gloves match the hat or the coat with equal chance.
			if ((float) Math.random() < 0.5) {
				glovesColor = hatColor;
			} else {
				glovesColor = coatColor;
			}
		}

		umbrellaBackground = ColorUtil.randomise(WomanColor.UMBRELLA);
	}

	private void randomiseHat() {
		float temperature = myMan.getWeather().feelsLikeTemperature.safeValue;
		// Slot 0 is the weight for wearing no hat.
		pHat[0] = MathUtil.linearReflection(temperature, 0.01f, 10, 0, 2);
		pHat[PEAKED_CAP] = MathUtil.linearReflection(temperature, 0, 10, 0, 1);
		// The two caps share one weight, as do the cup and beanie below.
		pHat[BASEBALL_CAP] = pHat[PEAKED_CAP];
		pHat[CUP] = MathUtil.linearReflection(temperature, 5, 16, 1, 0);
		pHat[BEANIE] = pHat[CUP];
		pHat[USHANKA] = MathUtil.linearReflection(temperature, -5, 0, 1, 0);
		int hatIndex = RandomUtil.probabilityIndex(pHat);
		// The local hatIndex keeps the drawn hat while the field may be cleared for a hood;
		// hoodOff is decided from the drawn hat and hatEdge from the field.
		this.hatIndex = hatIndex;
		// A hood needs a temperature above -10 and then passes with a chance of at most 0.2,
		// scaled by the temperature factor.
		hoodOn = temperature > -10 && Math.random() < 0.2 * MathUtil.linearReflection(temperature, 20, 30, 1, 0);
		if (hoodOn) {
			this.hatIndex = 0;
		}
		hoodOff = !hoodOn && hatIndex != USHANKA && Math.random() < 0.2;
		hatEdge = (this.hatIndex == CUP || this.hatIndex == BEANIE) && Math.random() < 0.5;
		randomiseHatColors();
	}

	private void randomiseHatColors() {
		// An ushanka takes its own palette, and cupColor is that color with lightness lowered by
		// 0.1, so 0.6 becomes 0.5.
		if (hatIndex == USHANKA) {
			hatColor = ColorUtil.randomise(ManColor.USHANKA);
			HslColor ushankaHsl = ColorModelConverter.colorToHsl(hatColor, myTempHsl);
			ushankaHsl.setL(ushankaHsl.getL() - 0.1f);
			cupColor = ColorModelConverter.hslToColor(ushankaHsl);
		} else {
			hatColor = ColorUtil.randomise(HAT_COLORS);
		}
	}

	/**
	 * Only the hat is drawn at random, from none, baseball cap, summer hat or ushanka; it is
	 * shifted by BEAR_HAT_SHIFT and enlarged by 1.2.
	 */
	private void randomiseBear() {
		skin = BEAR_SKIN;
		head = 2;
		body = 2;
		hands = 2;
		thighs = 2;
		legs = 2;
		hatIndex = RandomUtil.intArrayValue(new int[] { 0, BASEBALL_CAP, SUMMER_HAT, USHANKA });
		hatShift = BEAR_HAT_SHIFT;
		hatScale = 1.2f;
		randomiseHatColors();
	}

	public Armature buildArmature(String name) {
		// The base class builds the armature first; each update then edits the children of one
		// bone group.
		Armature armature = super.buildArmature(name);
		updateHead(armature);
		updateBody(armature);
		updateHands(armature);
		updateLegs(armature);
		return armature;
	}

	private void updateHead(Armature armature) {
		Bone headBone = armature.findBone("Head");
		// Dividing the infant head scale by the infant body scale for the same age gives the head
		// its own proportion on top of the figure's scale.
		headBone.getOrigin().scaleX = headBone.getOrigin().scaleY = AnthropoUtil.getInfantHeadScaleForAge(myMan.age)
				/ AnthropoUtil.getInfantScaleForAge(myMan.age);
		DisplayObjectContainer headDob = (DisplayObjectContainer) headBone.getDisplay();
		updateSkins(headDob, head == 2);
		updateFace(headDob);
		updateHair(armature, headDob);
		updateHat(headDob);
	}

	private void updateFace(DisplayObjectContainer headDob) {
		// Heads name their face child either skin or face; the skin name is tried first.
		DisplayObject faceDob = headDob.getChildByName("skin");
		if (faceDob != null) {
			faceDob.setColorLight(skinTone);
		} else {
			faceDob = headDob.getChildByName("face");
			faceDob.setColorLight(skinTone);
		}
	}

	protected void updateHair(Armature armature, DisplayObjectContainer headDob) {
		// The bear head draws no hair, whatever hairIndex holds.
		boolean drawHair = head != 2;
		childWithColor(hairIndex == SHORT && drawHair, headDob, "hairShort", hairColor);
		childWithColor(hairIndex == HAIR2 && drawHair, headDob, "hair2", hairColor);
		childWithColor(hairIndex == HAIR3 && drawHair, headDob, "hair3", hairColor);
	}

	protected void updateHat(DisplayObjectContainer headDob) {
		int len = HATS.length;
		for (int i = 0; i < len; i++) {
			int hat = HATS[i];
			DisplayObject hatDob = headDob.getChildByName(HAT_NAMES[i]);
			if (hatDob == null) {
				continue;
			}
			// The worn hat takes hatColor, except the summer hat, which keeps its drawn colors.
			if (hatIndex == hat) {
				if (hat != SUMMER_HAT) {
					hatDob.setColor(hatColor);
				}
			} else if (hatIndex == USHANKA && hat == CUP) {
				hatDob.setColor(cupColor);
			} else if (hat == EDGE && hatEdge) {
				hatDob.setColor(hatEdgeColor);
			} else {
				// Every other hat child is removed, and continue skips the shift and scale meant
				// for kept pieces.
				headDob.removeChild(hatDob);
				continue;
			}

			// The shift is in vector units; with vectorScale 2 the bear shift moves a hat by -10
			// and -16.5.
			if (hatShift != null) {
				hatDob.setX(hatDob.getX() + hatShift.x * myMan.vectorScale);
				hatDob.setY(hatDob.getY() + hatShift.y * myMan.vectorScale);
			}

			hatDob.setScaleX(hatScale);
			hatDob.setScaleY(hatScale);
		}
		// Both hood graphics take the coat color.
		childWithColor(hoodOn, headDob, "hoodOn", coatColor);
		childWithColor(hoodOff, headDob, "hoodOff", coatColor);
	}

	private void updateBody(Armature armature) {
		Bone bodyBone = armature.findBone("Body");
		DisplayObjectContainer bodyDob = (DisplayObjectContainer) bodyBone.getDisplay();
		childWithLight(collar, bodyDob, "collar", coatColor);

		updateSkins(bodyDob, body == 2);

		boolean drawBody = body != 2;
		updateScarf(armature);

		childWithLight(coatIndex == JACKET_LONG && drawBody, bodyDob, "jacketLong", coatColor);
		childWithLight(coatIndex == JACKET_SHORT && drawBody, bodyDob, "jacketShort", coatColor);
		childWithLight(coatIndex == SHIRT && drawBody, bodyDob, "shirt", coatColor);
		childWithLight(coatIndex == SHIRT_LONG && drawBody, bodyDob, "shirtLong", coatColor);

		// The pelvis piece, colored like the pants, is shown for both shirts and the short jacket
		// but not the long jacket.
		childWithLight(
				(coatIndex == SHIRT || coatIndex == SHIRT_LONG || coatIndex == JACKET_SHORT)
						&& drawBody, bodyDob, "pelvis", pantsColor);

		childWithLight(backpack && drawBody, bodyDob, "backpack", backpackColor);
	}

	private void updateScarf(Armature armature) {
		Bone bodyBone = armature.findBone("Body");
		DisplayObjectContainer bodyDob = (DisplayObjectContainer) bodyBone.getDisplay();
		// The scarf is either a child of the body display or the display of a separate Scarf bone.
		DisplayObject scarfDob = bodyDob.getChildByName("scarf");
		if (scarfDob == null) {
			// the scarf may live on its own bone instead
			Bone scarfBone = armature.findBone("Scarf");
			if (scarfBone != null) {
				scarfDob = (DisplayObject) scarfBone.getDisplay();
			}
		}
		if (scarf) {
			scarfDob.setColorLight(scarfColor);
		} else {
			// Without a scarf the display is removed from whichever parent holds it.
			scarfDob.parent.removeChild(scarfDob);
		}
	}

	private void updateHands(Armature armature) {
		updateHand(armature, "Left");
		updateHand(armature, "Right");
		updateHand(armature, "Umbrella");
	}

	private void updateHand(Armature armature, String name) {
		// Bone names are built as HandLeft, HandRight and HandUmbrella.
		Bone handBone = armature.findBone("Hand" + name);
		DisplayObjectContainer handDob = (DisplayObjectContainer) handBone.getDisplay();
		updateSkins(handDob, hands == 2);

		boolean drawHand = hands != 2;
		childWithLight(sleeves && drawHand, handDob, "sleeve", coatColor);
		childWithLight(shortSleeves && drawHand, handDob, "shortSleeve", coatColor);

		DisplayObject skinDob = handDob.getChildByName("skin");
		// Gloves use setColor with the glove color, while bare skin uses setColorLight with the
		// skin tone.
		if (gloves) {
			skinDob.setColor(glovesColor);
		} else {
			skinDob.setColorLight(skinTone);
		}

		if (!drawHand) {
			// On the bear the human hand skin is removed so only the bear skin shows.
			handDob.removeChild(skinDob);
		}

	}

	private void updateLegs(Armature armature) {
		updateLeg(armature, "Left");
		updateLeg(armature, "Right");
	}

	private void updateLeg(Armature armature, String name) {
		Bone legBone = armature.findBone("Leg" + name);
		DisplayObjectContainer legDob = (DisplayObjectContainer) legBone.getDisplay();
		// Armatures either give the thigh its own Thigh bone or nest thigh and leg children inside
		// the Leg display.
		Bone thighBone = armature.findBone("Thigh" + name);
		DisplayObject thighDob;
		if (thighBone != null) {
			thighDob = (DisplayObject) thighBone.getDisplay();
		} else {
			thighDob = legDob.getChildByName("thigh");
			legDob = (DisplayObjectContainer) legDob.getChildByName("leg");
		}
		boolean drawThighs = thighs != 2;
		// A thigh that is not a Sprite is a container holding skins and a pants child, and that
		// child is the one colored.
		if (!(thighDob instanceof Sprite)) {
			updateSkins((DisplayObjectContainer) thighDob, thighs == 2);
			thighDob = ((DisplayObjectContainer) thighDob).getChildByName("pants");
		}
		// The thigh always takes the pants color, with long pants or not, and is hidden on the
		// bear.
		thighDob.setColorLight(pantsColor);
		thighDob.setVisible(drawThighs);

		updateSkins(legDob, legs == 2);
		boolean drawLegs = legs != 2;

		// The lower-leg pants piece appears only with long pants.
		childWithLight(pants && drawLegs, legDob, "pants", pantsColor);
		childWithColor(shoeIndex == BOOT && drawLegs, legDob, "boot", shoeColor);
		childWithColor(shoeIndex == SHOE, legDob, "shoe", shoeColor);
	}

	protected void updateSkins(DisplayObjectContainer d, boolean current) {
		int len = SKINS.length;
		for (int i = 0; i < len; i++) {
			String skin = SKINS[i];
			DisplayObject partDob = d.getChildByName(skin);
			if (partDob != null) {
				// A skin child is shown only when this part uses a skin and its name matches the
				// chosen skin; children missing from the display are skipped.
				partDob.setVisible(current && RsUtil.equal(skin, this.skin));
			}
		}
	}

}
