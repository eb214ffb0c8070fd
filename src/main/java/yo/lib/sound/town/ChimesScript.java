/*
 * A script, run on the host's ticker, that plays an optional melody and then a number of hour
 * strikes spaced by strikeDelay. It finishes after the last strike. The public fields must be set
 * before start.
 */
package yo.lib.sound.town;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

public class ChimesScript extends Script {

	private TownClockSoundController myHost;
	
	private int myStrikeIndex = 0;
	
	private static final float DEFAULT_STRIKE_DELAY = 3000;
	
	public int strikeCount = 1;
	
	public String melodyName = null;
	public float melodyMs = 0;
	
	private float myMelodyTimer = 0;
	
	public float strikeDelay = DEFAULT_STRIKE_DELAY;

	private float myStrikeTimer = 0;
	
	private static final String STRIKE_SOUND_NAME = "chimes_1_hour";

	public ChimesScript(TownClockSoundController host) {
		myHost = host;
	}

	/**
	 * With a melody, no strike plays here; the tick listener starts the strike timer once the
	 * melody ends.
	 */
	@Override
	protected void doStart() {
		if (melodyName != null) {
			myMelodyTimer = melodyMs;
			myHost.startSound(melodyName);
		} else {
			myStrikeTimer = strikeDelay;
			// The index counts strikes already played, so this first strike makes it 1.
			myStrikeIndex++;
			myHost.startSound(STRIKE_SOUND_NAME);
		}
		
		myHost.getTicker().onTick.add(tickerTick);
	}

	@Override
	protected void doFinish() {
		myHost.getTicker().onTick.remove(tickerTick);
	}
	
	private EventListener tickerTick = new EventListener() {

		@Override
		public void onEvent(Event val) {
			float ms = myHost.getTicker().lastDeltaMs;
			// A timer value of zero means that phase is inactive, so the melody phase runs first
			// and strikes come after.
			if (myMelodyTimer != 0) {
				myMelodyTimer -= ms;
				if (myMelodyTimer <= 0) {
					myMelodyTimer = 0;
					myStrikeTimer = strikeDelay;
				}
			} else if (myStrikeTimer != 0) {
				myStrikeTimer -= ms;
				if (myStrikeTimer <= 0) {
					myStrikeIndex++;
					myStrikeTimer = strikeDelay;
					// Example with strikeCount 3 and no melody: strikes play at 0, 3000 and 6000
					// ms, and at 9000 ms the index becomes 4 and the script finishes. With a
					// melody the first strike comes strikeDelay after the melody ends.
					if (myStrikeIndex > strikeCount) {
						myStrikeTimer = 0;
						finish();
					} else {
						myHost.startSound(STRIKE_SOUND_NAME);
					}
				}
			}
		}
		
	};
	
	

}
