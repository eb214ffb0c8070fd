/*
 * A display container holding a root display object and a size, whose changes are batched through
 * a DeferredAction. setSize and setRootDisplayObject act only on a real change and then invalidate
 * that action. apply forwards to it, and doDispose releases it.
 */
package rs.lib.display;

import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.thread.DeferredAction;

public class RenderArea extends DisplayObjectContainer {
	/**
	 * Set by setSize when the size changes; validate reads it.
	 */
	private boolean myIsSizeInvalid = false;
	private float myWidth = 50;
	private float myHeight = 50;

	private DeferredAction myValidateAction;
	private DisplayObject myRootDisplayObject;

	public RenderArea(){
		name = "renderArea";
		// The action is given validate as the work it defers.
		myValidateAction = new DeferredAction(validate, "RenderArea");
	}

	@Override
	protected void doDispose(){
		myValidateAction.dispose();
		myValidateAction = null;
	}

    private Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (myIsSizeInvalid){

			}

		}
    };

	public void setSize(float width, float height){
		if (myWidth != width || myHeight != height){
			myWidth = width;
			myHeight = height;
			myIsSizeInvalid = true;
			invalidate();
		}
	}

	public void invalidateRender(){
		invalidate();
	}

	private void invalidate(){
		myValidateAction.invalidate();
	}

	public void apply(){
		myValidateAction.apply();
	}

	public void setRootDisplayObject(DisplayObject value){
		if (myRootDisplayObject != value){
			myRootDisplayObject = value;
			invalidateRender();
		}
	}

	public DisplayObject getRootDisplayObject(){
		return myRootDisplayObject;
	}
}
