/*
 * A set of change flags that requestDelta callers fill in until validate sends them;
 * momentModelDelta holds the latest moment change that came with them.
 */
package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in the stage model since the last change event.
 */
public class YoStageModelDelta {
	public boolean all = false;
	public boolean weather = false;
	public boolean day = false;
	public boolean air = false;
	public boolean light = false;
	public MomentModelDelta momentModelDelta;
}
