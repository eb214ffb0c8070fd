/*
 * Shows one man on a balcony at a time. The delay script set up in doStart waits a random time,
 * and then spawn creates a man through the street life's MenController, adds him behind the
 * balcony content and runs a ManBalconyScript on him. When that script finishes, the man is
 * disposed, myMan is cleared and the next delay is scheduled. Attaching starts the cycle and
 * detaching cancels a pending delay. The special event "r" spawns at once.
 */
package yo.lib.landscape.town.firstLine;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.util.RsUtil;

import yo.lib.landscape.town.TownLandscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManBalconyScript;
import yo.lib.town.street.MenController;
import yo.lib.town.street.StreetLife;

public class Balcony extends LandscapePart {
	private DelayScript mySpawnScript;
	private Man myMan;

	/**
	 * Runs when the delay ends. A cancelled delay is ignored. After spawn sets myMan,
	 * updateNextSpawn does not start a new delay.
	 */
	private Script.Callback onSpawnEvent = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
            if(script.isCancelled()) {
                return;
            }

            Balcony.this.spawn();

            Balcony.this.updateNextSpawn();
        }
    };

	private EventListener onBalconyScriptFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Script.ScriptEvent event = (Script.ScriptEvent)e;
			Script script = event.script;
			// The listener removes itself so a finished script cannot call it again.
			script.onFinishSignal.remove(this);
			if (!Balcony.this.myMan.isDisposed()) {
				Balcony.this.myMan.dispose();
			}

			Balcony.this.myMan = null;
			Balcony.this.updateNextSpawn();
		}
	};

	@Override
	protected void doStart() {
		this.mySpawnScript = new DelayScript();
		this.mySpawnScript.setTicker(this.stageModel.ticker);
		this.mySpawnScript.onFinishCallback = this.onSpawnEvent;
	}
	
	@Override
	protected void doDispose() {
		this.mySpawnScript.onFinishCallback = null;
		this.mySpawnScript = null;
	}
	
	@Override
	protected void doAttach() {
		this.updateNextSpawn();
	}
	
	@Override
	protected void doDetach() {
		if (this.mySpawnScript.isRunning()) {
			this.mySpawnScript.cancel();
		}
	}
	
	private void updateNextSpawn() {
		// A new delay is scheduled only when men spawning is enabled, no man is on the balcony and
		// the part is playing. Otherwise any pending delay is cancelled.
		boolean b = StreetLife.SPAWN_MEN && this.myMan == null && this.isPlay();
		if (b) {
			if (this.mySpawnScript.isRunning()) {
				this.mySpawnScript.cancel();
			}
			// The delay ranges from 1000 ms up to 601000 ms. For example, a random value of 0.5
			// gives 301000 ms, about 5 minutes.
			long delay = (long)(1000 + 10 * 60000 * Math.random());
			this.mySpawnScript.setDelay(delay);
			this.mySpawnScript.setPlay(true);
			this.mySpawnScript.start();
		} else if (this.mySpawnScript.isRunning()) {
			this.mySpawnScript.cancel();
		}
	}
	
	@Override
	protected boolean doSpecialEvent(String name) {
		boolean out = false;
		if (RsUtil.equal(name, "r")) {
			this.onR();
			out = true;
		}

		return out;
	}
	
	private void onR() {
		this.spawn();
	}
	
	private void spawn() {
		if (this.myMan != null) {
			// Spawning while a man is already present only logs an error, so the "r" event cannot
			// stack men.
			D.severe("Balcony.spawn(), Balcony is busy");
		} else {
			float screenScale = this.getVectorScale();
			Man man = this.createMan();
			int startX = (int)(40.0F * screenScale);
			// The projector is cleared and screen coordinates are set directly. Z-order updates
			// are off and the man is added at index 0, so he stays behind the rest of the balcony
			// content.
			man.projector = null;
			man.setScreenX(startX);
			man.setScreenY(209.0F * screenScale);
			man.setScale((float)(man.getScale() * 0.9));
			man.setZOrderUpdateEnabled(false);
			this.getContentDob().addChildAt(man, 0);
			this.myMan = man;
			ManBalconyScript script = new ManBalconyScript(man);
			// The script's start and end x are scaled. At scale 2, startX is 80 and endX is 20.
			script.startX = startX;
			script.endX = (int)(10.0F * screenScale);
			script.onFinishSignal.add(this.onBalconyScriptFinish);
			man.runScript(script);
		}
	}
	
	private Man createMan() {
		TownLandscape landscape = (TownLandscape)this.getLandscape();
		MenController menController = landscape.streetLife.getMenController();
		return menController.randomise(1);
	}
}
