/*
 * A man's armature body that holds his appearance settings (colors, helmet, umbrella style, hand
 * behavior) and builds named armatures, flipping every armature except "Front" and "Back"
 * horizontally. Each armature change notifies the man and then redoes umbrella visibility from the
 * man's umbrella selection and canHoldUmbrella. Hand bone names come from the armature name:
 * "Front" has its primary hand on the right, and every other armature on the left.
 */
package yo.lib.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.town.creature.ArmatureBody;

public class ManBody extends ArmatureBody {
	public static final String[] ARMATURE_NAMES = {"Profile", "Front", "Back"};
	public static final String BIKE_ARMATURE = "Bike";
	public static final String CAFE_ARMATURE = "Cafe";
	
	/**
	 * Each hand constant below takes the next value in declaration order: HAND_MOTION is 0,
	 * HAND_DOWN is 1, and the count ends at 2.
	 */
	protected static int HAND_BEHAVIOR_COUNT = 0;
	
	public static final int HAND_MOTION = HAND_BEHAVIOR_COUNT++;
	public static final int HAND_DOWN = HAND_BEHAVIOR_COUNT++;
	
	protected String myPrimaryHandSide;
	
	public float[] v;
	public boolean backpack;
	protected boolean myHasHelmet;
	public boolean helmetGlass;
	public boolean helmetVisor;
	public int skinTone;
	public int skinColor;
	public int hairColor;
	public int hatIndex;
	public int hatColor;
	public int coatColor;
	public int shirtColor;
	public int shoeColor;
	
	public int umbrellaBackground;
	public int umbrellaForeground;
	public String umbrellaStyle;
	
	public int primaryHandBehavior;
	public boolean invisibleMan;
	protected Man myMan;
	
	public ManBody(Man man, ArmatureFactory factory) {
		super(man, factory);
		v = CtvUtil.createVector();
		backpack = false;
		
		myHasHelmet = false;
		helmetVisor = false;
		helmetGlass = false;
		
		// skinTone -1 means unset until randomiseSkin picks one; hatIndex and hatColor also start
		// at -1.
		skinTone = -1;
		skinColor = 0xffffff;
		hairColor = 0xffffff;
		hatIndex = -1;
		hatColor = -1;
		coatColor = 0xffffff;
		shirtColor = 0xffffff;
		shoeColor = 0xffffff;
		
		umbrellaBackground = 0xffffff;
		umbrellaForeground = 0xffffff;
		umbrellaStyle = "plain";
		
		// -1 matches neither HAND_MOTION nor HAND_DOWN.
		primaryHandBehavior = -1;
		invisibleMan = false;
		
		myMan = man;
		myArmatureFactory = factory;
	}
	
	@Override
	public Armature buildArmature(String name) {
		Armature a = myArmatureFactory.buildArmature(name);
		// The hand side is taken from the armature just built, replacing the value for the
		// previous one.
		myPrimaryHandSide = getPrimaryHandSide(a);
		// "Profile", "Bike", "Cafe" and any other name get scaleX negated.
		if(!RsUtil.equal(name, ARMATURE_NAMES[1]) && !RsUtil.equal(name, ARMATURE_NAMES[2])) {
			//flip horizontally
			DisplayObjectContainer doc = a.getDisplay();
			doc.setScaleX(doc.getScaleX() * -1);
		}
		return a;
	}
	
	@Override
	protected void doAfterArmatureChange() {
		myMan.onArmatureChange();
		// The armature is checked after the man is notified; a missing one throws before any
		// umbrella update.
		if(myArmature == null) {
			throw new RuntimeException("Armature is null");
		}
		reflectUmbrellaState();
	}
	
	public void selectHelmet() {
		hatIndex = 0;
		myHasHelmet = true;
	}
	
	public boolean hasHelmet() {
		return myHasHelmet;
	}
	
	protected void updateHelmet(DisplayObjectContainer header) {
		DisplayObjectContainer helmet = (DisplayObjectContainer)header.getChildByName("helmet");
		if(helmet == null) return;
		// Without a helmet the node is removed from the header, so later calls on that header
		// return at once.
		if(!myHasHelmet) {
			header.removeChild(helmet);
			return;
		}
		helmet.getChildByName("color").setColorLight(hatColor);
		helmet.getChildByName("visor").setVisible(helmetVisor);
		helmet.getChildByName("glass").setVisible(helmetGlass);
	}
	
	public void reflectUmbrellaState() {
		if(myArmature == null) return;
		// The umbrella shows only when the man has it selected and can hold it.
		boolean isUmbrellaOpen = myMan.isUmbrellaSelected() && myMan.canHoldUmbrella;
		String sideHandName = getUmbrellaSideHandName(myArmature);
		Bone oppositeSideHand = myArmature.findBone(sideHandName);
		if(oppositeSideHand != null) {
			// The umbrella-side hand and HandUmbrella always get opposite visibility.
			oppositeSideHand.setVisible(!isUmbrellaOpen);
		}
		
		Bone handUmbrella = myArmature.findBone("HandUmbrella");
		if(handUmbrella != null) {
			handUmbrella.setVisible(isUmbrellaOpen);
			DisplayObjectContainer body;
			Bone umbrella = myArmature.findBone("Umbrella");
			// There are two layouts: a separate Umbrella bone, or an "umbrella" child inside the
			// HandUmbrella display.
			if(umbrella != null) {
				umbrella.setVisible(isUmbrellaOpen);
				body = (DisplayObjectContainer)umbrella.getDisplay();
			} else {
				DisplayObjectContainer umbrellaSkeleton = (DisplayObjectContainer)handUmbrella.getDisplay();
				body = (DisplayObjectContainer)umbrellaSkeleton.getChildByName("umbrella");
			}
			updateUmbrellaBody((DisplayObjectContainer)body.getChildByName("body"));
		}

	}
	
	protected void updateUmbrellaBody(DisplayObjectContainer body) {
		// Only the "plain" style is drawn here; any other style hides the plain child, and only
		// plain gets the umbrellaBackground tint.
		boolean plain = RsUtil.equal(umbrellaStyle, "plain");		
		DisplayObject o = body.getChildByName("plain");
		if(o != null) {
			o.setVisible(plain);
		}
		
		if(plain && o != null) {
			CtvUtil.colorLightTransform(o.requestColorTransform(), umbrellaBackground);
			o.applyColorTransform();
		}
	}
	
	public void randomise() {
		// A 0.5% chance.
		invisibleMan = Math.random() < 0.005;
		randomiseSkin();
	}
	
	protected void randomiseSkin() {
		// A random tone is drawn only while skinTone is the default -1; a tone already set stays.
		if(skinTone == -1) {
			skinTone = RandomUtil.intArrayValue(ManColor.SKIN_TONES);
		}
	}
	
	protected String getPrimaryHandSide(Armature a) {
		return RsUtil.equal(a.name, ARMATURE_NAMES[1]) ? "Right" : "Left";
	}
	
	protected String getPrimaryHandName(Armature a) {
		return "Hand" + getPrimaryHandSide(a);
	}
	
	/**
	 * "Profile" uses its primary hand; other armatures use the side opposite their primary.
	 * Example: "Front" gives HandLeft, "Back" gives HandRight, and "Profile" gives HandLeft.
	 */
	protected String getUmbrellaSideHandName(Armature a) {
		return RsUtil.equal(a.name, ARMATURE_NAMES[0]) ? getPrimaryHandName(a) : 
							"Hand" + (RsUtil.equal(getPrimaryHandSide(myArmature), "Left") ? "Right" : "Left");
	}
}
