/*
 * Runs queued child scripts one after another. startNextChild takes the first queued item and
 * either waits its delay on a Timer or starts it at once. onCurrentChildFinish starts the next
 * item when the child finishes normally. The sequence finishes when the queue is empty and cancels
 * itself when a child is cancelled.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * A script that runs children one by one.
 *
 */
public class SequenceScript extends Script {
	
	static private class Item {
		public Script script;
		public long delay;
		
		public Item(Script script, long delay) {
			this.script = script;
			this.delay = delay;
		}
	}
	
	private Script myCurrentChild;

	private Timer myTimer;
	
	private EventListener tick = new EventListener() {
		public void onEvent(Event event) {
			// The listener is removed on each firing, so the add in startNextChild never leaves
			// two subscriptions.
			myTimer.onTick.remove(tick);
			startChildScript();			
		}
	};
	
	private EventListener onCurrentChildFinish = new EventListener() {
		public void onEvent(Event event) {
			// The listener is removed and the child dropped first, so the sequence's doCancel does
			// not cancel the already cancelled child again.
			if(((ScriptEvent)event).script.isCancelled()) {
				if(myCurrentChild != null) {
					myCurrentChild.onFinishSignal.remove(onCurrentChildFinish);
					myCurrentChild = null;
				}
				 
				cancel();
			} else {
				if(myIsRunning) startNextChild();
			}
		}	
	};

	private ArrayList<Item> myChildren = new ArrayList<Item>(); 

	@Override
	protected void doStart() {		
		startNextChild();
	}
	
	@Override
	protected void doFinish() {
		if(myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
	}
	
	@Override
	protected void doCancel() {
		if(myCurrentChild != null) {
			Script temp = myCurrentChild;
			// The child is detached before it is cancelled, so its finish event does not reach
			// onCurrentChildFinish and call cancel on the sequence a second time.
			myCurrentChild.onFinishSignal.remove(onCurrentChildFinish);
			myCurrentChild = null;
			temp.cancel();
		}
	}

	@Override
	protected void doPlay(boolean value) {		
		if(myTimer != null) myTimer.setPlay(value);
		if(myCurrentChild != null) myCurrentChild.setPlay(value);
	}
	
	public void add(Script script) {
		add(script, 0);
	}
	
	public void add(Script script, long delay) {	
		Item item = new Item(script, delay);
		
		myChildren.add(item);
	}
	
	private void startNextChild() {
		Item item;
	
		if(myChildren.size() == 0) {
			finish();
			return;
		}
		
		// Items are removed as they start, so getLength counts only those left, and a later start
		// with an empty queue finishes at once.
		item = myChildren.remove(0);
		
		myCurrentChild = item.script;
		
		long delay = item.delay;
		
		if(delay == 0) {
			startChildScript();
		} else {
			if(myTimer == null) myTimer = new Timer(1000, 1);
			myTimer.onTick.add(tick);			
			myTimer.setDelay(delay);
			myTimer.reset();
			myTimer.start();
		}
	}
	
	private void startChildScript() {
		myCurrentChild.setPlay(isPlay());
		myCurrentChild.onFinishSignal.add(onCurrentChildFinish);
		myCurrentChild.start();		
	}
	
	// -------------------------------
	// ------ properties
	// -------------------------------

	public int getLength() {
		return myChildren.size();
	}
	
}
