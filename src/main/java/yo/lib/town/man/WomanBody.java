/*
 * Dresses a woman figure by picking her clothes at random and then drawing them onto a skeleton.
 * randomise chooses hair, hat, outerwear, skirt, neck garment, gloves, bag, shoes and umbrella
 * colours, and stores them in fields; most choices are weighted by the weather's feels-like
 * temperature and cloud cover. buildArmature lets the parent build the skeleton, then restyles its
 * Head, CoatBody, hand, thigh and leg bones from those fields by showing, tinting or removing
 * named child displays. Each style choice is a small int index from a counter constant, and 0
 * means none for hats, neck garments, skirts and bags. How the hands are drawn also depends on
 * primaryHandBehavior, which randomise fills in only while it is still -1.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.ColorModelConverter;
import rs.lib.color.HslColor;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;

public class WomanBody extends ManBody {
	/**
	 * Each counter hands out consecutive indices as these statics are initialised in textual
	 * order, so afterwards it equals the number of choices: hair styles take 0..4 and HAIR_COUNT
	 * ends at 5.
	 */
	private static int HAIR_COUNT = 0; 
 	private static final int SHORT = HAIR_COUNT++;
 	private static final int LONG = HAIR_COUNT++;
 	private static final int HAIR1 = HAIR_COUNT++; 
 	private static final int HAIR2 = HAIR_COUNT++; 
 	private static final int HAIR3 = HAIR_COUNT++; 
 	/**
 	 * Starting at 1 leaves index 0 for no hat, so HAT, CAP and BERET are 1..3 and HAT_COUNT ends
 	 * at 4; the neck garment, skirt and bag counters work the same way.
 	 */
 	private static int HAT_COUNT = 1; 
	private static final int HAT = HAT_COUNT++; 
	private static final int CAP = HAT_COUNT++; 
	private static final int BERET = HAT_COUNT++; 
	private static int SHOE_COUNT = 0;
	private static final int BOOT = SHOE_COUNT++;
	private static final int SHOE = SHOE_COUNT++;
	private static int NECK_GARMENT_COUNT = 1;
	private static final int COLLAR = NECK_GARMENT_COUNT++;
	private static final int SCARF = NECK_GARMENT_COUNT++;
	private static int SKIRT_COUNT = 1;
	private static final int SKIRT = SKIRT_COUNT++;
	private static final int MINI_SKIRT = SKIRT_COUNT++;
	/**
	 * Takes the next value of the hand behaviour counter shared with the parent class.
	 */
	public static final int HAND_BABY_CARRIAGE = HAND_BEHAVIOR_COUNT++;
	private static int BAG_COUNT = 1;
	private static final int HAND_BAG = BAG_COUNT++;
	private static final int BIG_BAG = BAG_COUNT++;
	
	private int hairIndex = SHORT;
	/**
	 * Weight arrays are sized by the final counter values, one slot per index, including slot 0
	 * where the counter starts at 1.
	 */
	private float[] pHair = new float[HAIR_COUNT];
	private float[] pShoe = new float[SHOE_COUNT];
	private int shoeIndex = SHOE;
	private float[] pNeckGarments = new float[NECK_GARMENT_COUNT];
	private boolean sunglasses = false;
	private boolean collar = false;
	private boolean scarf = false;
	private boolean coat = false;
	private boolean jacket = false;
	private int jacketColor = 0xffffff;
	private boolean blouse = false;
	private int blouseColor = 0xffffff;
	private boolean strap = false;
	private int strapColor = 0xffffff;
	private float[] pSkirt = new float[SKIRT_COUNT];
	private int skirt = 0;
	private int skirtColor = 0x303030;
	private boolean sleeves = false;
	private boolean gloves = false;
	private int glovesColor = 0xffffff;
	private float[] pBag = new float[BAG_COUNT];
	private int bag = 0;
	private int bagColor = 0xffffff;
	
	private Woman myWoman;
	
	public WomanBody(Woman woman, ArmatureFactory armatureFactory) {
		super(woman, armatureFactory);
		myWoman = woman;
		}
	
	@Override
	public Armature buildArmature(String skeletonName) {
		// The parent builds the skeleton first; the steps below only tint, show or remove displays
		// on it, using the fields set by randomise.
		Armature a = super.buildArmature(skeletonName);
		updateHead(a);
		updateBody(a);
		updateHands(a);
		updateLegs(a);
		return a;
		}

	private void updateHead(Armature a) {
		DisplayObjectContainer h = (DisplayObjectContainer)a.findBone("Head").getDisplay();
		DisplayObject face = h.getChildByName("skin");
		// fall back to the "face" child when there is no "skin" child
		if (face == null) face = h.getChildByName("face");
		face.setColorLight(skinTone);
		DisplayObject brow = h.getChildByName("brow");
		if (brow != null) {
			brow.setColor(hairColor);
			}
		DisplayObject sunglasses = h.getChildByName("sunglasses");
		// The skeleton carries sunglasses, and they are removed when they were not chosen.
		if (sunglasses != null && !this.sunglasses) {
			h.removeChild(sunglasses);
			}
		updateHair(h);
		updateHat(h);
		}
	
	protected void updateHair(DisplayObjectContainer h) {
		// hairIndex holds a single value, so at most one of the five flags is true.
		childWithColor(hairIndex == SHORT, h, "hairShort", hairColor);
		childWithColor(hairIndex == LONG, h, "hairLong", hairColor);
		childWithColor(hairIndex == HAIR1, h, "hair1", hairColor);
		childWithColor(hairIndex == HAIR2, h, "hair2", hairColor);
		childWithColor(hairIndex == HAIR3, h, "hair3", hairColor);
		}

	protected void updateHat(DisplayObjectContainer h) {
		// The plain hat needs both its front and back pieces; a hatIndex of 0 makes every flag
		// false.
		boolean isHat = hatIndex == HAT;
		childWithColor(isHat, h, "hat", hatColor);
		childWithColor(isHat, h, "hatBack", hatColor);
		childWithColor(hatIndex == CAP, h, "cap", hatColor);
		childWithColor(hatIndex == BERET, h, "beret", hatColor);
		updateHelmet(h);
		}
	
	private void updateBody(Armature a) {
		DisplayObjectContainer body = (DisplayObjectContainer)a.findBone("CoatBody").getDisplay();
		
		// Collar and scarf take the coat colour even when no coat is worn.
		childWithLight(collar, body, "collar", coatColor);
		childWithLight(scarf, body, "scarf", coatColor);
		childWithLight(jacket, body, "jacket", jacketColor);
		childWithLight(coat, body, "coat", coatColor);
		childWithLight(blouse, body, "blouse", blouseColor);
		childWithLight(skirt == SKIRT, body, "skirt", skirtColor);
		childWithLight(skirt == MINI_SKIRT, body, "miniSkirt", skirtColor);
		childWithLight(strap, body, "strap", strapColor);
		DisplayObject buttons = body.getChildByName("buttons");
		// buttons are shown only on a coat without a jacket
		if (buttons != null && 
			(!coat || jacket)) {

			body.removeChild(buttons);
			}
		}
	
	private void updateHands(Armature a) {

		Bone b = a.findBone("HandDown");
		if (b != null) {
			// The HandDown and HandBabyCarriage bones are alternate poses of the primary hand,
			// each visible only for its own behaviour.
			boolean down = primaryHandBehavior == HAND_DOWN;
			b.setVisible(down);
			if (b.isVisible())
				updateHand(a, "Down");
			}
		b = a.findBone("HandBabyCarriage");
		if (b != null) {
			boolean carry = primaryHandBehavior == HAND_BABY_CARRIAGE;
			b.setVisible(carry);
			if (b.isVisible())
				updateHand(a, "BabyCarriage");
			}
		
		// Left, Right and Umbrella are passed in every case; updateHand itself hides the ones that
		// a pose bone replaces.
		updateHand(a, "Left");
		updateHand(a, "Right");
		updateHand(a, "Umbrella");
		}
	
	private void updateHand(Armature a, String side) {
		DisplayObjectContainer shoulder = null;
		DisplayObjectContainer forearm = null;
		DisplayObjectContainer hand = null;
		// This local copy shadows the field, so sleeves take the jacket colour when a jacket is
		// worn without changing coatColor for the body.
		int coatColor = this.coatColor; 
		if (jacket) coatColor = jacketColor;
		Bone b = a.findBone("Hand" + side);
		if (b != null) {
			// By operator precedence this reads as (not HAND_MOTION and this is the primary side)
			// or (baby carriage and this is the right side); for example, HAND_DOWN with primary
			// side Left hides HandLeft.
			if (primaryHandBehavior != HAND_MOTION &&
				RsUtil.equal(myPrimaryHandSide, side) ||
				primaryHandBehavior == HAND_BABY_CARRIAGE && RsUtil.equal(side, "Right")) {
				b.setVisible(false);
				return;
				}
			hand = (DisplayObjectContainer)b.getDisplay();
			
			shoulder = (DisplayObjectContainer)hand.getChildByName("shoulder");
			// The forearm child is looked up only when the hand display is split into a shoulder
			// and a forearm.
			if (shoulder != null) forearm = (DisplayObjectContainer)hand.getChildByName("forearm");
			childWithLight(bag == HAND_BAG, hand, "handBag", bagColor);
			childWithLight(bag == BIG_BAG, hand, "bigBag", bagColor);
			}
		else {
			// Without a HandX bone the arm may be built from separate ShoulderX and ForearmX
			// bones; in that case b ends up as the forearm bone.
			b = a.findBone("Shoulder" + side);
			if (b != null) {
				shoulder = (DisplayObjectContainer)b.getDisplay();
				b = a.findBone("Forearm" + side);
				forearm =(DisplayObjectContainer) b.getDisplay();
				}
			}

		// if bones were not found, there's nothing to update
		if (b != null) {
			
			if (shoulder != null) { // separate shoulder and forearm
				childWithLight(sleeves, shoulder, "sleeve", coatColor);
				// Bare skin is hidden only when gloves and sleeves are both worn.
				childWithLight(!gloves || !sleeves, shoulder, "skin", skinTone);
				childWithLight(sleeves, forearm, "sleeve", coatColor);
				childWithLight(!gloves || !sleeves, forearm, "skin", skinTone);
				childWithLight(gloves, forearm, "glove", glovesColor);
				}
			else {
				childWithLight(sleeves, hand, "sleeve", coatColor);
				childWithLight(!gloves || !sleeves, hand, "skin", skinTone);
				childWithLight(gloves, hand, "glove", glovesColor);
				}
			
			}
		}
	
	private void updateLegs(Armature a) {
		updateThigh(a, "Left");
		updateThigh(a, "Right");
		updateLeg(a, "Left");
		updateLeg(a, "Right");
		}

	private void updateThigh(Armature a, String folder) {
		// Thighs get only the skin tint, applied to the whole container.
		DisplayObjectContainer thigh = (DisplayObjectContainer)a.findBone("Thigh" + folder).getDisplay();
		thigh.setColorLight(skinTone);
		}

	private void updateLeg(Armature a, String folder) {
		DisplayObjectContainer leg = (DisplayObjectContainer)a.findBone("Leg" + folder).getDisplay();
		leg.getChildByName("skin").setColorLight(skinTone);
		// Boot and shoe exclude each other, because shoeIndex matches at most one of them.
		childWithColor(shoeIndex == BOOT, leg, "boot", shoeColor);
		childWithColor(shoeIndex == SHOE, leg, "shoe", shoeColor);
		}

	@Override
	protected String getPrimaryHandName(Armature a) {
		// The two pose behaviours map to their own bones; any other behaviour uses Hand plus the
		// side from getPrimaryHandSide.
		String primaryHand = primaryHandBehavior == HAND_DOWN ? "HandDown" :
							primaryHandBehavior == HAND_BABY_CARRIAGE ? "HandBabyCarriage" :
							"Hand" + getPrimaryHandSide(a);
		return primaryHand;
		}
	
	@Override
	public void randomise() {
		
		// The parent randomise runs first; skinTone, which is read below, is not assigned in this
		// class.
		super.randomise();

		Weather wd = myMan.getWeather();
		WeatherSky sky = wd.sky;
		float temperature = wd.feelsLikeTemperature.safeValue;

		// The hat is picked first because the gloves, shoes and bag may copy hatColor.
		randomiseHat();
		
		// hair
		hairColor = RandomUtil.intArrayValue(ManColor.HAIR);
		// A skin tone of 0x555555 forces the hair colour to 0.
		if (skinTone ==  0x555555) hairColor = 0;
		// SHORT is index 0, so slot 0 ends at 0.5 and all five styles carry the same weight.
		pHair[0] = 0.0f;
		pHair[SHORT] = 0.5f;
		pHair[LONG] = 0.5f;
		pHair[HAIR1] = 0.5f;
		pHair[HAIR2] = 0.5f;
		pHair[HAIR3] = 0.5f;
		hairIndex = RandomUtil.probabilityIndex(pHair);
		
		float p;
		// The chance of sunglasses is 0.3 for clear, 0.2 for fair, 0.1 for partly cloudy and 0.05
		// for any other cloud value.
		p = RsUtil.equal(sky.clouds.getValue(), "clear") ? 0.3f : 0.05f;
		p = RsUtil.equal(sky.clouds.getValue(), "fair") ? 0.2f : p;
		p = RsUtil.equal(sky.clouds.getValue(), "partlyCloudy") ? 0.1f : p;
		sunglasses = Math.random() < p;
		
		// Below 20 degrees only the linearReflection term over 0..20 counts; at 20 or above, a
		// base of 0.3 is added to it.
		p = temperature < 20 ? 0 : 0.3f;
		p += MathUtil.linearReflection(temperature, 0, 20, 1, 0);
		coat = Math.random() < p;
		coatColor = RandomUtil.intArrayValue(WomanColor.DRESS);
		
		jacket = Math.random() < 0.5;
		jacketColor = RandomUtil.intArrayValue(WomanColor.DRESS);

		// A strap appears only over a coat with no jacket. Its colour is the coat's with lightness
		// scaled by 0.85, so L 0.6 becomes 0.51.
		strap = coat && !jacket && Math.random() < 0.5;
		if (strap) {
			ColorModelConverter.colorToHsl(coatColor, myTempHsl);
			myTempHsl.setL(myTempHsl.getL() * 0.85f);
			strapColor = ColorModelConverter.hslToColor(myTempHsl);
			}

		// blouse is set to true only here, when neither a coat nor a jacket was chosen.
		if (!coat && !jacket) {
			blouse = true;
			blouseColor = RandomUtil.intArrayValue(WomanColor.DRESS);
			}
		
		// A coat leaves skirt at 0; otherwise the weights 0, 0.8 and 0.2 pick none, skirt or mini
		// skirt.
		skirt = 0;
		if (!coat) {
			pSkirt[0] = 0;
			pSkirt[SKIRT] = 0.8f;
			pSkirt[MINI_SKIRT] = 0.2f;
			skirt = RandomUtil.probabilityIndex(pSkirt);
			skirtColor = RandomUtil.intArrayValue(WomanColor.SKIRT);
			}

		p = MathUtil.linearReflection(temperature, 15, 25, 1, 0.2f);
		// Sleeves are only possible with a coat or a jacket.
		sleeves = (coat || jacket) && Math.random() < p;
		
		pNeckGarments[COLLAR] = MathUtil.linearReflection(temperature, 0, 10, 1, 0);
		// A collar is ruled out without sleeves; slot 0 holds the weight for no neck garment.
		if (!sleeves) pNeckGarments[COLLAR] = 0.0f;
		pNeckGarments[SCARF] = MathUtil.linearReflection(temperature, -10, 10, 1, 0);
		pNeckGarments[0] = MathUtil.linearReflection(temperature, -10, 10, 0, 1);
		int i = RandomUtil.probabilityIndex(pNeckGarments);
		collar = i == COLLAR;
		scarf = i == SCARF;
		
		p = MathUtil.linearReflection(temperature, -5, 15, 1, 0.2f);
		gloves = Math.random() < p;
		if (gloves) {
			// Glove colour splits as 20% dark grey, 30% hat, 20% coat and 30% jacket colour.
			float r = (float)Math.random();
			if (r < 0.2) glovesColor = 0x222222; 
			else if (r < 0.5) glovesColor = hatColor; 
			else if (r < 0.7) glovesColor = coatColor; 
			else glovesColor = jacketColor; 
			}
		
		pBag[0] = 0.8f;
		pBag[HAND_BAG] = 0.1f;
		pBag[BIG_BAG] = 0.1f;
		bag = RandomUtil.probabilityIndex(pBag);
		
		// The behaviour is chosen here only while it is still -1: HAND_MOTION by default, and
		// HAND_DOWN for any big bag or for 20% of hand bags.
		if (primaryHandBehavior == -1) {
			primaryHandBehavior = HAND_MOTION;
			if (bag == BIG_BAG || bag != 0 && Math.random() < 0.2) {
				primaryHandBehavior = HAND_DOWN;
				}
			}
		
		pShoe[SHOE] = MathUtil.linearReflection(temperature, 5, 15, 0.01f, 1);
		pShoe[BOOT] = MathUtil.linearReflection(temperature, 5, 20, 1, 0.1f);
		shoeIndex = RandomUtil.probabilityIndex(pShoe);
		if (shoeIndex == BOOT) {
			shoeColor = RandomUtil.intArrayValue(WomanColor.BOOT);
			}
		else {
			float r = (float)Math.random();
			// Shoe colour is 10% black, 30% hat, 30% glove and 30% coat colour. It is then capped
			// at lightness 0.4 and saturation 0.5, so L 0.7 and S 0.8 become 0.4 and 0.5.
			if (r < 0.1) shoeColor = 0x0; 
			else if (r < 0.4) shoeColor = hatColor; 
			else if (r < 0.7) shoeColor = glovesColor; 
			else shoeColor = coatColor; 
			// The returned hsl is then used as the shared myTempHsl scratch object, which the
			// umbrella step below reuses.
			HslColor hsl = ColorModelConverter.colorToHsl(shoeColor, myTempHsl);
			hsl.setL(Math.min(hsl.getL(), 0.4f));
			hsl.setS(Math.min(hsl.getS(), 0.5f));
			shoeColor = ColorModelConverter.hslToColor(hsl);
			}
		
		
		// This runs after the shoe colour is set, because the bag may copy it.
		if (bag != 0) {
			bagColor = Math.random() < 0.5 ? hatColor : shoeColor; 
			}
		

		umbrellaBackground = RandomUtil.intArrayValue(WomanColor.UMBRELLA);
		HslColor hsl = ColorModelConverter.colorToHsl(umbrellaBackground, myTempHsl);
		// The foreground is a pale, muted form of the background, with lightness raised to at
		// least 0.9 and saturation capped at 0.25.
		hsl.setL(Math.max(hsl.getL(), 0.9f));
		hsl.setS(Math.min(hsl.getS(), .25f));
		umbrellaForeground = ColorModelConverter.hslToColor(hsl);
		
		umbrellaStyle = "plain";
		}
	
	private void randomiseHat() {

		Weather wd = myMan.getWeather();
		WeatherSky sky = wd.sky;
		float temperature = wd.feelsLikeTemperature.safeValue;
		
		//hats
		float p = temperature < 15 ?
			MathUtil.linearReflection(temperature, -2, 10, 0, 0.2f) :
			MathUtil.linearReflection(temperature, 15, 25, 0.2f, 0.8f);
			
		if (Math.random() < p)
			hatIndex = 0;
		else
			hatIndex = (int)(Math.random() * (HAT_COUNT - 1)) + 1;
		// A hatColor of -1 is left unchanged; any other value is replaced by a dress colour.
		if (hatColor != -1) hatColor = RandomUtil.intArrayValue(WomanColor.DRESS);
		}
	}
