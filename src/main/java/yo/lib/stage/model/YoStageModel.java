/*
 * Wraps a MomentModel and owns the light, air, thunder and sky sub-models plus a new-year monitor,
 * each built with this model. Moment model changes are copied into a single pending
 * YoStageModelDelta, and weather changes also refresh the air, thunder and overcast light.
 * requestDelta creates or reuses the pending delta and invalidates the deferred validate action.
 * When that action runs, validate sends the delta on onChange and clears it. setPlay passes the
 * play state to the ticker and to thunder, then signals onPlayChange.
 */
package yo.lib.stage.model;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.color.CtvUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.sound.RsSoundManager;
import rs.lib.thread.DeferredAction;
import rs.lib.time.Moment;
import rs.lib.time.Ticker;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.monitors.NewYearMonitor;
import yo.lib.stage.sky.model.SkyModel;

/**
 * The moment's weather, sun and moon as the stage shows them: light, air, thunder, sky. Changes
 * are gathered into one YoStageModelDelta and sent on a deferred validate.
 */
public class YoStageModel {
	public String name;
	public String clipDir = "clip";
	public int appRole;
	public MomentModel momentModel;
	public Moment moment;
	public RsSoundManager soundManager;
	public Ticker ticker = new Ticker();
	public Signal onChange = new Signal();
	public Signal onPlayChange = new Signal();
	public LightModel light;
	public AirModel air;
	public ThunderModel thunder;
	public NewYearMonitor newYearMonitor;
	public boolean fun = true;
	private SkyModel mySkyModel;
	private ILandscapeModel myLandscapeModel;
	private YoStageModelDelta myDelta;
	private DeferredAction myValidateAction;
	private boolean myIsPlay = false;
	private AlphaColor myTempAlphaColor = new AlphaColor();

	private EventListener onMomentModelChange = new EventListener() {
		public void onEvent(Event event) {
			// This cast assumes the moment model always sends a DeltaEvent whose delta is a
			// MomentModelDelta.
			MomentModelDelta md = (MomentModelDelta) ((DeltaEvent) event).delta;
			YoStageModelDelta delta = requestDelta();
			delta.momentModelDelta = md;
			if (md.all) delta.all = true;
			if (md.weather) delta.weather = true;
			if (md.day) delta.day = true;
			// Air, thunder and the overcast light are refreshed only on an all or weather change;
			// the light model is refreshed on every change once a sun position exists.
			reflectMoment(md.all || md.weather);
		}
	};

	private Runnable validate = new Runnable() {
		public void run() {
			if (myDelta == null) return;
			DeltaEvent e = new DeltaEvent("change", myDelta);
			// The pending delta is cleared before dispatch, so a listener that calls requestDelta
			// starts a new delta and a new validate instead of editing the one being sent.
			myDelta = null;
			onChange.dispatch(e);
		}
	};

	public YoStageModel(MomentModel momentModel, RsSoundManager soundManager) {
		this.momentModel = momentModel;
		this.soundManager = soundManager;
		moment = momentModel.moment;
		myValidateAction = new DeferredAction(validate, "YoStageModel.validate()");
		// The sub-models must exist before reflectMoment(true) runs below, because it calls air,
		// thunder and light.
		light = new LightModel(this);
		air = new AirModel(this);
		thunder = new ThunderModel(this);
		mySkyModel = new SkyModel(this);
		newYearMonitor = new NewYearMonitor(this);
		momentModel.onChange.add(onMomentModelChange);
		reflectMoment(true);
		// The first change event marks everything, so listeners build their whole state from it.
		requestDelta().all = true;
	}

	public void dispose() {
		// The moment listener is removed first, so teardown produces no new deltas.
		momentModel.onChange.remove(onMomentModelChange);
		myValidateAction.dispose();
		newYearMonitor.dispose();
		mySkyModel.dispose();
		thunder.dispose();
		light.dispose();
		ticker.dispose();
	}

	private void reflectMoment(boolean weather) {
		if (weather) {
			if (air.update()) requestDelta().air = true;
			thunder.update();
			light.invalidateOvercastSheetLight();
		}
		if (momentModel.astro.sunMoonState.sunPosition != null) light.onMomentModelChange();
	}

