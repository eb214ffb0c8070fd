/*
 * Plays a looping town hum at volume 0.3 through a media player that the shared sound context
 * holds.
 */
package yo.lib.sound.town;

import rs.lib.sound.RsMediaPlayer;

import yo.lib.sound.UniversalSoundContext;

/**
 * The town's background hum, a quiet endless loop.
 */
public class TownAmbientSoundController {
	private UniversalSoundContext mySoundContext;
	private RsMediaPlayer myPlayer;

	public TownAmbientSoundController(UniversalSoundContext context) {
		mySoundContext = context;
		myPlayer = new RsMediaPlayer(context.soundManager, "yolib/town_ambient_loop_1");
		myPlayer.setLooping(true);
		myPlayer.setVolume(0.3f);
		context.add(myPlayer);
		myPlayer.run(true);
	}

	public void dispose() {
		// Drops the references only; the player is disposed by the context's dispose.
		myPlayer = null;
		mySoundContext = null;
	}
}
