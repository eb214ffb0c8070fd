/*
 * A sprite-tree landscape part that loads "stage/newyearTree", builds its "NewyearTreeSymbol" and
 * wraps it in a NewyearTree. doNeedContent asks for content only while the new-year monitor shows
 * garlands. Garland visibility changes and day changes both lead to updateContent, and play state
 * is forwarded to the tree once it exists.
 */
package yo.lib.effects.newyearTree;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.texture.SpriteTree;

import yo.lib.stage.landscape.parts.SpriteTreePart;
import yo.lib.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	private NewyearTree myTree;
	
	private EventListener onGarlandsVisibleChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateContent();
		}
	};
	public NewyearTreePart (float distance, String scaleName, String qualityName) {
		super("stage/newyearTree", scaleName, qualityName);
		// The distance is stored here and passed to each tree built in doCreateContent.
		myDistance = distance;
	}
	
	@Override
	protected void doAttach () {
		super.doAttach();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(onGarlandsVisibleChange);
	};
	
	@Override
	protected void doDetach () {
		// Unsubscribes before the base detach runs, the reverse of doAttach.
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(onGarlandsVisibleChange);
		super.doDetach();
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateContent();
		}
	}
	
	@Override
	protected void doPlay (boolean value) {
		// Play can change before content exists or after it was removed, when myTree is null.
		if (myTree != null) {
			myTree.setPlay(value);
		}
	}
	
	@Override
	protected boolean doNeedContent () {
		return getLandscape().getStageModel().newYearMonitor.getShowGarlands();
	}

	@Override
	protected void doAfterAddContent () {
	}

	@Override
	protected void doBeforeRemoveContent () {
		myTree.dispose();
		myTree = null;
	}

	@Override
	protected DisplayObjectContainer doCreateContent (SpriteTree spriteTree) {
		DisplayObjectContainer object = null;
		spriteTree.getBaseTexture().filtering = 2;
		object = (DisplayObjectContainer)spriteTree.buildDobForKey("NewyearTreeSymbol");
		// If the symbol is missing, no tree is made and myTree stays null.
		if (object == null) return null;
		
		myTree = new NewyearTree(getLandscape(), object);
		
		object.setScaleX(scale);
		object.setScaleY(scale);
		myTree.distance = myDistance;
		// The new tree takes the current play state at once, because doPlay only reaches trees
		// that already exist.
		myTree.setPlay(isPlay());
		
		
		return object;
	}

	
}
