/*
 * Rocks the masts in the sea with the wind. On attach every child of the content becomes a Mast
 * with a random phase and a phase speed of 1 to 1.25 times the base step. A 33 ms timer advances
 * each phase, tilting the mast by amplitude times sine and bobbing it two units up and down around
 * its start y. The amplitude is half the absolute 2D wind speed in degrees, and the timer plays
 * only while playing and the wind exceeds 2.
 */
package yo.lib.landscape.seaside.sea;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Stage;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class Masts extends LandscapePart {
	private Mast[] myMasts;
	private float myAnglePhaseDelta = 1;
	private Timer myTimer;
	private EventListener tick = new EventListener () {
		public void onEvent(Event event) {
			for(int i = 0; i < myMasts.length; i++) {
				Mast mast = myMasts[i];
				// Dividing by D.slowFactor slows the swing uniformly when that factor is above 1.
				mast.anglePhase += mast.angleDelta / D.slowFactor;
	
				if (mast.anglePhase > Math.PI * 2) mast.anglePhase = 0; 
				DisplayObject dob = mast.dob;
				// angleAmp is in degrees and converted to radians here. With wind 6 the mast
				// swings up to 3 degrees each way.
				dob.setRotation((float)(mast.angleAmp * Math.sin(mast.anglePhase) / 180 * Math.PI));
				dob.setY((float)(mast.y + 2 * Math.sin(mast.anglePhase)));
			}
		}};
		
	public Masts() {
		super("masts_mc");
		myTimer = new Timer(33);
		// two degrees in radians
		myAnglePhaseDelta = 0.034906585f;
		myMasts = new Mast[0];
	}
	
	@Override
	protected void doAttach() {
		DisplayObjectContainer content = getContentDob();
		int n = content.children.size();
		myMasts = new Mast[n];
		for(int i = 0; i < n; i++) {
			DisplayObject mastDob = content.getChildAt(i);
			Mast mast = new Mast(mastDob);
			mast.y = mastDob.getY();
			mast.anglePhase = (float)(Math.random() * Math.PI * 2);
			mast.angleDelta = (float)(myAnglePhaseDelta * (1 + Math.random()/4));
			myMasts[i] = mast;
		}
		
		update();
		myTimer.onTick.add(tick);
	}
	
	@Override
	protected void doDetach() {
		// Emptying the array makes any late tick or update a no-op after detach.
		myMasts = new Mast[0];
		myTimer.onTick.remove(tick);
	}
	
	@Override
	protected void doPlay(boolean value) {
		validateTimer();
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) update();
		else if (delta.light) updateLight();
	}
	
	private void update() {
		float speed2d = Math.abs(stageModel.getWindSpeed2d());
		float maxAmp = speed2d / 2;
		for(int i = 0; i < myMasts.length; i++) {
			myMasts[i].angleAmp = maxAmp;
		}
		updateLight();
		validateTimer();
	}
	
	private void updateLight() {
		// The stage's shared scratch array holds the colour values only until they are filled into
		// each mast.
		float[] ctv = Stage.getThreadInstance().v;
		stageModel.findColorTransform(ctv, Sea.STEEP_DISTANCE[0]);
		for(int i = 0; i < myMasts.length; i++) CtvUtil.fill(myMasts[i].dob,  ctv);
	}
	
	private void validateTimer() {
		boolean doPlay = isPlay();
		float speed2d = stageModel.getWindSpeed2d();
		// Below a wind speed of 2 the timer stops and the masts keep their last pose.
		doPlay = doPlay && Math.abs(speed2d) > 2;
		myTimer.setPlay(doPlay);
	}
	
}
