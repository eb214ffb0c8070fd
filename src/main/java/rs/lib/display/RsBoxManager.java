/*
 * Collects invalidated RsBoxes and validates them together in one deferred run. invalidateBox adds
 * the box to a set and invalidates the DeferredAction, creating both on first use.
 * validateAllBoxes takes over the set, then repeatedly picks a box, climbs to its topmost RsBox
 * ancestor and validates that whole tree from the top down. Each visited box is removed from the
 * set, so a tree is processed only once.
 */
package rs.lib.display;

import java.util.HashSet;

import rs.lib.D;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.thread.DeferredAction;

public class RsBoxManager {

	private HashSet<RsBox> myInvalidBoxes;
	private DeferredAction myValidateAction;
	
	public void dispose(){
		if (myValidateAction != null){
			myValidateAction.dispose();
			myValidateAction = null;
		}
	}
	
    private Runnable validateAllBoxes = new Runnable() {
		@Override
		public void run() {
			if (myInvalidBoxes != null){
				
				// below validation can add new boxes to myInvalidBoxes, not cool to share boxes reference
				HashSet<RsBox> boxes = myInvalidBoxes;
				// Boxes invalidated during this pass go into a fresh set rather than the one being
				// drained.
				myInvalidBoxes = null;
				int startNum = boxes.size();
				int numTryLeft = 200;
				do{
					if (boxes.isEmpty()){
						break;
					}
					
					RsBox start = boxes.iterator().next();
					boxes.remove(start);
					RsBox root = findRootBox(start);
					validateBoxTree(boxes, root);
					numTryLeft--;
					// This is true only once, after 30 tree passes.
					if (numTryLeft >= 170 && numTryLeft == 170){
						D.severeStackTrace("RsBoxManager.validateAllControls(), too many iterations, count=" + (200 - numTryLeft) + ", startCount=" + startNum);
					}
				}while (numTryLeft != 0);
				
				// Reaching 200 tree passes ends the run even if boxes are left in the set.
				if (numTryLeft == 0){
					D.severe("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated");
				}
			}
		}
    };
	
	private RsBox findRootBox(RsBox start){
		DisplayObjectContainer cur = start;
		RsBox result = start;
		while (cur != null){
			cur = cur.parent;
			// The climb stops at the first ancestor that is not an RsBox, so a box under a plain
			// container is its own root.
			if (cur instanceof RsBox){
				result = (RsBox)cur;
			}else{
				break;
			}
		}
		
		return result;
	}
	
	private void validateBoxTree(HashSet<RsBox> boxes, RsBox box){
		boxes.remove(box);
		
		float startTime = System.currentTimeMillis();
		if (box.isDisposed()) return;

		// A box with hidden content is removed from the set, but neither it nor its subtree is
		// validated.
		if (box.myIsContentVisible){
			box.validate();
			int N = box.children.size();
			for (int i=0; i<N; i++){
				DisplayObject dob = box.getChildAt(i);
				if (dob instanceof RsBox){
					validateBoxTree(boxes, (RsBox)dob);
				}
			}
		}
	}
	
	public void invalidateBox(RsBox value){
		if (myValidateAction == null){
			myValidateAction = new DeferredAction(validateAllBoxes, "RsBoxManager.validateAllBoxes()");
		}
		
		if (myInvalidBoxes == null){
			myInvalidBoxes = new HashSet<RsBox>();
		}
		myInvalidBoxes.add(value);
		myValidateAction.invalidate();
	}	
		
}
