/*
 * Shows chimney smoke while a fixed daily schedule says the fire is on, with the puffs shaped by
 * wind speed, temperature and lighting. doStart builds the fire-schedule monitor and the Smoke
 * object; doAttach adds the smoke to the content and subscribes to fire changes. Stage-model
 * changes push wind, temperature and color into the smoke. validateLife starts or stops the smoke
 * smoothly whenever its play state differs from what checkLife says.
 */
package yo.lib.landscape.village;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Texture;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.RsUtil;

import yo.lib.effects.smoke.Smoke;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class HouseSmoke extends LandscapePart {
	/**
	 * When true, checkLife reports the fire as on regardless of the schedule.
	 */
	private static boolean debugPlayAlways = false || D.SCREEN_SHOOTING;
	private static final float DEFAULT_TEMPERATURE = 10;
	private static final long START_AGE_MS = 5 * 60 * 1000;
	private LocalTimeMonitor myFireMonitor;
	private Smoke mySmoke;
	
	private EventListener tickProgramStartOver = new EventListener() {
		@Override
		public void onEvent (Event e) {
			validateLife();
		}
	};
	
	private EventListener onFireChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			validateLife();
		}
	};

	public HouseSmoke() {
		super("smoke");
	}
	
	@Override
	protected void doStart()
	{
		myFireMonitor = new LocalTimeMonitor();
		// fire switches on and off alternately at these hours
		float[] ss = {7, 10, 14, 16.083f, 19, 20};
		ArrayList<LocalTimeMonitorEvent> events = new ArrayList<LocalTimeMonitorEvent>();
		for (int i = 0; i < ss.length; i++) {
			String s = (i & 1) == 0 ? "on" : "off";
			LocalTimeMonitorEvent e = new LocalTimeMonitorEvent(ss[i], s);
			events.add(e);
		}
		myFireMonitor.setEvents(events);
		myFireMonitor.setMoment(stageModel.momentModel.moment);		

		Texture[] puffTextures = myLandscape.getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas()
			.createTextures("puff2");
		Smoke s = new Smoke();
		s.setPuffTextures(puffTextures);
		// The smoke sits 153 vector units to the right, scaled like the rest of the artwork.
		s.setX(153 * getVectorScale());
		s.setY(0);
		float k = this.getVectorScale();
		s.setScaleX(k);
		s.setScaleY(k);
		mySmoke = s;
	}
	
	@Override
	protected void doDispose()
	{
		if (myFireMonitor != null) {
			myFireMonitor.dispose();
			myFireMonitor = null;
		}
		
		if (mySmoke != null) {
			mySmoke.dispose();
			mySmoke = null;
		}
	}
	
	@Override
	protected void doAttach()
	{
		DisplayObjectContainer dob = getContentDob();
		dob.addChild(mySmoke);
		myFireMonitor.onEvent.add(onFireChange);
		update();
		mySmoke.setPlay(isPlay());
	}

	@Override
	protected void doDetach()
	{
		DisplayObjectContainer dob = getContentDob();
		dob.removeChild(mySmoke);
		myFireMonitor.onEvent.remove(onFireChange);
	}
	
	@Override
	protected void doPlay(boolean value)
	{
		mySmoke.setPlay(value);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta event)
	{
		if (event.all || event.weather) {
			update();
		}
		else if (event.light){
			updateLight();
		}
	}
	
	private void update () 
	{

		// get wind speed
		float windSpeed = stageModel.getWindSpeed2d();
		// Missing wind data is treated as calm and a missing temperature as DEFAULT_TEMPERATURE.
		if (Float.isNaN(windSpeed)) windSpeed = 0;
		
		float temperature = stageModel.getWeather().temperature.getValue();
		if (Float.isNaN(temperature)) temperature = DEFAULT_TEMPERATURE;

		if (D.SCREEN_SHOOTING) temperature = 5;
		mySmoke.setTemperature(temperature);

		updateLight();
		
		boolean changed = false;
		// Puffs are rebuilt only when the wind actually changed and the fire is on, so the visible
		// smoke takes on the new wind at once.
		if (mySmoke.getWindSpeed() != windSpeed) {
			mySmoke.setWindSpeed( windSpeed );
			changed = true;
		}
		
		boolean alive = checkLife();
		if (alive) {
			if (changed) {
				mySmoke.clearPuffs();
				mySmoke.saturate();
			}
		}
		
		validateLife();
	}
	
	private void updateLight ()
	{
		boolean isWinter = stageModel.getDay().getSeasonId() == SeasonMap.SEASON_WINTER;
		// Winter smoke uses the snow tint, other seasons the ground tint, both looked up at the
		// house's distance.
		String ctvId = isWinter ? "snow" : "ground";
		float[] ctv = mySmoke.requestColorTransform();
		stageModel.findColorTransform(ctv, HousePart.DISTANCE, ctvId);
		mySmoke.applyColorTransform();
	}
	
	private void validateLife ()
	{
		boolean alive = checkLife();
		// Nothing is done when the smoke's play state already matches the schedule, so repeated
		// calls are cheap.
		if (mySmoke.isPlay() == alive) return;
		if (alive) mySmoke.smoothPlay();
		else mySmoke.smoothStop();
	}
	
	private boolean checkLife ()
	{
		return RsUtil.equal(myFireMonitor.getState(), "on") || debugPlayAlways;
	}
}
