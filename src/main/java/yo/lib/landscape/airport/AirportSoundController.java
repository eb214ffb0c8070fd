/*
 * Plays a looping airport ambient sound. The constructor registers the player with a
 * UniversalSoundContext that holds a fresh TimerQueue, start subscribes to stage model changes and
 * reflects once, and each full, weather or astro change re-runs reflectModel. AirportLandscape
 * calls setPlay, then start, and dispose last.
 */
package yo.lib.landscape.airport;

import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsMediaPlayer;
import rs.lib.sound.RsSoundManager;
import rs.lib.time.TimerQueue;

import yo.lib.sound.UniversalSoundContext;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class AirportSoundController {

	private UniversalSoundContext mySoundContext;
	private YoStageModel myStageModel;
	private RsMediaPlayer myAmbientPlayer;
	
	private EventListener onStageModelChange = new EventListener() {
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
			if (delta.all || delta.weather) {
				reflectModel();
			} else if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
				reflectModel();
			}
		}
	};
	
	public AirportSoundController(YoStageModel model) {
		RsSoundManager manager = model.soundManager;
		mySoundContext = new UniversalSoundContext(manager, model);
		mySoundContext.timerQueue = new TimerQueue();
		myStageModel = model;
		myAmbientPlayer = new RsMediaPlayer(manager, "yolib/airport_ambient_loop_1");
		myAmbientPlayer.setLooping(true);
		mySoundContext.add(myAmbientPlayer);
	}
	
	public void dispose() {
		mySoundContext.dispose();
		// Nulling the context makes a later start return early.
		mySoundContext = null;
		myStageModel.onChange.remove(onStageModelChange);
	}

	public void start() {
		if (mySoundContext == null)
			return;
		
		myStageModel.onChange.add(onStageModelChange);
		reflectModel();
	}

	/**
	 * Starts or stops the ambient player, sets its volume while it plays, then calls apply on the
	 * context's timer queue.
	 */
	private void reflectModel() {
		float value = 1;
		if (!Float.isNaN(value)) {
			value = value * 1;
		}
		boolean needPlayAmbient = !Float.isNaN(value);
		RsMediaPlayer player = myAmbientPlayer;
		player.run(needPlayAmbient);
		if (needPlayAmbient) {
			player.setVolume(0.4f * value * 4);
		}
		mySoundContext.timerQueue.apply();
	}
	
	public void setPlay(boolean value) {
		mySoundContext.setPlay(value);
	}

}
