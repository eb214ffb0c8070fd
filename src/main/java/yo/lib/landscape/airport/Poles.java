package yo.lib.landscape.airport;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Radio poles whose red obstruction lights ("light_mc") flash while it is dark: on for the first
 * 300 ms of every 1.5 s of slowed time.
 */
public class Poles extends LandscapePart {
	public static final float DISTANCE = 250;
	private static final int RED = 0xff2020;
	private boolean myIsDark = false;

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateBlink();
		}
	};

	public Poles() {
		super("poles_mc");
	}

	@Override
	protected void doAttach() {
		updateLight();
		stageModel.ticker.onTick.add(tick);
	}

	@Override
	protected void doDetach() {
		stageModel.ticker.onTick.remove(tick);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		myIsDark = stageModel.light.isDarkForHuman();
		float[] ctv = Stage.getThreadInstance().v2;
		CtvUtil.colorTransform(ctv, RED);
		float[] adjust = Stage.getThreadInstance().v;
		stageModel.findColorTransform(adjust, DISTANCE, "light");
		CtvUtil.concatTransforms(ctv, adjust);
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			DisplayObjectContainer pole = (DisplayObjectContainer)content.getChildAt(i);
			setDistanceColorTransform(pole.getChildByName("body_mc"), DISTANCE);
			CtvUtil.fill(pole.getChildByName("light_mc"), ctv);
		}
		updateBlink();
	}

	private void updateBlink() {
		boolean on = myIsDark && (isPlay() ? System.currentTimeMillis() / D.slowFactor % 1500 < 300 : true);
		DisplayObjectContainer content = getContentDob();
		for (int i = 0; i < content.children.size(); i++) {
			DisplayObject light = ((DisplayObjectContainer)content.getChildAt(i)).getChildByName("light_mc");
			if (light.isVisible() != on) light.setVisible(on);
		}
	}
}
