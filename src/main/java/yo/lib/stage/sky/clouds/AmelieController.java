/*
 * Spawns extra cloud effects in a CumulusCloudsBox's cloud field, either at random intervals or on
 * demand. Random spawns run only while enabled and playing are both true, and each tick spawns
 * once and then reschedules itself. Every spawn request needs a texture atlas first. The first
 * request starts loading it and runs when the load finishes; later requests run at once. Requests
 * made while loading, or after a failed load, are dropped.
 */
package yo.lib.stage.sky.clouds;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.sky.clouds.classicCloudField.ClassicCloudField;

public class AmelieController {
	
	static public String ATLAS_URL = "stage/sky/amelie_clouds";

	private CumulusCloudsBox myHost;
	private Timer mySpawnTimer;
	private Runnable myPreloadCallback;
	private TextureAtlasLoadTask myPreloadTask;
	
	private boolean myIsEnabled = false;
	private boolean myIsPlay = false;
	
	
	public AmelieController(CumulusCloudsBox host) {
		myHost = host;
		
		mySpawnTimer = new Timer(1000);
		mySpawnTimer.onTick.add(tickSpawn);
	}
	
	public void dispose() {
		mySpawnTimer.onTick.remove(tickSpawn);
	}
	
	public void setEnabled(boolean b) {
		if (myIsEnabled == b) return;
		myIsEnabled = b;
		updateSpawnTimer();
	}
	
	public void setPlay(boolean b) {
		if (myIsPlay == b) return;
		myIsPlay = b;
		updateSpawnTimer();
	}
	
	private void updateSpawnTimer() {
		// The timer's current state is checked first, so a running timer keeps its pending delay
		// instead of drawing a new one.
		boolean isRunning = myIsEnabled && myIsPlay;
		if (mySpawnTimer.isRunning() == isRunning) return;
		if (isRunning) scheduleNextSpawn();
		else mySpawnTimer.stop();
	}
	
	private Runnable spawnInRandomCloud2 = new Runnable() {
		
		@Override
		public void run() {
			myHost.getField().getAmelieClouds().spawnInRandomCloud();
		}
	};
	
	private void callSpawnFunction(Runnable r) {
		// Only the first call stores its callback; calls made while the atlas is still loading do
		// nothing.
		if (myPreloadTask == null) {
			preload(r);
		}
		else if (!myPreloadTask.isRunning() && myPreloadTask.getError() == null) {
			r.run();
		}
	}
	
	public void spawnInRandomCloud() {
		callSpawnFunction(spawnInRandomCloud2);
	}
	
	private EventListener tickSpawn = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			spawnInRandomCloud();
			scheduleNextSpawn();
		}
	};
	
	private Runnable spawnInAll2 = new Runnable() {
		
		@Override
		public void run() {
			// Only the partlyCloudy, fair, mostlyCloudy and overcast cloud types trigger a
			// surprise spawn, and only while the field is playing.
			String type = myHost.getStageModel().momentModel.weather.sky.clouds.getValue();
			boolean fire = RsUtil.equal(type, "partlyCloudy") || RsUtil.equal(type, "fair") || RsUtil.equal(type, "mostlyCloudy") || RsUtil.equal(type, "overcast");
			fire = fire && getField().isPlay();
			if (fire) {
				myHost.getField().getAmelieClouds().spawnSurprise();
			}
		}
	};
	
	public void spawnInAll() {
		callSpawnFunction(spawnInAll2);
	}
	
	private void preload(Runnable callback) {
		if (myPreloadTask == null) {
			myPreloadCallback = callback;
			String url = myHost.getStageModel().clipDir + "/" + ATLAS_URL;
			myPreloadTask = new TextureAtlasLoadTask(myHost.stage.renderer, url);
			myPreloadTask.filtering = 2;
			myPreloadTask.onFinishCallback = onPreloadFinish;
			myPreloadTask.start();
		}
	}
	
	private Task.OnFinishListener onPreloadFinish = new Task.OnFinishListener() {
		
		@Override
		public void onFinish(TaskEvent event) {
			// The atlas is given to the field before the callback runs, so the spawn it triggers
			// can use it.
			myHost.getField().getAmelieClouds().atlas = myPreloadTask.getAtlas();
			if (myPreloadCallback != null) myPreloadCallback.run();
		}
	};
	
	private void scheduleNextSpawn() {
		// The delay is drawn from 0 to 2400 seconds and scaled to milliseconds: a draw of 90.5
		// gives 90500 ms.
		long delay = (long)(1000*RandomUtil.range(new Range(0, 40 * 60)));
		mySpawnTimer.setDelay(delay);
		mySpawnTimer.start();
	}
	
	private ClassicCloudField getField() {
		return myHost.getField();
	}
}
