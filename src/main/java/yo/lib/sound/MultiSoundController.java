/*
 * The base class for the multi sound controllers. It keeps the shared sound context and creates a
 * sound pool on the context's sound manager, registering that pool with the context through add.
 */
package yo.lib.sound;

import rs.lib.sound.RsSoundPool;

public class MultiSoundController {
	protected UniversalSoundContext mySoundContext;
	protected RsSoundPool myPool;

	public MultiSoundController(UniversalSoundContext context) {
		mySoundContext = context;
		myPool = new RsSoundPool(context.soundManager);
		context.add(myPool);
	}
	
}
