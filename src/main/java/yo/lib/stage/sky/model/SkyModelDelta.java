/*
 * Change flags for the sky views; ClassicSky re-reads its placement on size or location, and
 * CloudsBox and PrecipitationBox relayout on stageDelta.
 */
package yo.lib.stage.sky.model;

import yo.lib.stage.model.YoStageModelDelta;

public class SkyModelDelta {
	public boolean all = false;
	public boolean size = false;
	public boolean location = false;
	public boolean mist = false;
	/**
	 * The stage model change that came along, or null.
	 */
	public YoStageModelDelta stageDelta;
}
