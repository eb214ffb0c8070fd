/*
 * Keeps the animal browsing forever by chaining graze, walk and turn sub-scripts, where each
 * sub-script's finish callback randomly picks the next one. It never finishes on its own, so it
 * runs until it is stopped from outside.
 */
package yo.lib.animals.horse.script;

import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.RandomUtil;

import yo.lib.animals.horse.Horse;

public class HorseBrowseScriptAlpha extends HorseScript {

	private Callback onGrazeFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			// 90% of walks after grazing keep the head down, and 10% raise it.
			boolean aw = !(Math.random() < 0.1f); 
			go(aw);
		}
	};
	
	private Callback onGoFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			// About 2.5% of walks end in a turn; otherwise an independent 5% roll gives a head-up
			// walk, and the rest go back to grazing.
			if (Math.random() < 0.025f) 
				turn();
			else if (Math.random() < 0.05f)
				go(false);
			else 
				graze();
		}
	};

	private Callback onTurnFinish = new Callback() {
		
		@Override
		public void onEvent(Script value) {
			graze();
		}
	};

	public HorseBrowseScriptAlpha(Horse horse) {
		super(horse);
	}
	
	@Override
	protected void doStart() {
		graze();
	}
	
	private void graze() {
		HorseGrazeScript hgs = new HorseGrazeScript(getHorse());
		// Usually a short graze with bounds 2 and 5 seconds; in 2.5% of cases a long one with
		// bounds 20 and 30 replaces it.
		hgs.setLifeDelaySec((long)RandomUtil.range2(2, 5));
		if (Math.random() < 0.025f) {
			hgs.setLifeDelaySec((long)RandomUtil.range2(20, 30));
		}
		runSubScript(hgs, onGrazeFinish);
	}
	
	private void go (boolean head_down) {
		int nsteps;
		// Head-down walks take few steps (bounds 1 and 7), while head-up walks take more (bounds 2
		// and 20).
		if (head_down)
			nsteps = RandomUtil.rangeInt(1, 7);
		else
			nsteps = RandomUtil.rangeInt(2, 20);
		SequenceScript sq = new SequenceScript();
		Horse horse = getHorse();
		HorseHeadScript hhs = new HorseHeadScript(horse);
		// Direction 4 lowers the head and 3 raises it, so the walk starts in the wanted pose.
		hhs.direction = head_down ? 4 : 3;
		sq.add(hhs);
		HorseWalkScript hws = new HorseWalkScript(horse);
		hws.setStepCount(nsteps);
		sq.add(hws);
		runSubScript(sq, onGoFinish);
	}
	
	private void turn() {
		runSubScript(new HorseTurnScript(getHorse()), onTurnFinish);
	}
}
