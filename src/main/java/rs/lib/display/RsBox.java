/*
 * Base container that has its own width and height and derives two inherited states. Content is
 * visible only when the box is visible, has a parent and a stage, and any RsBox parent's content
 * is visible. Content plays only when content is visible, setPlay is on and any RsBox parent's
 * content plays. Stage add or remove and setVisible recompute these states, and a change cascades
 * down to RsBox children. invalidate queues the box with the stage's RsBoxManager, which later
 * calls validate to run doLayout once per invalidation, and only while content is visible.
 */
package rs.lib.display;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Rectangle;

public class RsBox extends DisplayObjectContainer {

	private boolean myIsValid = true;
	protected boolean myIsContentVisible = false;
	protected boolean myIsContentPlay = false;

	protected float myWidth = 50;
	protected float myHeight = 50;

	protected boolean myWasResized = false;
	protected boolean myIsPlay = true;
	protected boolean myInvalidateOnContentVisible = true;
	public Signal onResize = new Signal();

	private Signal myOnAfterLayout;

	public RsBox(){

	}

	@Override
	public void doStageAdded(){
		validateContentVisible();
		validateContentPlay();
	}

	@Override
	public void doStageRemoved(){
		validateContentVisible();
		validateContentPlay();
	}

	@Override
	public void setVisible(boolean f){
		super.setVisible(f);
        validateContentVisible();
	}

	public void setBounds(float x, float y, float width, float height){
		if (Float.isNaN(width)){
			D.severe("width is NaN " + this.getClass().getName() + ", skipped");
			return;
		}
		if (Float.isNaN(height)){
			D.severe("height is NaN " + this.getClass().getName() + ", skipped");
			return;
		}

		// Position and size are set only on a change, so repeating the same bounds fires no
		// onResize.
		if (getX() != x || getY() != y || myWidth != width || myHeight != height){
			setX(x);
			setY(y);
			setSize(width, height);
		}
	}

	public void setBounds2(Rectangle bounds2){
		setBounds(bounds2.x, bounds2.y, bounds2.width, bounds2.height);
	}

	public void setSize(float width, float height){
		if (myWidth != width || myHeight != height){
			myWasResized = true;
			myWidth = width;
			myHeight = height;
			// A hit area is created only for interactive boxes that lack one; an existing hit area
			// is resized in either case.
			if (isInteractive() && hitArea == null){
				hitArea = new Rectangle(0, 0, width, height);
			}
			if (hitArea != null){
				hitArea.width = width;
				hitArea.height = height;
			}
			// While content is hidden no layout is queued; setContentVisible(true) invalidates the
			// box later when myInvalidateOnContentVisible is on.
			if (myIsContentVisible) {
				invalidate();
			}
			onResize.dispatch(null);
		}
	}

	public void setWidth(float width){
		setSize(width, myHeight);
	}

	public void setHeight(float height){
		setSize(myWidth, height);
	}

	protected void doLayout(){

	}

	public float getWidth(){
		return myWidth;
	}

	public float getHeight(){
		return myHeight;
	}

	public void setPlay(boolean f){
		if (myIsPlay != f){
			myIsPlay = f;
			validateContentPlay();
		}
	}

	public boolean isPlay(){
		return myIsPlay;
	}

	protected void validateContentVisible() {
		boolean ownResult = this.isVisible() && parent != null && stage != null;
		boolean result = ownResult;
		if (parent instanceof RsBox){
			RsBox parentRsBox = (RsBox) parent;
			result = ownResult && parentRsBox.isContentVisible();
		}

		// Children are rechecked only when this box's state flips, because their result depends on
		// it; content play is rechecked too because it depends on content visibility.
		if (myIsContentVisible != result){
			setContentVisible(result);
			validateChildrenContentVisible();
			validateContentPlay();
		}
	}

	protected void setContentVisible(boolean value) {
		if (myIsContentVisible != value){
			myIsContentVisible = value;
			doContentVisible(value);
			if (value && myInvalidateOnContentVisible){
				invalidate();
			}
		}
	}

	protected void doContentVisible(boolean value){

	}

	private void validateChildrenContentVisible(){
		int N = children.size();
		for (int i = 0; i < N; i++){
			DisplayObject dob = getChildAt(i);
			if (dob instanceof RsBox){
				RsBox c = (RsBox) dob;
				// A disposed child ends the pass over the remaining children.
				if (c.myIsDisposed) return;
				c.validateContentVisible();
			}
		}
	}

	public boolean isContentVisible(){
		return myIsContentVisible;
	}

	private void validateContentPlay() {
		boolean ownResult = myIsContentVisible && myIsPlay;
		boolean result = ownResult;
		if (parent instanceof RsBox){
			RsBox parentRsBox = (RsBox) parent;
			result = ownResult && parentRsBox.myIsContentPlay;
		}

		if (myIsContentPlay != result){
			setContentPlay(result);
			validateChildrenContentPlay();
		}
	}

	protected void setContentPlay(boolean value){
		if (myIsContentPlay != value){
			myIsContentPlay = value;
			doContentPlay(value);
		}
	}

	private void validateChildrenContentPlay(){
		int N = children.size();
		for (int i = 0; i < N; i++){
			DisplayObject dob = getChildAt(i);
			if (dob instanceof RsBox){
				RsBox c = (RsBox) dob;
				if (c.myIsDisposed) return;
				c.validateContentPlay();
			}
		}
	}

	protected void doContentPlay(boolean value){

	}

	public void setScale(float scale){
		// Only scaleX is compared, so a box with the same scaleX but a different scaleY is left
		// unchanged.
		if (getScaleX() != scale){
			setScaleX(scale);
			setScaleY(scale);
		}
	}

	public float getScale(){
		return this.getScaleX();
	}

	public void invalidate(){
		myIsValid = false;
		if (stage != null){
			stage.getBoxManager().invalidateBox(this);
		}
	}

	void validate(){
		// Once the box is on a stage, validation is expected on the thread that owns it; a
		// mismatch is only logged and validation goes on.
		if (stage != null && thread != Thread.currentThread()){
			D.severeStackTrace("RsBox.validate() bad thread=" + Thread.currentThread() + ", myThread=" + thread);
		}

		if (myIsValid || myIsDisposed) return;
		// The box is marked valid before doValidate runs, so an invalidate made during doLayout
		// queues the box again rather than being lost.
		myIsValid = true;
		doValidate();
	}

	protected void doValidate() {
		if (!myIsContentVisible) return;
		doLayout();
		// The resize flag stays set while content is hidden, until a layout actually runs.
		myWasResized = false;

		if (myOnAfterLayout != null){
			myOnAfterLayout.dispatch(null);
		}
	}

	public void apply(){
		validate();
	}

	public Signal getOnAfterLayout(){
		// The signal is created on first request, so boxes that nobody listens to carry none.
		if (myOnAfterLayout == null){
			myOnAfterLayout = new Signal();
		}
		return myOnAfterLayout;
	}
}
