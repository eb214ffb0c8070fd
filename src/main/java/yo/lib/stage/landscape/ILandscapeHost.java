/*
 * Gives landscape parts the stage model of whatever shows the landscape.
 */
package yo.lib.stage.landscape;

import yo.lib.stage.model.YoStageModel;

/**
 * What shows a landscape.
 */
public interface ILandscapeHost {
	YoStageModel getStageModel();
}
