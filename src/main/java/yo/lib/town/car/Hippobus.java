/*
 * Builds a bus sprite with a random two-tone colour scheme and an optional hippie look. The
 * constructor chooses the colours, headlight and horn. When the hippie flag is set, doInitVehicle
 * places decorations at fixed plate positions. It stores them in myDecorations so updateLight can
 * tint them with the current light. doTouchSound plays a numbered hippie sound instead of the
 * usual horn.
 */
package yo.lib.town.car;

import java.util.ArrayList;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

public class Hippobus extends Car {
	private static final int BIEGE = 0xE4D9C8;

	private static final int FLOWER_INDEX = 0;
	private static final int PACIFIC_INDEX = 1;
	private static final int HEART_INDEX = 2;

	/**
	 * Schemes where body and second colour are the same.
	 */
	private static final int[] DOUBLE_COLORS = { 0xE3D1C0, 0xD3BFA1, 0x98CCE7, 0x98CDB2 };
	/**
	 * Second colours laid over the beige body.
	 */
	private static final int[] BODY_ONLY_COLORS = { 0x5AE3FC, 0x6991BE,
			0x98CCE7, 0xFC8482, 0xE95C5C, 0x95CD69, 0xF5CE92 };

	private static final int[] PRIMARY_HIPPIE_FLOWER_COLORS = { 0xA0DBEE, 0xA0DBEE, 0xC0BFDF, 0xFCC825, 0xF0C3C3, 0xFCE025 };
	private static final int[] HIPPIE_FLOWER_COLORS = { 0xC0BFDF, 0xFFF9C6, 0xFCC825, 0xA0DBEE, 0xF0C3C3, 0xFFE92C , 0xCEEAE7, 0xFFFFFF, 0xFFFFFF };

	/**
	 * Appearance settings for hippie bus
	 */
	public boolean hippie = false;



	/**
	 * Decoration slots: an unscaled x, y offset on the body plus a scale factor for the
	 * decoration.
	 */
	private static final HippoDecorationPlate[] DECORATION_PLATES = new HippoDecorationPlate[] {
			new HippoDecorationPlate(-44, -37, 0.75f),
			new HippoDecorationPlate(-12, -35, 1.0f),
			new HippoDecorationPlate(19, -34, 0.65f),
			new HippoDecorationPlate(48, -41, 0.65f),
			new HippoDecorationPlate(72, -31, 0.57f)
	};

	private static final String[] DECORATION_SYMBOLS = new String[] {
		"HippoFlower",
		"HippoPacific",
		"HippoHeart"
	};

	/**
	 * Selection weights in the same order as DECORATION_SYMBOLS, so the flower entry is far more
	 * likely than the other two.
	 */
	private static final float[] DECORATION_PROBABILITIES = new float[] {
		1,
		0.1f,
		0.1f
	};
	
	/**
	 * Stays null unless the bus is hippie, and updateLight checks for that.
	 */
	private ArrayList<DisplayObject> myDecorations;

	public Hippobus(StreetLife lifestyle) {
		super(lifestyle, "HippobusSymbol");
		Landscape landscape = lifestyle.getLandscape();
		SpriteTree spriteTree = landscape.getLand().spriteTree;
		float vectorScale = landscape.getVectorScale();
		float maximumImageSize = 0.85f;
		float scale = vectorScale * maximumImageSize;
		
		myIdentityWidth = 183 * scale;		
		// Four times in five the body is beige with a random second colour; otherwise one entry of
		// DOUBLE_COLORS is used for both.
		if(Math.random() < 0.8) {
			setColor(BIEGE);
			setColor2(RandomUtil.intArrayValue(
					BODY_ONLY_COLORS));
		} else {
			setColor(RandomUtil.intArrayValue(
					DOUBLE_COLORS));
			setColor2(getColor());
		}
		
		DisplayObject headLightMc = spriteTree.buildDobForKey("HeadLight");
		headLightMc.setX(87 * scale);
		headLightMc.setY(-33 * scale);
		setHeadLightMc(headLightMc);	
		
		hornSoundNames = CarSound.CUTE;
	}
	
	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
		
		if(hippie) {
			Landscape landscape = myStreetLife.getLandscape();
			float vectorScale = landscape.getVectorScale();
			float maximumImageSize = 0.85f;
			float scale = vectorScale * maximumImageSize;
			
			myDecorations = new ArrayList<DisplayObject>();
			for(int i = 0, n = DECORATION_PLATES.length; i < n; ++i) {
				// The fifth plate is left empty one time in five.
				if(i == 4) {
					if(Math.random() < 0.2) {
						continue;
					}
				}
				HippoDecorationPlate plate = DECORATION_PLATES[i];
				// The returned index selects both the symbol and, below, how that decoration is
				// rotated and coloured.
				int index = RandomUtil.probabilityIndex(DECORATION_PROBABILITIES);
				String symbol = DECORATION_SYMBOLS[index];

				DisplayObject decoration = this.myStreetLife.getLandscape().getLand().spriteTree.buildDobForKey(symbol);
				decoration.setX(plate.x * scale);
				decoration.setY(plate.y * scale);
				decoration.setScaleX(plate.scale);
				decoration.setScaleY(plate.scale);
				if(index == PACIFIC_INDEX) {
					// Pacific and heart symbols are tilted by up to ±π/3 radians, that is ±60°.
					decoration.setRotation(RandomUtil.range2(-(float)Math.PI / 3, (float)Math.PI / 3));
				} else if(index == HEART_INDEX) {
					decoration.setRotation(RandomUtil.range2(-(float)Math.PI / 3, (float)Math.PI / 3));
				} else {
					int[] colors = HIPPIE_FLOWER_COLORS;
					
					// Flowers are containers with three named parts. Each part gets its own
					// colour; the third is white half the time, else drawn from the same palette.
					DisplayObjectContainer dobContainer = (DisplayObjectContainer)decoration;
					dobContainer.getChildByName("color1").setColorLight(RandomUtil.intArrayValue(PRIMARY_HIPPIE_FLOWER_COLORS));
					dobContainer.getChildByName("color2").setColorLight(RandomUtil.intArrayValue(colors));
					dobContainer.getChildByName("color3").setColorLight(Math.random() < 0.5 ? RandomUtil.intArrayValue(colors) : 0xFFFFFF);
					
					// A random angle in degrees, from 0 to 360, turned into radians; for example,
					// 0.25 gives 90° or π/2.
					decoration.setRotation((float)(Math.random() * 360 * Math.PI / 180));
				}
				
				myDecorations.add(decoration);
				this.addChild(decoration);
			}
		}
	}
	
	@Override
	protected void updateLight() {
		super.updateLight();

		if(myDecorations != null) {
			for(int i = 0, n = myDecorations.size(); i < n; ++i) {
				myDecorations.get(i).setColorTransform(myLight);
			}
		}
	}
	
	@Override
	protected void doTouchSound() {
		if(hippie) {
			// The chosen number is zero-padded into the sound name after "hippi-".
			int variant = RandomUtil.rangeInt(1, 4);
			this.startHornSound("hippi-" + StringUtil.zeroPad(variant));
		} else {
			super.doTouchSound();
		}
	}
}
