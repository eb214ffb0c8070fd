/*
 * Animates a pine's branches. On attach, each child container of the content except "trunk_mc"
 * becomes a PineSprayGroup, and a timer ticks every group with a period of 33.333 ms times
 * D.slowFactor. The timer runs only while the part plays, groups exist and the wind speed is
 * nonzero. Stage changes are passed to every group, and weather or full changes re-check the
 * timer. Detaching stops the timer and disposes the groups, and dispose removes the tick listener.
 */
package yo.lib.landscape.oriental.pine;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.model.YoStageModelDelta;

public class Pine extends LandscapePart {
	public static final float DISTANCE = 400;
	private ArrayList<PineSprayGroup> myGroups;
	
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			for(int i = 0; i < myGroups.size(); i++) {
				myGroups.get(i).tick();
			}
		}
	};
	
	private Timer myTimer;

	public Pine() {
		super("pine_mc");
		
		myTimer = new Timer((long)(33.333332f * D.slowFactor));
		myTimer.onTick.add(tick);

		add(new StaticObjectPart("trunk_mc", DISTANCE));
	}
	
	@Override
	protected void doDispose() {
		myTimer.onTick.remove(tick);
		myTimer.stop();
		myTimer = null;
	}

	@Override
	protected void doAttach() {
		// Without a display object no groups are built, so myGroups stays null and validateTimer
		// keeps the timer stopped.
		if(getDob() != null) {
			myGroups = new ArrayList<PineSprayGroup> ();
			ArrayList<DisplayObjectContainer> branches = new ArrayList<DisplayObjectContainer>();
			int n = getContentDob().children.size();
			for(int i = 0; i < n; i++) {
				// Every child is cast to a container, so a child of any other type would throw.
				DisplayObjectContainer c = (DisplayObjectContainer)getContentDob().getChildAt(i);
				if(c == null) continue;
				if(RsUtil.equal(c.name, "trunk_mc")) continue;
				branches.add(c);
			}
			n = branches.size();
			for(int i = 0; i < n; i++) {
				DisplayObjectContainer branch = branches.get(i);
				PineSprayGroup group = new PineSprayGroup(stageModel, branch, getVectorScale());
				myGroups.add(group);
			}
			// The groups must exist before this call, because validateTimer needs a non-null
			// myGroups to start the timer.
			update();
		}
	}

	@Override
	protected void doDetach() {
		myTimer.stop();
		// This check covers a detach that follows an attach without a display object.
		if(myGroups != null) {
			for(int i = 0; i < myGroups.size(); i++) {
				PineSprayGroup group = myGroups.get(i);
				group.dispose();
			}
			myGroups = null;
		}
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if(myGroups != null) {
			for(int i = 0; i < myGroups.size(); i++) {
				PineSprayGroup group = myGroups.get(i);
				group.handleStageModelChange(delta);
			}
			if (delta.all || delta.weather) {
				update();
			}
		}
	}

	@Override
	protected void doPlay(boolean play) {
		validateTimer();
	}

	private void update () {
		validateTimer();
	}

	private void validateTimer() {
		float ws = stageModel.getWindSpeed2d();
		// NaN is not equal to 0, so unknown wind still lets the timer run.
		boolean play = isPlay() && myGroups != null && ws != 0;
		myTimer.setPlay(play);
	}
}
