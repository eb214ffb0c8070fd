/*
 * Drives one branch clip. The constructor records the rest rotation, picks a random phase and
 * colours the branch. tick(), called by its owner, rotates the branch around that rest angle from
 * the current 2d wind, and handleStageModelChange recolours on day or light changes. dispose()
 * puts the rest rotation back.
 */
package yo.lib.landscape.oriental.pine;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * One pine branch: it rocks around its pivot with an amplitude growing with the 2d wind speed, its
 * "snow" children show in winter, and it is coloured for the pine's distance. The vector scale
 * is not needed, as the sway is an angle.
 */
public class PineSprayGroup {
	private YoStageModel myStageModel;
	private DisplayObjectContainer myBranch;
	private float myRestRotation;
	/**
	 * A random start keeps the branches of one pine from swaying in step.
	 */
	private float myPhase;
	/**
	 * Colour vector reused by every update, so updates allocate nothing.
	 */
	private float[] myCtv = CtvUtil.createVector();

	public PineSprayGroup(YoStageModel stageModel, DisplayObjectContainer branch, float vectorScale) {
		myStageModel = stageModel;
		myBranch = branch;
		myRestRotation = branch.getRotation();
		myPhase = (float)(Math.random() * Math.PI * 2);
		update();
	}

	public void dispose() {
		myBranch.setRotation(myRestRotation);
		myBranch = null;
	}

	/**
	 * One step of the 33 ms pine timer; the phase speed also grows with the wind.
	 */
	public void tick() {
		float wind = Math.abs(myStageModel.getWindSpeed2d());
		// With no valid wind, the branch keeps its last rotation.
		if (Float.isNaN(wind)) return;
		// Wind 5 at slowFactor 1 moves the phase 0.1 rad per tick; it wraps after a full turn.
		myPhase += (0.05f + wind * 0.01f) / D.slowFactor;
		if (myPhase > Math.PI * 2) myPhase -= Math.PI * 2;
		// Up to 3 degrees of sway at 10 m/s, leaning a little with the wind.
		float amp = Math.min(wind, 10) * 0.3f;
		// Signed, so the lean follows the wind's side: wind -10 with sin 1 gives -1 + 3 = 2
		// degrees.
		float lean = myStageModel.getWindSpeed2d() * 0.1f;
		myBranch.setRotation(myRestRotation + (float)((lean + amp * Math.sin(myPhase)) * Math.PI / 180));
	}

	public void handleStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day || delta.light) update();
	}

	private void update() {
		boolean winter = RsUtil.equal(myStageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
		myStageModel.findColorTransform(myCtv, Pine.DISTANCE);
		for (int i = 0; i < myBranch.children.size(); i++) {
			DisplayObject c = myBranch.getChildAt(i);
			// Only children whose names start with "snow" are shown or hidden; every child gets
			// the colour.
			if (c.name != null && c.name.indexOf("snow") == 0) c.setVisible(winter);
			CtvUtil.fill(c, myCtv);
		}
	}
}
