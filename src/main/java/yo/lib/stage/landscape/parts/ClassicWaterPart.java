/*
 * Landscape part that owns a Water display object and keeps its wave sheet, sun or moon glitter
 * sheet, colour sheet and reflection matched to the stage's weather, light and sky. The water is
 * built on attach, where subclasses configure it through doInitWater, and it is disposed on
 * detach. update runs the wave-sheet hook, then places the glitter sheet, then recolours
 * everything; it is called on attach, for stage deltas marked all, weather or light, and for sky
 * changes marked all or size. Temperatures below MAX_ICE_WATER_TEMPERATURE are treated as ice:
 * waves are hidden, the colour sheet is blended toward white and the reflection alpha follows the
 * ice mapping instead of the wind.
 */
package yo.lib.stage.landscape.parts;

import rs.lib.color.ColorInterpolator;
import rs.lib.color.ColorUtil;
import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.Point;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Stage;
import rs.lib.util.MathUtil;
import rs.lib.util.RsUtil;

import yo.lib.effects.water.Water;
import yo.lib.effects.water.WaveSheet;
import yo.lib.effects.water.WindToWaterColorInterpolatorForSea;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.model.SkyModel;
import yo.lib.stage.sky.model.SkyModelDelta;

public class ClassicWaterPart extends LandscapePart {
	private static final int ICE_COLOR = 0xffffff;
	/**
	 * Ice starts just below this temperature and is full at MIN_ICE_WATER_TEMPERATURE; the span
	 * between them drives the ice blend.
	 */
	public static final float MAX_ICE_WATER_TEMPERATURE = -2;
	public static final float MIN_ICE_WATER_TEMPERATURE = -10;
	protected Water myWater;
	private EventListener onSkyChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			DeltaEvent de = (DeltaEvent)event;
			SkyModelDelta delta = (SkyModelDelta)de.delta;
			boolean skyChange = delta.all || delta.size;
			if (skyChange) update();
		}
	};
	protected boolean myShowMoonWaves = true;
	/**
	 * NaN means the reflection uses the averaged front/back distance instead of a fixed one.
	 */
	private float myReflectionDistance = Float.NaN;
	private float myFrontDistance = 0.0F;
	private float myBackDistance = 0.0F;
	private Point myTempPoint = new Point();
	private ColorInterpolator myWindToWaterColorInterpolator = new WindToWaterColorInterpolatorForSea();

	public ClassicWaterPart () {
		this(null, null);
	}

	public ClassicWaterPart (String name, String contentId) {
		super(name, contentId);
	}

	@Override
	protected void doDispose () {
	}

	protected void doStart () {
	}

	@Override
	protected void doAttach () {
		myWater = new Water();
		myWater.name = "water_mc";
		// The subclass hook runs before the first update, so the wave sheets it creates already
		// exist when update reads them.
		doInitWater();
		getContentDob().addChild(myWater);
		update();
		myWater.setPlay(isPlay());
		SkyModel sky = getLandscapeHost().getStageModel().getSkyModel();
		// Without a sky model only stage-model deltas trigger updates; doDetach looks the sky up
		// the same way to remove the listener.
		if (sky != null) sky.onChange.add(onSkyChange);
	}

	@Override
	protected void doDetach () {
		getContentDob().removeChild(myWater);
		myWater.dispose();
		myWater = null;
		SkyModel sky = getLandscapeHost().getStageModel().getSkyModel();
		if (sky != null) sky.onChange.remove(onSkyChange);
	}

	/**
	 * Override this.
	 */
	protected void doInitWater () {
	
	}

	@Override
	protected void doPlay (boolean play) {
		myWater.setPlay(play);
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		boolean stageToLandscape = delta.all || delta.weather || delta.light;
		if (stageToLandscape) update();
	}

	private void update () {
		doUpdateWaveSheet();
		updateMoonWaveSheet();
		updateLight();
	}

	/**
	 * Override.
	 */
	protected void doUpdateWaveSheet () {
	}

	private void updateLight () {
		float waterTemperature = stageModel.getWeather().temperature.getValue();
		float wind = stageModel.getWindSpeed2d();
		float distance = getDistanceAverage();
		updateWavesLight(distance, waterTemperature);
		updateSheetLight(waterTemperature, wind);
		updateReflectionLight(distance, waterTemperature, wind);
	}

	private void updateWavesLight (float distance, float waterTemperature) {
		if (myWater.getWaveSheet() != null) {
			String cloudsValue = stageModel.getWeather().sky.clouds.getValue();
			// Overcast skies tint the waves with the "ground" transform and any other cloud value
			// uses "snow".
			String transformType = RsUtil.equal(cloudsValue, "overcast") ? "ground" : "snow";
			stageModel.findColorTransform(myWater.getWaveSheet().ctVector, distance, transformType);
			// Waves are hidden below MAX_ICE_WATER_TEMPERATURE (-2), where the water freezes; an
			// unknown (NaN) temperature still shows them.
			boolean shouldBeVisible = Float.isNaN(waterTemperature) || waterTemperature >= MAX_ICE_WATER_TEMPERATURE;
			myWater.getWaveSheet().setVisible(shouldBeVisible);
			if (shouldBeVisible) {
				// ctVectorUpdated is called only for visible waves, so a hidden sheet keeps its
				// last colour vector.
				myWater.getWaveSheet().ctVectorUpdated();
			}
		}
	}

	private void updateSheetLight (float waterTemperature, float wind) {
		float ice = 0;
		if (!Float.isNaN(waterTemperature) && waterTemperature < MAX_ICE_WATER_TEMPERATURE) {
			// Clamped to [-10, -2] and inverted, so colder means more ice: -6 gives (−6+10)/8 =
			// 0.5, then 1−0.5 = 0.5; -10 or colder gives 1; -2.5 gives 1−7.5/8 = 0.0625.
			ice = (Math.max(MIN_ICE_WATER_TEMPERATURE, Math.min(MAX_ICE_WATER_TEMPERATURE, waterTemperature)) - MIN_ICE_WATER_TEMPERATURE)
				/ (MAX_ICE_WATER_TEMPERATURE - MIN_ICE_WATER_TEMPERATURE);
			ice = 1 - ice;
		}
		
		// The interpolator is keyed by absolute wind speed, and its result is cast to Integer as
		// an RGB colour.
		int color = (Integer)myWindToWaterColorInterpolator.get(Math.abs(wind));
		if (ice != 0) {
			color = ColorUtil.applyAlphaCover(color, ice, ICE_COLOR);
		}
		// Ambient light is applied after the ice blend, so ice darkens at night like the water
		// does.
		color = ColorUtil.multiply(color, stageModel.light.getAmbientLightColor());
		int fogColor = stageModel.air.mistColor;
		// A lightning flash whitens both the water and the fog colour by the same cover amount.
		if (stageModel.thunder.isFlash()) {
			float cover = stageModel.thunder.findFlashCoverAlpha();
			color = ColorUtil.applyAlphaCover(color, cover, 0xffffff);
			fogColor = ColorUtil.applyAlphaCover(fogColor, cover, 0xffffff);
		}
		// The front and back edges are fogged separately by their own distances; vertices 0 and 1
		// take the back colour and vertices 2 and 3 the front colour, giving a vertical gradient.
		int colorFront = ColorUtil.applyAlphaCover(color, stageModel.air.distanceAirAlpha(myFrontDistance), fogColor);
		int colorBack = ColorUtil.applyAlphaCover(color, stageModel.air.distanceAirAlpha(myBackDistance), fogColor);
		Quad sheet = myWater.getColorSheet();
		sheet.setVertexColor(0, colorBack);
		sheet.setVertexColor(1, colorBack);
		sheet.setVertexColor(2, colorFront);
		sheet.setVertexColor(3, colorFront);
	}

	private void updateReflectionLight (float distance, float waterTemperature, float wind) {
		float reflectionDistance = myReflectionDistance;
		// A reflection distance set through setReflectionDistance overrides the averaged distance.
		if (!Float.isNaN(reflectionDistance)) distance = reflectionDistance;
		float alpha = 0.0F;
		if (!Float.isNaN(waterTemperature) && waterTemperature < MAX_ICE_WATER_TEMPERATURE) {
			alpha = MathUtil.linearReflection(waterTemperature, MIN_ICE_WATER_TEMPERATURE, MAX_ICE_WATER_TEMPERATURE, 0.2F,
				0.2F);
		} else {
			float absWind = Math.abs(wind);
			// Outside the ice range the alpha comes from absolute wind, mapped over 4..10 onto
			// 1..0.
			alpha = MathUtil.linearReflection(absWind, 4, 10, 1f, 0f);
		}
		Stage stage = Stage.getThreadInstance();
		// stage.v is a per-thread scratch vector, filled and used right away; it must not be kept
		// across calls.
		float[] vector = stage.v;
		stageModel.findColorTransform(vector, distance);
		CtvUtil.alphaMultiply(vector, alpha);
		CtvUtil.fill(myWater.getReflection(), vector);
	}

	private void updateMoonWaveSheet () {
		WaveSheet moonSheet = myWater.getMoonWaveSheet();
		if (moonSheet == null) return;
		boolean visible = true;

		SkyModel sky = getLandscapeHost().getStageModel().getSkyModel();
		if (sky == null) return;
		// The glitter follows the sun while it is above the horizon and the moon otherwise.
		if (stageModel.getAstro().sunMoonState.sunPosition.elevation > 0) {
			sky.getSunPoint(myTempPoint);
		} else {
			sky.getMoonPoint(myTempPoint);
		}
		// The point goes from sky to landscape to global coordinates for the shine-through test,
		// then from global to water-local coordinates to get the sheet's x.
		sky.skyPointToLandscape(myTempPoint);
		DisplayUtil.localToGlobal(myLandscape, myTempPoint, myTempPoint);
		float sunDiameter = sky.getSunDiameter();
		float sunDiameterOnLandscape = sky.skyDistanceToLandscape(sunDiameter);
		float radiusGlobal = sunDiameterOnLandscape / 2;
		radiusGlobal = DisplayUtil.distanceLocalToGlobal(myLandscape, radiusGlobal);
		float shower = myLandscape.getSunShineThroughLevel(myTempPoint.x, myTempPoint.y, radiusGlobal);
		// A level of 0 means the landscape fully covers the sun or moon disc, so there is nothing
		// to glitter.
		if (shower == 0) {
			moonSheet.setVisible(false);
			return;
		}
		DisplayUtil.globalToLocal(myWater, myTempPoint, myTempPoint);
		float x = myTempPoint.x;
		float waterTemperature = stageModel.getWeather().temperature.getValue();
		// At or below -2 the water counts as frozen; a NaN temperature fails this test and leaves
		// the sheet visible.
		if (waterTemperature <= MAX_ICE_WATER_TEMPERATURE) {
			visible = false;
		}
		String cloudValue = stageModel.getWeather().sky.clouds.getValue();
		if (RsUtil.equal(cloudValue, "mostlyCloudy") || RsUtil.equal(cloudValue, "overcast")) {
			visible = false;
		}
		moonSheet.setVisible(visible);
		if (visible) {
			moonSheet.setX(x);
			doUpdateMoonWaveSheet(moonSheet);
			// The glitter is filled with plain white light and no cover, whatever the scene
			// lighting is.
			CtvUtil.fillVectorWithLightAndCover(moonSheet.ctVector, 0xffffff, 0);
			moonSheet.ctVectorUpdated();
		}
	}

	/**
	 * Override.
	 */
	protected void doUpdateMoonWaveSheet (WaveSheet moonWaveSheet) {
	}

	public void setShowMoonWaves (boolean visible) {
		if (myShowMoonWaves == visible) return;
		myShowMoonWaves = visible;
	}

	/**
	 * Override.
	 */
	protected float getDistanceAverage () {
		// Midpoint of the range: front 10 and back 30 give 10 + 20/2 = 20.
		return myFrontDistance + (myBackDistance - myFrontDistance) / 2;
	}

	protected boolean isNoWaveTemperature () {
		float waterTemperature = stageModel.getWeather().temperature.getValue();
		// Uses the same strict threshold as the wave sheet; NaN counts as not frozen.
		return !Float.isNaN(waterTemperature) && waterTemperature < MAX_ICE_WATER_TEMPERATURE;
	}

	@Override
	protected boolean doSpecialEvent (String type) {
		boolean handled = true;
		// Other event types return false so the caller can handle them elsewhere.
		if (RsUtil.equal(type, "waterSwitchVisible")) {
			myWater.setVisible(!myWater.isVisible());
		} else {
			handled = false;
		}
		return handled;
	}

	public void setWindToWaterColorInterpolator (ColorInterpolator windToWaterColorInterpolator) {
		myWindToWaterColorInterpolator = windToWaterColorInterpolator;
	}

	/**
	 * Copies geometry and timing from the given sheet but uses the shared core wave texture; the
	 * copy is returned without being added to any display list.
	 */
	public WaveSheet createMoonWaveSheetFromSource (WaveSheet waveSheet) {
		BaseTexture texture = myLandscape.getYoStage().getCoreTextures().waveTextureTask.getTexture();
		WaveSheet duplicate = new WaveSheet(texture);
		duplicate.name = "moonWaves_mc";
		duplicate.setWaveIdentityScale(waveSheet.getWaveIdentityScale());
		duplicate.periodMs = waveSheet.periodMs;
		duplicate.waveShiftXDiameter = waveSheet.waveShiftXDiameter;

		duplicate.setEyeY(waveSheet.getEyeY());
		duplicate.setFocalLength(waveSheet.getFocalLength());
		duplicate.setFrontZ(waveSheet.getFrontZ());
		duplicate.setBackZ(waveSheet.getBackZ());
		duplicate.setDensity(waveSheet.getDensity());
		return duplicate;
	}

	public void setReflectionDistance (float reflectionDistance) {
		myReflectionDistance = reflectionDistance;
	}

	public Water getWater () {
		return myWater;
	}

	/**
	 * front and back feed the colour-sheet fog and getDistanceAverage.
	 */
	public void setDistanceRange (float front, float back) {
		myFrontDistance = front;
		myBackDistance = back;
	}
}
