/*
 * Tints the pole bodies by distance and gives every obstruction light one red tint combined with
 * the distance light transform. The lights then flash on the shared tick.
 */
package yo.lib.landscape.airport;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

/**
 * Radio poles whose red obstruction lights ("light_mc") flash while it is dark: on for the first
 * 300 ms of every 1.5 s of slowed time.
 */
public class Poles extends FlashingLights {
	public static final float DISTANCE = 250;
	private static final int RED = 0xff2020;

	public Poles() {
		super("poles_mc");
	}

	@Override
	protected void updateColors() {
		// v2 and v are the stage's per-thread scratch vectors; their contents only hold during
		// this call.
		float[] ctv = Stage.getThreadInstance().v2;
		CtvUtil.colorTransform(ctv, RED);
		float[] adjust = Stage.getThreadInstance().v;
		stageModel.findColorTransform(adjust, DISTANCE, "light");
		// The red tint comes first, and the distance light adjustment is concatenated onto it.
		CtvUtil.concatTransforms(ctv, adjust);
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			DisplayObjectContainer pole = (DisplayObjectContainer)content.getChildAt(i);
			setDistanceColorTransform(pole.getChildByName("body_mc"), DISTANCE);
			CtvUtil.fill(pole.getChildByName("light_mc"), ctv);
		}
	}

	@Override
	protected void updateFlash() {
		// Example: slowed time 1650 gives 150, so the light is on; 1800 gives 300, so it is off. A
		// paused scene shows the lights steadily on.
		boolean on = myIsDark && (isPlay() ? System.currentTimeMillis() / D.slowFactor % 1500 < 300 : true);
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			DisplayObject light = ((DisplayObjectContainer)content.getChildAt(i)).getChildByName("light_mc");
			if (light.isVisible() != on) light.setVisible(on);
		}
	}
}