	public YoStageModelDelta requestDelta() {
		if (myDelta == null) myDelta = new YoStageModelDelta();
		// Every request re-invalidates the action, so changes made before validate runs are merged
		// into one delta and one event.
		myValidateAction.invalidate();
		return myDelta;
	}

	public void apply() {
		myValidateAction.apply();
	}

	public void setPlay(boolean value) {
		// Repeating the same value does nothing, so the ticker, thunder and onPlayChange see only
		// real changes.
		if (myIsPlay == value) return;
		myIsPlay = value;
		ticker.setPlay(value);
		thunder.setPlay(value);
		onPlayChange.dispatch(null);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public Weather getWeather() {
		return momentModel.weather;
	}

	public MomentDay getDay() {
		return momentModel.day;
	}

	public MomentAstro getAstro() {
		return momentModel.astro;
	}

	public Location getLocation() {
		return momentModel.location;
	}

	public SkyModel getSkyModel() {
		return mySkyModel;
	}

	public ILandscapeModel getLandscapeModel() {
		return myLandscapeModel;
	}

	public void setLandscapeModel(ILandscapeModel value) {
		// Setting the same landscape again creates no delta.
		if (myLandscapeModel == value) return;
		myLandscapeModel = value;
		requestDelta().all = true;
	}

	public boolean getFun() {
		return fun;
	}

	/**
	 * Wind speed (m/s) along the screen, positive to the right; 0 when unknown.
	 */
	public float getWindSpeed2d() {
		float speed = momentModel.weather.wind.speed.getValue();
		if (Float.isNaN(speed)) return 0;
		float dir = momentModel.weather.wind.direction.getValue();
		// With a variable or unknown direction the full speed is returned as motion to the right.
		if (Float.isNaN(dir) || momentModel.weather.wind.direction.variable) return speed;
		// Worked example: speed 5 at direction 90 gives -5, at 270 gives +5, and at 0 or 180 gives
		// about 0.
		return (float) (-speed * Math.sin(Math.toRadians(dir)));
	}

	public void findColorTransform(float[] v, float distance) {
		findColorTransform(v, distance, LightModel.MATERIAL_GROUND);
	}

	/**
	 * Fills v with the ambient light for the material and the air cover at the distance (m).
	 */
	/**
	 * As for the material, with the light tinted by the object's colour.
	 */
	public void findColorTransform(float[] v, float distance, String material, int color) {
		findColorTransform(v, distance, material);
		// The first three entries are scaled by the red, green and blue bytes of color in that
		// order; a colour of 0x808080 multiplies each by 128/255 ≈ 0.5.
		for (int i = 0; i < 3; i++) v[i] *= ((color >> (16 - 8 * i)) & 0xff) / 255f;
	}

	public void findColorTransform(float[] v, float distance, String material) {
		// The light starts as the ambient colour. The light material replaces it with white, snow
		// materials brighten it by their reflection ratio, and a thunder flash then blends white
		// over it by the flash cover alpha.
		int color = light.getAmbientLightColor();
		if (LightModel.MATERIAL_LIGHT.equals(material)) color = 0xffffff;
		else if (LightModel.MATERIAL_SNOW.equals(material) || LightModel.MATERIAL_AIR_SNOW.equals(material)) {
			float ratio = LightModel.MATERIAL_SNOW.equals(material) ? LightModel.DEFAULT_SNOW_REFLECTION_RATIO : LightModel.DEFAULT_AIR_SNOW_REFLECTION_RATIO;
			color = ColorUtil.applyColorBrightness(color, ratio);
		}
		if (thunder.isFlash()) color = ColorUtil.applyAlphaCover(color, thunder.findFlashCoverAlpha(), 0xffffff);
		// Fills the shared myTempAlphaColor field rather than allocating a new one on every call.
		air.distanceMistAlphaColor(distance, myTempAlphaColor);
		// The mist colour is multiplied by the plain ambient light, not by the material or flash
		// colour worked out above, and its alpha comes from the distance.
		int cover = ColorUtil.buildColor24(ColorUtil.multiply(myTempAlphaColor.color, light.getAmbientLightColor()), myTempAlphaColor.alpha);
		CtvUtil.fillVectorWithLightAndCover(v, color, cover);
	}
}
