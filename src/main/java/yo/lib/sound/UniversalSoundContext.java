/*
 * Shares one snapshot of the scene and one play state among a landscape's sound controllers.
 * readStageModel copies sun, season, temperature, rain and wind from the stage model into public
 * fields that controllers read on update, so it must be called before them; until then
 * sunElevation and tem are NaN. Every player comes in through an add method, which gives it the
 * current play state. setPlay and dispose then reach all the players and the optional timer queue
 * together.
 */
package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsMediaPlayer;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;
import rs.lib.time.TimerQueue;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.model.YoStageModel;

/**
 * What the sound controllers of a landscape read of the moment (sun, season, temperature, rain,
 * wind), and the players they made, which play, pause and go away together.
 */
public class UniversalSoundContext {
	public RsSoundManager soundManager;
	public YoStageModel stageModel;
	public TimerQueue timerQueue;
	public double sunElevation = Double.NaN;
	public boolean isSunRising;
	public float tem = Float.NaN;
	/**
	 * Interned intensity of rain ("light", "regular", "heavy"), null without rain.
	 */
	public String rainIntensity;
	public float windSpeed;
	public String seasonId;
	/**
	 * Holds only RsSoundPool, RsGaplessLoop and RsMediaPlayer objects, since the add overloads
	 * admit nothing else; the casts in dispose and setPlay rely on that.
	 */
	private ArrayList<Object> myPlayers = new ArrayList<Object>();
	private boolean myIsPlay = false;

	public UniversalSoundContext(RsSoundManager soundManager, YoStageModel stageModel) {
		this.soundManager = soundManager;
		this.stageModel = stageModel;
	}

	public void dispose() {
		for (Object p : myPlayers) {
			if (p instanceof RsSoundPool) ((RsSoundPool) p).dispose();
			else if (p instanceof RsGaplessLoop) ((RsGaplessLoop) p).dispose();
			else ((RsMediaPlayer) p).dispose();
		}
		myPlayers.clear();
		// The timer queue is optional and is disposed together with the players.
		if (timerQueue != null) timerQueue.dispose();
	}

	public void add(RsSoundPool pool) {
		// A player added while the context is paused starts paused, and one added while it plays
		// starts playing.
		pool.setPlay(myIsPlay);
		myPlayers.add(pool);
	}

	public void add(RsGaplessLoop loop) {
		loop.setPlay(myIsPlay);
		myPlayers.add(loop);
	}

	public void add(RsMediaPlayer player) {
		player.setPlay(myIsPlay);
		myPlayers.add(player);
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
		for (Object p : myPlayers) {
			if (p instanceof RsSoundPool) ((RsSoundPool) p).setPlay(value);
			else if (p instanceof RsGaplessLoop) ((RsGaplessLoop) p).setPlay(value);
			else ((RsMediaPlayer) p).setPlay(value);
		}
		if (timerQueue != null) timerQueue.setPlay(value);
	}

	/**
	 * The sun rises before local noon.
	 */
	public void readStageModel() {
		// NaN when the sun has no position.
		sunElevation = stageModel.getAstro().sunMoonState.sunPosition != null ? stageModel.getAstro().sunMoonState.sunPosition.elevation : Double.NaN;
		isSunRising = stageModel.moment.getLocalRealHour() < 12;
		tem = stageModel.getWeather().temperature.getValue();
		Precipitation p = stageModel.getWeather().sky.precipitation;
		// Interned so controllers can compare with ==; rain of unknown intensity counts as
		// "regular", and anything that is not rain gives null.
		rainIntensity = p.isRain() ? (p.intensity != null ? p.intensity.intern() : "regular") : null;
		// Absolute value, so wind from either side compares the same against speed limits.
		windSpeed = Math.abs(stageModel.getWindSpeed2d());
		seasonId = stageModel.getDay().getSeasonId();
	}

	public boolean isWinterOrNaked() {
		return SeasonMap.SEASON_WINTER.equals(seasonId) || SeasonMap.SEASON_NAKED.equals(seasonId);
	}
}
