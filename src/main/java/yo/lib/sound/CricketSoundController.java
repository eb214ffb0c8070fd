/*
 * Turns a looped cricket sound on or off, and sets its volume, from the weather and sun values in
 * the shared sound context each time update is called.
 */
package yo.lib.sound;

import rs.lib.sound.RsGaplessLoop;
import rs.lib.util.MathUtil;

/**
 * Crickets chirp in warm evenings and nights outside winter: from sunset (louder as it gets
 * darker), above 10 degrees, without rain heavier than light or strong wind.
 */
public class CricketSoundController {
	private UniversalSoundContext mySoundContext;
	private RsGaplessLoop myLoop;

	public CricketSoundController(UniversalSoundContext context) {
		mySoundContext = context;
		myLoop = new RsGaplessLoop(context.soundManager, "yolib/crickets_loop_1.ogg");
		myLoop.priority = 3;
		// Added to the context, so it follows the context's play and pause and is disposed with
		// it.
		context.add(myLoop);
	}

	public void update() {
		UniversalSoundContext c = mySoundContext;
		// NaN stands for silence; each check below either leaves it NaN or sets a volume.
		float volume = Float.NaN;
		// An unknown temperature lets the crickets play, but an unknown sun elevation keeps them
		// silent.
		if (!c.isWinterOrNaked() && !Double.isNaN(c.sunElevation) && c.sunElevation < 2 && (Float.isNaN(c.tem) || c.tem > 10) && c.windSpeed < 10) {
			volume = MathUtil.linearReflection((float) c.sunElevation, 2, -6, 0.05f, 0.3f);
			// == works because rainIntensity holds interned strings; any other rain silences the
			// crickets.
			if (c.rainIntensity == "light") volume /= 2;
			else if (c.rainIntensity != null) volume = Float.NaN;
		}
		boolean on = !Float.isNaN(volume);
		myLoop.run(on);
		if (on) myLoop.setVolume(volume);
	}
}
