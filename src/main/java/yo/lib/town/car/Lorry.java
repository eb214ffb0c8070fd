/*
 * Builds a delivery lorry carrying a randomly chosen cargo decoration, such as pizza or milk, with
 * a paint style tied to that cargo. Static initialisation assigns each decoration an id and maps
 * it to its sprite name, offset and allowed styles. The constructor draws an id and a style, then
 * randomiseDecoration builds the decoration sprite. updateLight tints the three body colour parts
 * and the decoration, and doTouchSound plays a cargo-specific sound.
 */
package yo.lib.town.car;

import java.util.HashMap;
import java.util.Map;

import rs.lib.color.CtvUtil;
import rs.lib.color.HslColor;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Lorry extends Car {
	public static final int biegeDark = 0xC7B390;
	public static final int biegeLight = 0xECD6AF;
	public static final int blue = 0x84B8D1;
	public static final int brown = 0xBF8055;
	private static final int dirtyLightOrange = 0xE38168;
	public static final int ice = 0xDBE3EA;
	public static final int milk = 0xF2E8CD;
	public static final int pink = 0xFFB4BF;
	public static final int salad = 0xA4D2A8;
	
	private static final HslColor ourTempHsl = new HslColor();

	/**
	 * Default paint styles, used for any decoration that has no list of its own.
	 */
	private static final LorryStyle[] STYLES = new LorryStyle[] {
		new LorryStyle(biegeLight, biegeLight, blue),
		new LorryStyle(milk, biegeLight, blue),
		new LorryStyle(brown),
		new LorryStyle(milk),
		new LorryStyle(biegeDark)
	};
	
	private static final LorryStyle[] MILK_STYLES = new LorryStyle[] {
		new LorryStyle(ice)
	};
	
	private static final LorryStyle[] MEAT_STYLES = new LorryStyle[] { 
		new LorryStyle(0xB5595E), //pink
		new LorryStyle(biegeLight),
		new LorryStyle(biegeDark)
	};

	private static final LorryStyle[] PIZZA_STYLES = createPizzaStyles();
	
	private static final LorryStyle[] ICE_CREAM_STYLES = new LorryStyle[] {
		new LorryStyle(milk, pink, pink),
		new LorryStyle(milk, salad, salad),
		new LorryStyle(milk, blue, blue)
	};
	
	private static final LorryStyle[] HOT_DOG_STYLES = new LorryStyle[] {
		new LorryStyle(biegeDark)	
	};
		
	/**
	 * A counter that hands out consecutive ids in declaration order: PIZZA 0 through POST 6,
	 * leaving the counter at 7. Every id must be assigned before ourDecorations is built below.
	 */
	private static int DECORATION_COUNT = 0;


	public static final int PIZZA = DECORATION_COUNT++;
	public static final int ICE_CREAM = DECORATION_COUNT++;
	public static final int HOT_DOG = DECORATION_COUNT++;
	public static final int BREAD = DECORATION_COUNT++;
	public static final int MILK = DECORATION_COUNT++;
	public static final int MEAT = DECORATION_COUNT++;
	public static final int POST = DECORATION_COUNT++;
	
	/**
	 * Declared after the ids and the style arrays because static fields initialise in source
	 * order; earlier, the keys would all be 0 and the style lists null.
	 */
	private static final Map<Integer, Decoration> ourDecorations = createDecorations();
	
	/**
	 * The name becomes the sprite key "Lorry" + name with a capital first letter; for example,
	 * "iceCream" gives "LorryIceCream". x and y are offsets in art units, scaled at placement.
	 */
	private static class Decoration {
		public String name;
		public float x;
		public float y;
		
		
		public LorryStyle[] styles;
		
		/**
		 * Without a style list, the decoration uses STYLES.
		 */
		public Decoration(String name, float x, float y) {
			this(name, x, y, STYLES);
		}
		
		public Decoration(String name, float x, float y, LorryStyle[] styles) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.styles = styles;
		}
	}

	private DisplayObject myDecorationMc;

	private int myDecorationId = -1;

	private int myPizzaHonkCounter = 0;

	private Decoration myDecoration;

	private LorryStyle myStyle;

	public Lorry(StreetLife lifestyle) {
		super(lifestyle, "LorrySymbol");
		
		Landscape landscape = lifestyle.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();
		float maximumImageSize = 0.85f;
		float scale = vectorScale * maximumImageSize;
		
		myIdentityWidth = 160.55f * scale;
		
		DisplayObject headLightMc = spriteTree.buildDobForKey("HeadLight");
		headLightMc.setX(72 * scale);
		headLightMc.setY(-27 * scale);
		setHeadLightMc(headLightMc);

		// The array has MEAT + 1 = 6 slots, so POST (id 6) is never drawn here and is reachable
		// only through setDecorationAndStyle. Hot dog has a weight of 0.1 against 0.5 for the
		// other cargos.
		float[] decorationProbabilities = new float[MEAT + 1];
		decorationProbabilities[PIZZA] = 0.5f;
		decorationProbabilities[ICE_CREAM] = 0.5f;
		decorationProbabilities[HOT_DOG] = 0.1f;
		decorationProbabilities[MILK] = 0.5f;
		decorationProbabilities[BREAD] = 0.5f;
		decorationProbabilities[MEAT] = 0.5f;
		
		myDecorationId = RandomUtil.probabilityIndex(decorationProbabilities);
		
		myDecoration = ourDecorations.get(myDecorationId);
		// Fails loudly if the drawn id has no map entry.
		if(myDecoration == null) throw new RuntimeException("decoration is null, myDecorationId=" + myDecorationId);

		LorryStyle[] styles = myDecoration.styles;
		myStyle = RandomUtil.arrayValue(styles == null ? STYLES : styles);
		
		randomiseDecoration();
		hornSoundNames = new String[]{ "honk-chrysler" };
	}
	
	
	/**
	 * Changes only the id, decoration and style. The sprite stays as it is until
	 * randomiseDecoration rebuilds it. A null style picks a random one from the decoration's list.
	 */
	public void setDecorationAndStyle(int decorationId, LorryStyle style) {
		myDecorationId = decorationId;
		myDecoration = ourDecorations.get(decorationId);
		
		if(style != null) {
			myStyle = style;
		} else {
			LorryStyle[] styles = myDecoration.styles;
			myStyle = RandomUtil.arrayValue(styles == null ? STYLES : styles);
		}
	}
	
	public void randomiseDecoration() {
		Landscape landscape = myStreetLife.getLandscape();
		float scale = 0.85f * landscape.getVectorScale();
		
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		String className = "Lorry" + StringUtil.firstLetterUpperCase(myDecoration.name);
		// Any earlier decoration sprite is detached first, so repeated calls keep one decoration
		// on the lorry.
		if (myDecorationMc != null)
			this.getContainer().removeChild(myDecorationMc);
		myDecorationMc = spriteTree.buildDobForKey(className);
		// The error includes the season id next to the sprite name.
		if(myDecorationMc == null) throw new RuntimeException("decorationMc not found, name=" + className + ", season=" + landscape.getStageModel().getDay().getSeasonId());
		
		myDecorationMc.setX(myDecoration.x * scale);
		myDecorationMc.setY(myDecoration.y * scale);
		this.getContainer().addChild(myDecorationMc);
		
		// The pizza neon logo and flag each show half the time. Without the flag, the logo moves 8
		// scaled units down; with a scale of 0.85 that is 6.8.
		if (myDecorationId == PIZZA) {
			DisplayObject neonLogoMc = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			neonLogoMc.setVisible(Math.random() < 0.5);
			
			DisplayObject flagMc = ((DisplayObjectContainer)myDecorationMc).getChildByName("flag");
			flagMc.setVisible(Math.random() < 0.5);
			
			if(!flagMc.isVisible()) {
				neonLogoMc.setY(neonLogoMc.getY() + 8 * scale);
			}
		}
	}
		
	@Override
	public void setDirection(int direction) {
		// The logo is mirrored only when the direction actually changes.
		if(this.getDirection() != direction) {
			super.setDirection(direction);
			updateLogoDirection();
		}
	}
	

	@Override
	protected void updateLight() {
		super.updateLight();
		
		DisplayObject color1Mc = this.getContainer().getChildByName("color1");
		if(color1Mc != null) {
			// Each body part takes the light transform of its style colour, combined with the
			// current light, so paint and lighting apply together; v is reused for all three
			// parts.
			CtvUtil.colorLightTransform(v, myStyle.color1);
			CtvUtil.concatTransforms(v, myLight);
			color1Mc.setColorTransform(v);
		}
		
		DisplayObject color2Mc = this.getContainer().getChildByName("color2");
		if(color2Mc != null) {
			CtvUtil.colorLightTransform(v, myStyle.color2);
			CtvUtil.concatTransforms(v, myLight);
			color2Mc.setColorTransform(v);
		}
		
		DisplayObject color3Mc = this.getContainer().getChildByName("color3");
		if(color3Mc != null) {
			CtvUtil.colorLightTransform(v, myStyle.color3);
			CtvUtil.concatTransforms(v, myLight);
			color3Mc.setColorTransform(v);
		}

		this.updateDecorationLight();
	}

	/**
	 * The neon logo gets myAirLight, while the flag and pizza get the regular light. If none of
	 * the three named children exists and is visible, the whole decoration gets myLight instead.
	 */
	private void updateDecorationLight() {
		boolean lightUpdated = false;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject neonLogoMc = ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			if (neonLogoMc != null && neonLogoMc.isVisible()) {
				neonLogoMc.setColorTransform(myAirLight);
				lightUpdated = true;
			}

			DisplayObject flagMc = ((DisplayObjectContainer)myDecorationMc).getChildByName("flag");
			if (flagMc != null && flagMc.isVisible()) {
				flagMc.setColorTransform(myLight);
				lightUpdated = true;
			}
			
			DisplayObject pizzaMc = ((DisplayObjectContainer)myDecorationMc).getChildByName("pizza");
			if (pizzaMc != null && pizzaMc.isVisible()) {
				pizzaMc.setColorTransform(myLight);
				lightUpdated = true;
			}
			
		}
		
		if(!lightUpdated) {
			myDecorationMc.setColorTransform(myLight);
		}
	}


	@Override
	protected void doTouchSound() {
		// Pizza in state 2 alternates two tunes: the first honk raises the counter to 1 and plays
		// "tarantella-02", the second raises it to 2 and plays "-03". Other states play "-01".
		if(myDecorationId == PIZZA) {			
			String soundName;
			
			if (myState == 2) {
				soundName = "tarantella-02";
				myPizzaHonkCounter++;
				if(myPizzaHonkCounter % 2 == 0) soundName = "tarantella-03";
			} else {
				soundName = "tarantella-01";
			}
			
			this.honk(soundName);
		} else if (myDecorationId == ICE_CREAM) {		
			String soundName;
			
			if (myState == 2) {
				soundName = "entertainer-03";
			} else {
				soundName = "entertainer-01";
			}
			
			// One ice cream honk in five plays "entertainer-02" whatever the state.
			this.honk(Math.random() < 0.2 ? "entertainer-02" : soundName);
		} else if (myDecorationId == MILK) {		
			int variant = RandomUtil.rangeInt(1, 4);
			this.honk("moo-" + StringUtil.zeroPad(variant));
		} else {
			super.doTouchSound();
		}
	}


	private void updateLogoDirection() {		
		if(myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject neonLogoMc =  ((DisplayObjectContainer)myDecorationMc).getChildByName("neonLogo");
			if(neonLogoMc != null) {
				// Direction 2 shows the neon logo unmirrored; other directions flip it.
				neonLogoMc.setScaleX(this.getDirection() == 2 ? 1 : -1);
			}
		}
	}
	
	private static LorryStyle[] createPizzaStyles() {
		return new LorryStyle[] { 
				new LorryStyle(milk, 0x927D58, 0x927D58),
				new LorryStyle(milk),
				new LorryStyle(biegeLight),
				new LorryStyle(biegeDark),
				new LorryStyle(milk, blue, blue),
				new LorryStyle(biegeLight, 0xD96446, 0x388D38)
			};
	}
	
	/**
	 * Maps every id, POST included, to its sprite name and unscaled offset. Bread and post have no
	 * style list, so they use the default STYLES.
	 */
	private static HashMap<Integer, Decoration> createDecorations() {
		HashMap<Integer, Decoration> decorations = new HashMap<Integer, Decoration>();
		decorations.put(PIZZA, new Decoration("pizza",-65.75f, -128.05f, PIZZA_STYLES));
		decorations.put(ICE_CREAM, new Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES));
		decorations.put(HOT_DOG, new Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES));
		decorations.put(BREAD, new Decoration("bread", -66.2f, -91.9f));
		decorations.put(MILK, new Decoration("milk", -69.45f, -96.6f, MILK_STYLES));
		decorations.put(MEAT, new Decoration("meat", -75.25f, -96.9f, MEAT_STYLES));
		decorations.put(POST, new Decoration("post", -49.95f, -83.35f));
		return decorations;
	}
	
}
