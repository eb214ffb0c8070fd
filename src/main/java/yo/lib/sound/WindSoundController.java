/*
 * Plays a looping wind sound whose volume follows the wind model's speed. update chooses the
 * active loop and a season volume factor; here the factor is always 1 and only the clean loop is
 * used. It then starts the loop and sets its volume. After that, every wind-model change updates
 * the volume.
 */
package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.RsGaplessLoop;
import rs.lib.util.MathUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.util.DynamicWindModel;

public class WindSoundController {

	private UniversalSoundContext mySoundContext;
	private DynamicWindModel myWindModel;

	public boolean leavesSupport = true;
	
	private RsGaplessLoop myCleanWindLoop;
	private RsGaplessLoop myWindLoop;
	/**
	 * NaN until the first update; until then updateVolume ignores wind changes, which also keeps
	 * it from touching a null myWindLoop.
	 */
	private float myWindVolumeFactor = Float.NaN;

	public WindSoundController(UniversalSoundContext c, DynamicWindModel windModel) {
		mySoundContext = c;
		myWindModel = windModel;
		
		myCleanWindLoop = new RsGaplessLoop(c.soundManager, "yolib/wind_loop_1.ogg");
		myCleanWindLoop.priority = 5;
		mySoundContext.add(myCleanWindLoop);
		
		myWindModel.onChange.add(onWindSpeedChange);
	}
	
	public void dispose() {
		myWindModel.onChange.remove(onWindSpeedChange );
	}
	
	public void update() {
		UniversalSoundContext c = mySoundContext;
		float factor = 1;
		if (SeasonMap.SEASON_WINTER.equals(c.seasonId)) {
		} else if (SeasonMap.SEASON_NAKED.equals(c.seasonId)) {
		}
				
		
		// When the active loop changes, the old one is stopped before the new one is taken.
		if (myWindLoop != myCleanWindLoop) {
			if (myWindLoop != null)
				myWindLoop.run(false);
			myWindLoop = myCleanWindLoop;
		}
		myWindVolumeFactor = factor;
		
		// The factor is set to 1 above with empty season branches, so the loop is always turned on
		// here.
		boolean isOn = !Float.isNaN(factor);
		myCleanWindLoop.run(isOn);
		if (isOn)
			updateVolume();
	}
	
	private EventListener onWindSpeedChange = new EventListener() {

		@Override
		public void onEvent(Event val) {
			updateVolume();
		}
		
	};
	
	private void updateVolume() {
		float factor = myWindVolumeFactor;
		if (!Float.isNaN(factor)) {
			RsGaplessLoop loop = myWindLoop;
			float speed = myWindModel.getSpeed();
			// Uses the squared speed, taken over 4 to 400 (speeds 2 to 20) with volume bounds 0.08
			// and 1, then scaled by the season factor.
			loop.setVolume(factor*MathUtil.linearReflection(Math.abs(speed*speed), 2*2, 20*20, 0.08f, 1));
		}
	}
	
}
