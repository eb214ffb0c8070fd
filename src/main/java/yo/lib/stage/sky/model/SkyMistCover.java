/*
 * Supplies a two-point mist gradient for the sky, running from the air model's mist color at
 * TOP_DISTANCE (ratio 0) to its color at HORIZON_DISTANCE (ratio 0xff). The gradient is computed
 * lazily and cached until invalidate runs, which happens when the stage reports an air or full
 * change; invalidate also flags mist in the owning sky model's delta. When the landscape does not
 * want sky mist, or wants its own ground mist, no gradient is returned and color lookups yield
 * null.
 */
package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.color.AlphaColor;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graph.GradientControlPoint;
import rs.lib.graph.GradientUtil;

import yo.lib.stage.model.AirModel;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModelDelta;

public final class SkyMistCover {
	private SkyModel mySkyModel;
	private boolean myGradientValid = false;
	/**
	 * A single reused list whose two points are overwritten in place on each recompute, so callers
	 * holding it see the new values.
	 */
	private ArrayList<GradientControlPoint> myGradient;
	private AlphaColor myTempAlphaColor = new AlphaColor();

	private EventListener onStageChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			DeltaEvent de = (DeltaEvent) event;
			YoStageModelDelta delta  =(YoStageModelDelta) de.delta;
			if (delta.all || delta.air) {
				invalidate();
			}
		}
	};

	public SkyMistCover(SkyModel skyModel) {
		mySkyModel = skyModel;
		mySkyModel.stageModel.onChange.add(onStageChange);
		
		ArrayList<GradientControlPoint> gradient = new ArrayList<GradientControlPoint>();
		gradient.add(new GradientControlPoint(0xffffff, 0f, 0f));
		gradient.add(new GradientControlPoint(0xffffff, 0xff, 0f));
		
		myGradient = gradient;
	}
	
	public void dispose() {
		mySkyModel.stageModel.onChange.remove(onStageChange);
	}

	public ArrayList<GradientControlPoint> getAlphaGradient() {
		ArrayList<GradientControlPoint> rpt;
		// Null means no mist should be drawn; callers such as SkyModel.getGradient then skip the
		// mist blend.
		if (!toShowMist()) {
			rpt = null;
		} else {
			if (myGradientValid) {
			} else {
				myGradientValid = true;
				ArrayList<GradientControlPoint> gradient = myGradient;
				AirModel air = mySkyModel.stageModel.air;
				// The air model fills myTempAlphaColor, and its values are copied out before it is
				// reused for the horizon point.
				air.distanceMistAlphaColor(SkyModel.TOP_DISTANCE, myTempAlphaColor);
				GradientControlPoint pointTop = gradient.get(0);
				pointTop.color = myTempAlphaColor.color;
				pointTop.ratio = 0f;
				pointTop.alpha = myTempAlphaColor.alpha;
				
				air.distanceMistAlphaColor(SkyModel.HORIZON_DISTANCE, myTempAlphaColor);
				GradientControlPoint pointHorizon = gradient.get(1);
				pointHorizon.color = myTempAlphaColor.color;
				pointHorizon.ratio = 0xff;
				pointHorizon.alpha = myTempAlphaColor.alpha;
			}
			rpt = myGradient;
		}
		return rpt;
	}

	private AlphaColor getAlphaColorForRatio (float ratio, AlphaColor out) {
		ArrayList<GradientControlPoint> gradient = getAlphaGradient();
		AlphaColor rpt;
		if (gradient == null) {
			rpt = null;
		} else {
			rpt = GradientUtil.getLinearAlphaColor(gradient, ratio, out);
			if (rpt == null) {
				D.severe("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio="+ratio+", gradient array...\n"+gradient);
				// Falls back to fully transparent white so callers still get a color.
				rpt = new AlphaColor(0xffffff, 0);
			}
		}
		return rpt;
	}

	public AlphaColor getAlphaColorForY(float y) {
		return getAlphaColorForY(y, null);
	}
	
	public AlphaColor getAlphaColorForY(float y, AlphaColor out) {
		float height = mySkyModel.getHeight();
		if (y < 0) {
			y = 0;
		} else if (y > height) {
			y = height;
		}
		// The clamped y maps to 0..0xff; for example, height 400 and y 100 give 63.75, and y 500
		// is clamped to 400 and gives 255.
		float ratio = (y / height) * 0xff;
		return getAlphaColorForRatio(ratio, out);
	}

	/**
	 * With no landscape model, mist is always shown; otherwise it is shown only when the landscape
	 * wants sky mist and does not want ground mist.
	 */
	private boolean toShowMist() {
		ILandscapeModel landscapeModel = mySkyModel.stageModel.getLandscapeModel();
		boolean rpt;
		if (landscapeModel == null) {
			rpt = true;
		} else {
			boolean groundWantMist = landscapeModel.wantMist();
			rpt = landscapeModel.wantSkyMist() && ! groundWantMist;
		}
		return rpt;
	}
	
	/**
	 * Also marks the sky model's delta, so its listeners learn that the mist changed.
	 */
	public void invalidate() {
		myGradientValid = false;
		mySkyModel.invalidateMist();
	}
}
