/*
 * Relights its content on attach and on model changes of all, light, day, air or weather, using
 * the light distance, which subclasses may move away from the placement distance.
 */
package yo.lib.stage.landscape.parts;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A still object of the season's art, lit by the light and air at its distance; with
 * snowInWinter it is lit as snow in winter.
 */
public class StaticObjectPart extends LandscapePart {
	public boolean snowInWinter = false;

	public StaticObjectPart(String name, float distance) {
		super(name);
		// The distance both nests a made container by depth and, by default, sets the lighting.
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.day || delta.air || delta.weather) updateLight();
	}

	protected float getLightDistance() {
		return myDistance;
	}

	private void updateLight() {
		// The season is checked on each relight, so a day change into winter switches the material
		// to snow.
		boolean snow = snowInWinter && SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
		setDistanceColorTransform(getContentDob(), getLightDistance(), snow ? LightModel.MATERIAL_SNOW : LightModel.MATERIAL_GROUND);
	}
}
