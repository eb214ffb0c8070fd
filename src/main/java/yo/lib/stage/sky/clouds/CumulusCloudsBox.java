/*
 * Renders the cumulus cloud layer of a sky by driving a ClassicCloudField from the stage's weather
 * and light. init() must be called before use: it builds the field from the sky atlas and hooks it
 * to the stage ticker, which advances the field on every tick. Weather changes flow through
 * reflectSkyModel into the field's current and next density and height, plus a transition phase
 * between them. Position, size, wind speed, light colour and play state are pushed in doValidate
 * after invalidate(). An AmelieController shares the field to spawn extra clouds and follows this
 * box's play state.
 */
package yo.lib.stage.sky.clouds;

import java.util.HashMap;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.color.CtvUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RsUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;
import yo.lib.stage.sky.clouds.classicCloudField.ClassicCloudField;
import yo.lib.stage.sky.model.SkyModelDelta;

public class CumulusCloudsBox extends SkyPartBox {
	private ClassicCloudField myField;
	public String textureNamePrefix;
	public int textureCount;
	
	/**
	 * Multiplies the wind-based speed in doValidate; 1 leaves the speed unchanged.
	 */
	public float debugAcceleration = 1;
	
	private HashMap<String, CumulusCloudTemplate> myTemplateMap;
	/**
	 * Passed to each mist colour lookup in updateLight as the object to fill.
	 */
	private AlphaColor myTempAlphaColor = new AlphaColor();
	private AmelieController myAmelieController;
	
	public CumulusCloudsBox(Sky sky) {
		super(sky);
		
		myAmelieController = new AmelieController(this);
	}
	
	public void init() {
		textureNamePrefix = "cloud";
		textureCount = 5;
		myField = new ClassicCloudField(mySky.getYoStage().getCoreTextures().skyAtlasTask.getAtlas(), textureNamePrefix, textureCount);
		myField.coupleScaleAndZ(1, 5000);
		
		// Clouds are placed at depths between 2000 and 3500.
		Range zRange = new Range(2000, 3500);
		myField.setZRange(zRange);
		
		addChild(myField);
		
		mySky.getModel().stageModel.ticker.onTick.add(tick);
	}
	
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			float delta = mySky.getModel().stageModel.ticker.lastDeltaMs;
			myField.tick(delta);
		}
	};
	
	@Override
	protected void doDispose() {
		myAmelieController.dispose();
		myAmelieController = null;
		// Removing the tick listener stops the stage ticker from advancing a disposed field.
		mySky.getModel().stageModel.ticker.onTick.remove(tick);
	}
	
	@Override
	protected void setContentVisible(boolean b) {
		if (myIsContentVisible == b) return;
		super.setContentVisible(b);
		// Model changes are not received while hidden, so the field is brought up to date when the
		// box becomes visible.
		if (b) {
			reflectSkyModel();
		}
	}
	
	@Override
	protected void doSkyChange(DeltaEvent e) {
		SkyModelDelta delta = (SkyModelDelta)e.delta;
		// Every stage change refreshes the cloud amounts. A relayout is requested only for full or
		// weather changes, or for light changes while the field is shown.
		if (delta.stageDelta != null) {
			reflectSkyModel();
			
			if (delta.stageDelta.all || delta.stageDelta.weather) {
				invalidate();
			}
			else if (delta.stageDelta.light && myField.isVisible()) {
				invalidate();
			}
		}
	}
	
	private void reflectSkyModel() {
		YoStageModel model = getStageModel();
		WeatherSky wSky = model.momentModel.weather.sky;
		
		String type = wSky.clouds.getValue();
		String nextType = wSky.cloudsNext.getValue();
		
		float height = 0;
		float density = 0;
		
		// Clear, overcast or missing types leave density and height at 0, so no cumulus clouds
		// show for them.
		if (type != null && !RsUtil.equal(type, "clear") && !RsUtil.equal(type, "overcast")) {
			CumulusCloudTemplate ct = getTemplate(type);
			density = ct.density;
			height = ct.heightRatio;
		}
		
		myField.setHeightRatio(height);
		myField.setDensity(density);
		
		// Both values are reset before mapping the next type, so a clear or overcast next type
		// targets 0 rather than carrying over the current values.
		height = 0;
		density = 0;
		
		if (nextType != null && !RsUtil.equal(nextType, "clear") && !RsUtil.equal(nextType, "overcast")) {
			CumulusCloudTemplate ct = getTemplate(nextType);
			density = ct.density;
			height = ct.heightRatio;
		}
		
		myField.setNextHeightRatio(height);
		myField.setNextDensity(density);
		
		// The phase stays 0 when the current and next types match. Going from fair to
		// partlyCloudy, for example, uses the sky's clouds transition phase instead.
		float phase = 0;
		if (!RsUtil.equal(type, nextType))
			phase = wSky.getCloudsTransitionPhase();
		myField.setTransitionPhase(phase);
		myField.apply();
	}
	
	@Override
	protected void doContentPlay(boolean b) {
		updatePlay();
	}
	
	@Override
	protected void doValidate() {
		YoStageModel model = getStageModel();
		Weather w = model.momentModel.weather;
		myField.setX(getX());
		myField.setY(0);
		myField.setSize(myWidth, myHeight);
		// Example: wind speed 3, debugAcceleration 1 and D.slowFactor 1 give a field speed of 6.
		float speed = 2 * getStageModel().getWindSpeed2d() * debugAcceleration / D.slowFactor;
		myField.setSpeed(speed);
		updateLight();
		updatePlay();
	}
	
	
	private void updateLight() {
		int light = getStageModel().light.getCloudsLightColor();
		float y = myHeight / 2;
		AlphaColor shadowColor = getSkyModel().getMistCover().getAlphaColorForY(y, myTempAlphaColor);
		// With no mist colour, or a fully transparent one, the shadow is 0; otherwise the mist
		// colour and alpha are combined into one 24-bit value.
		int shadow = shadowColor != null && shadowColor.alpha != 0 ? ColorUtil.buildColor24(shadowColor.color, shadowColor.alpha) : 0;
		CtvUtil.fillVectorWithLightAndCover(myField.getColorTransformVector(), light, shadow);
		myField.invalidateColorTransform();
	}
	
	private void updatePlay() {
		boolean play = myIsContentPlay;
		myField.setPlay(play);
		// The controller is null after doDispose, so a play update made after that skips it.
		if (myAmelieController != null)
			myAmelieController.setPlay(play);
	}
	
	public ClassicCloudField getField() {
		return myField;
	}
	
	public AmelieController getAmelieController() {
		return myAmelieController;
	}
	
	private CumulusCloudTemplate getTemplate(String type) {
		// The template table is built on first use; types not in it return null.
		if (myTemplateMap == null) {
			myTemplateMap = new HashMap<String, CumulusCloudTemplate>();
			myTemplateMap.put("fair", new CumulusCloudTemplate(0.4f, 0.2f));
			myTemplateMap.put("partlyCloudy", new CumulusCloudTemplate(0.9f, 0.3f));
			myTemplateMap.put("mostlyCloudy", new CumulusCloudTemplate(0.95f, 0.7f));
		}
		
		return myTemplateMap.get(type);
	}
}
