package rs.lib.script;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * A script that runs all children at the same time until all of them are finished 
 *
 */
public class ParallelScript extends Script {
	private EventListener onChildFinish = new EventListener() {
		public void onEvent(Event event) {
			Script childScript = ((ScriptEvent)event).script;
			
			childScript.onFinishSignal.remove(onChildFinish);
			
			// A child finishing after this script was cancelled or finished leaves myChildren
			// untouched.
			if(myIsRunning) {
				int ind = myChildren.indexOf(childScript);
				
				myChildren.remove(ind);
				
				// finish once all children are done, unless doStart is still starting them
				if((myChildren.size() == 0) && (myIsStarting == false)) {
					finish();
				}
			}
		}	
	};
	
	private boolean myIsStarting = false; // true only when start synchronous code is executed.
	private ArrayList<Script> myChildren = new ArrayList<Script>(); 
	
	public ParallelScript() {
		
	}
	
	@Override
	protected void doStart() {
		myIsStarting = true;
		
		// children may finish and remove themselves while being started
		ArrayList<Script> children = new ArrayList<Script>(myChildren);
		int len = children.size();
		for(int i=0;i<len;i++) {
			Script script = children.get(i);
			
			// Cleared before the last child starts, so the last child's finish can complete this
			// script.
			if(i == len-1) myIsStarting = false;			
			script.onFinishSignal.add(onChildFinish);
			script.start();
		}
		
		if(len == 0) {
			myIsStarting = false;
			finish();
		}
	}
	
	/**
	 * Cancel all children
	 */
	@Override
	protected void doCancel() {
		// cancelled children remove themselves from myChildren
		ArrayList<Script> children = new ArrayList<Script>(myChildren);
		int len = children.size();
		for(int i=0;i<len;i++) {
			Script script = children.get(i);
			
			script.cancel();
		}
	}

	@Override
	protected void doPlay(boolean playState) {
		
		int len = myChildren.size();
		for(int i=0;i<len;i++) {
			Script script = myChildren.get(i);
			
			script.setPlay(playState);
		}

	}
	
	
	@Override
	protected void doTick(float deltaMs) {		
		int len = myChildren.size();
		for(int i=0;i<len;i++) {
			// A child may finish during its tick and shrink the list, so the bound is checked
			// again.
			if(i > myChildren.size()-1) break;
			
			Script script = myChildren.get(i);
			script.tick(deltaMs);
		}
	}
	
	public void add(Script script) {
		myChildren.add(script);
	}
	
	public int getLength() {
		return myChildren.size();
	}
}
