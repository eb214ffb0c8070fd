/*
 * Holds helpers shared by the village parts; the one here picks a colour transform key from the
 * season of the stage model's day.
 */
package yo.lib.landscape.village;

import rs.lib.util.RsUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.model.YoStageModel;

public class VillageUtil {
	/**
	 * The colour transform key for snow-covered things: "snow" in winter, else "ground".
	 */
	public static String getSnowWhenWinter(YoStageModel stageModel) {
		return RsUtil.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER) ? "snow" : "ground";
	}
}
