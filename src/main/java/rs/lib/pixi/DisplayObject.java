/*
 * Base node of a 2D display tree. It holds local position, scale, pivot, rotation, alpha,
 * visibility, clip rectangle and colour transform, and works out world values from the chain of
 * parents only when asked. Each setter stores a local value and sets an out-of-date flag. Each
 * world getter recomputes only while that flag is set, reading the parent's world value first, so
 * results build downward from the root. setStage, afterAdded and afterRemoved each run a do* hook
 * and then dispatch their Signal, but only if that Signal has been created.
 */
package rs.lib.pixi;

import android.os.Looper;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.display.DisplayTrace;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

public class DisplayObject {
	/**
	 * Static, so the wrong-thread report in updateTransform is logged at most once for all
	 * instances together.
	 */
	private static boolean ourReported = false;
	public String name;
	public float distance = Float.NaN;
	public float pseudoZ = Float.NaN;
	public DisplayObject mask;
	public Rectangle hitArea;
	public boolean buttonMode;
	public int maskStencilFunction;
	protected boolean myIsDisposed = false;

	protected static final float EPS = 0.00000001f;

	public DisplayObjectContainer parent = null;
	
	/**
	 * StageValue may be Stage value or null for 'not on stage' case.
	 */
	public Stage stage;
	private float myX;
	private float myY;
	private float myScaleX;
	private float myScaleY;
	private float myPivotX;
	private float myPivotY;
	private float myRotation;
	public Rectangle myClipRect;
	protected float myAlpha;
	/* tintingMultiply - rgb tinting value in 0xFFFFFF format */
	protected int myColor;
	private boolean myIsVisible;
	protected boolean myRenderable;

	private boolean myWorldVisible;
	protected boolean myWorldVisibleOutOfDate;
	private Rectangle myWorldClipRect;
	protected boolean myWorldClipRectOutOfDate;
	private float[] myCustomTransform;
	/**
	 * Row-major 3x3 affine matrix laid out as a,b,c / d,e,f / 0,0,1, with c and f holding the
	 * translation.
	 */
	protected final float[] myWorldTransform;
	protected boolean myWorldTransformOutOfDate;
	private float myWorldAlpha;
	protected boolean myWorldAlphaOutOfDate;
	
	private Signal onWorldTransformChange;
	private Signal onAddedToStage;
	private Signal onRemovedFromStage;

	protected boolean myUpdateIsEnable;
	
	protected boolean myColorTransformInvalid;
	protected float[] myColorTransform; // color multiplier
	protected float[] myCompositeColorTransform; // composite of parent and
													// our color transform
	private Signal onAdded;
	private Signal onRemoved;

	public Thread thread;
	
	private IThreadController myThreadController;

	public DisplayObject() {
		myX = 0;
		myY = 0;
		myScaleX = 1;
		myScaleY = 1;
		myPivotX = 0;
		myPivotY = 0;
		myRotation = 0;
		myClipRect = null;
		myAlpha = 1;
		myColor = 0;
		myIsVisible = true;
		myRenderable = false;
		
		hitArea = null;
		buttonMode = false;
		maskStencilFunction = 514;
		
		myWorldVisible = true;
		myWorldVisibleOutOfDate = true;
		myWorldClipRect = new Rectangle(0, 0, 0, 0);
		myWorldClipRectOutOfDate = true;
		myCustomTransform = null;
		myWorldTransform = Util.createMat3x3();
		myWorldTransformOutOfDate = true;
		myWorldAlpha = 1;
		myWorldAlphaOutOfDate = true;

		// when true, updateTransform() calls doUpdateTransform()
		myUpdateIsEnable = false;
		
		
		myColorTransformInvalid = false;

		// Records the creating thread; updateTransform compares against it to detect calls from
		// other threads.
		thread = Thread.currentThread();
		
		myThreadController = RsThreadManager.getThreadController(Thread.currentThread());
		// Construction requires a thread controller registered for the current thread and throws
		// otherwise.
		if (myThreadController == null)
			throw new RuntimeException("ThreadController not found for current thread=" + Thread.currentThread());
		
		// In beta builds, display objects may not be created on the Android main thread.
		if (D.beta) {
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				throw new RuntimeException("PIXI.DisplayObject created on main thread");
			}
		}
						
	}

	public void dispose() {
		if (!myIsDisposed) {
			// The flag is set before removeChild and doDispose run, so a repeated or re-entrant
			// dispose call does nothing.
			myIsDisposed = true;

			if (parent != null)
				parent.removeChild(this);
			
			doDispose();

			thread = null;
		}
	}

	protected void doDispose() {
	}

	protected void updateTransform() {
		// Reports only when not yet reported, when called off the creating thread, and when the
		// controller is not disposing. After dispose, thread is null, so any later call counts as
		// foreign.
		if (!ourReported && thread != Thread.currentThread() && !getThreadController().isDisposing()) {
			ourReported = true;
			D.severeStackTrace("DisplayObject.updateTransform() bad thread=" + Thread.currentThread() + ", myThread=" + thread + ", disposed=" + myIsDisposed + ", this...\n" + DisplayTrace.format(this));
		}
		
		if (myUpdateIsEnable)
			doUpdateTransform();
	}

	public boolean hitTest(float x, float y) {
		// Returns false when no hitArea is set; x and y are tested in whatever space hitArea is
		// expressed in.
		return hitArea != null && hitArea.containsCoords(x, y);
	}

	public void setVisible(boolean flag) {
		if (myIsVisible != flag) {
			myIsVisible = flag;
			invalidateWorldVisible();
		}
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public boolean isWorldVisible() {
		if (myWorldVisibleOutOfDate)
			updateWorldVisible();

		return myWorldVisible;
	}

	public float[] getWorldTransform() {
		if (myWorldTransformOutOfDate)
			updateWorldTransform();

		// Returns the internal array itself, so callers see later recomputations in place.
		return myWorldTransform;
	}

	public float getWorldAlpha() {
		if (myWorldAlphaOutOfDate)
			updateWorldAlpha();

		return myWorldAlpha;
	}

	
	
	protected void doStageAdded() {
	}
	
	protected void doStageRemoved() {
	}
	

	protected void setStage(Stage value) {
		// Logs a stack trace when stage membership changes on the main thread, unless the
		// controller is disposing; the change still goes ahead.
		if (android.os.Looper.getMainLooper().getThread() == Thread.currentThread() && !getThreadController().isDisposing())
			D.severeStackTrace("DisplayObject.setStage() bad thread=" + Thread.currentThread() + ", myThread=" + thread);
		

		if (stage != value) {
			if (value != null) {
				// On add, stage is assigned before doStageAdded and listeners run, so they can
				// read the new stage. On removal, listeners and doStageRemoved run while stage
				// still holds the old value.
				stage = value;
				doStageAdded();
				if (onAddedToStage != null)
					onAddedToStage.dispatch(null);
				
			}
			else {
				if (onRemovedFromStage != null)
					onRemovedFromStage.dispatch(null);
				doStageRemoved();
				stage = null;
			}
		}
	}
	
	public IThreadController getThreadController() {
		return myThreadController;
	}

	public void setX(float value) {
		// The update is skipped when the change is below EPS. A NaN value always passes this check
		// because comparisons with NaN are false, so it is stored and invalidates the transform.
		if (!(Math.abs(value - myX) < EPS)) {
			myX = value;
			invalidateWorldTransform();
		}
	}

	public float getX() {
		return myX;
	}

	public void setY(float value) {
		if (!(Math.abs(value - myY) < EPS)) {
			myY = value;
			invalidateWorldTransform();
		}
	}

	public float getY() {
		return myY;
	}

	public void setScaleX(float value) {
		if (!(Math.abs(value - myScaleX) < EPS)) {
			myScaleX = value;
			invalidateWorldTransform();
		}
	}

	public float getScaleX() {
		return myScaleX;
	}

	public void setScaleY(float value) {
		if (!(Math.abs(value - myScaleY) < EPS)) {
			myScaleY = value;
			invalidateWorldTransform();
		}
	}

	public float getScaleY() {
		return myScaleY;
	}

	public void setPivotX(float value) {
		if (!(Math.abs(value - myPivotX) < EPS)) {
			myPivotX = value;
			invalidateWorldTransform();
		}
	}

	public float getPivotX() {
		return myPivotX;
	}

	public void setPivotY(float value) {
		if (!(Math.abs(value - myPivotY) < EPS)) {
			myPivotY = value;
			invalidateWorldTransform();
		}
	}

	public float getPivotY() {
		return myPivotY;
	}

	public void setRotation(float value) {
		if (!(Math.abs(value - myRotation)<EPS)) {
			myRotation = value;
			invalidateWorldTransform();
		}
	}

	public float getRotation() {
		return myRotation;
	}

	public void setClipRect(Rectangle rect) {
		myClipRect = rect;
		invalidateWorldClipRect();
	}

	public Rectangle getWorldClipRect() {
		if (myWorldClipRectOutOfDate)
			updateWorldClipRect();

		return myWorldClipRect;
	}

	protected final void invalidateWorldTransform() {
		invalidateWorldTransform(false);
	}
	protected void invalidateWorldTransform(boolean sureOkIsOnStage) {
		myWorldTransformOutOfDate = true;
		// The world clip rectangle also goes stale, because updateWorldClipRect maps the local
		// clip through the world transform.
		myWorldClipRectOutOfDate = true;
	}

	protected void invalidateWorldAlpha() {
		myWorldAlphaOutOfDate = true;
	}

	protected void invalidateWorldClipRect() {
		myWorldClipRectOutOfDate = true;
	}

	protected void invalidateWorldVisible() {
		myWorldVisibleOutOfDate = true;
	}

	protected void updateWorldAlpha() {
		if (myWorldAlphaOutOfDate) {
			if (parent != null)
				myWorldAlpha = myAlpha * parent.getWorldAlpha();
			else
				myWorldAlpha = myAlpha;

			myWorldAlphaOutOfDate = false;
		}
	}

	protected void updateWorldTransform() {
		// A node with no parent gets the identity matrix, so its own position, scale and rotation
		// do not enter its world transform.
		if (parent == null) {
			// root case
			myWorldTransform[0] = 1;
			myWorldTransform[1] = 0;
			myWorldTransform[2] = 0;
			myWorldTransform[3] = 0;
			myWorldTransform[4] = 1;
			myWorldTransform[5] = 0;
			myWorldTransform[6] = 0;
			myWorldTransform[7] = 0;
			myWorldTransform[8] = 1;
		}
		else {
			// we are something inside
			float[] trans = parent.getWorldTransform();
			
			float a = trans[0];
			float b = trans[1];
			float c = trans[2];
			float d = trans[3];
			float e = trans[4];
			float f = trans[5];

			float a1, b1, c1, d1, e1, f1;
			// Only the first six entries of a custom transform are read, and they replace the
			// matrix otherwise built from position, scale, rotation and pivot.
			if (myCustomTransform != null) {
				 a1 = myCustomTransform[0];
				 b1 = myCustomTransform[1];
				 c1 = myCustomTransform[2];
				 d1 = myCustomTransform[3];
				 e1 = myCustomTransform[4];
				 f1 = myCustomTransform[5];
			}
			else {
				// standard way to transform this DisplayObject to parent
	
				// leave transformation as is if no changes
				float ca = 1, sa = 0;
				// Rotation is in radians. Zero skips sin and cos and keeps ca = 1, sa = 0.
				if (myRotation != 0) {
					float a00 = myRotation;
					sa = (float)Math.sin(a00);
					ca = (float)Math.cos(a00);
				}
				
				a1 = ca * myScaleX;
				b1 = -sa * myScaleY;
				// The translation is corrected so the pivot lands at (x, y). For example, with
				// scale 2, no rotation, pivotX 5 and x 10: a1 = 2 and c1 = 10 - 5*2 = 0, so local
				// point 5 maps to 2*5 + 0 = 10.
				c1 = myX - myPivotX * a1 - myPivotY * b1;
				d1 = sa * myScaleX;
				e1 = ca * myScaleY;
				f1 = myY - myPivotY * e1 - myPivotX * d1;
			}

			// multiply 'trans' with 'act'
	
			// matrix multiplication
			// m(a,b,c,d,e,f) = trans * act
			
			
			myWorldTransform[0] = a * a1 + b * d1; 
			myWorldTransform[1] = a * b1 + b * e1; 
			myWorldTransform[2] = a * c1 + b * f1 + c;
			myWorldTransform[3] = d * a1 + e * d1;
			myWorldTransform[4] = d * b1 + e * e1;
			myWorldTransform[5] = d * c1 + e * f1 + f;
		
			myWorldTransformOutOfDate = false;
			
			// Listeners are notified on every recomputation, not only when the values actually
			// differ.
			if (onWorldTransformChange != null)
				onWorldTransformChange.dispatch(null);
		}
	}

	protected void updateWorldClipRect() {
		if (myWorldClipRectOutOfDate) {
			// A node without a parent keeps whatever rectangle it last held, which is zero-sized
			// from construction.
			if (parent != null) {
				final Rectangle parentClip = parent.getWorldClipRect();
				// an empty parent clip rect means the parent does not clip
				if (parentClip.area() > 0) {
					if (myClipRect == null) {
						myWorldClipRect.x = parentClip.x;
						myWorldClipRect.y = parentClip.y;
						myWorldClipRect.width = parentClip.width;
						myWorldClipRect.height = parentClip.height;
					}
					else {
						// Intersects the parent clip with this node's clip in global space. For
						// example, parent x 0 width 100 with own global x 50 width 100 gives x 50
						// and width min(100, 150) - 50 = 50. If the two do not overlap, the width
						// or height comes out zero or negative.
						DisplayUtil.rectLocalToGlobal(this, myClipRect, myWorldClipRect);

						final float x2 = Math.max(parentClip.x, myWorldClipRect.x); // x
						final float y2 = Math.max(parentClip.y, myWorldClipRect.y); // y
						final float x1 = Math.min(parentClip.x + parentClip.width, myWorldClipRect.x + myWorldClipRect.width); // right
						final float y1 = Math.min(parentClip.y + parentClip.height, myWorldClipRect.y + myWorldClipRect.height); // bottom
						myWorldClipRect.x = x2;
						myWorldClipRect.y = y2;
						myWorldClipRect.width = x1 - x2;
						myWorldClipRect.height = y1 - y2;
					}
				}
				else {
					// parent does not clip, use own clip rect if any
					
					if (myClipRect != null) {
						DisplayUtil.rectLocalToGlobal(this, myClipRect, myWorldClipRect);
					}
					else {
						// A zero-area rectangle marks no clipping, which is the same test children
						// apply to this value.
						myWorldClipRect.x = 0;
						myWorldClipRect.y = 0;
						myWorldClipRect.width = 0;
						myWorldClipRect.height = 0;
					}
				}
			}

			myWorldClipRectOutOfDate = false;
		}
	}

	protected void updateWorldVisible() {
		if (myWorldVisibleOutOfDate) {
			if (parent != null)
				myWorldVisible = myIsVisible && parent.isWorldVisible();
			else
				myWorldVisible = myIsVisible;

			myWorldVisibleOutOfDate = false;
		}
	}

	protected void doUpdateTransform(){
		
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/**
	 * Custom transform matrix can be set outside of transform, position, scale,
	 * rotation, pivot. When it given, DisplayObject's position, scale, rotation
	 * are just ignored, their values leaving old values
	 */
	public void setCustomTransform(float[] value) {
		// Keeps the caller's array reference. If the array is later changed in place,
		// customTransformUpdated must be called for the change to be picked up.
		myCustomTransform = value;
		customTransformUpdated();
	}

	public float[] getCustomTransform() {
		return myCustomTransform;
	}

	public void customTransformUpdated() {
		invalidateWorldTransform();
	}

	public void dragged() {

	}

	public void setAlpha(float value) {
		if (!(Math.abs(value - myAlpha) < EPS)) {
			myAlpha = value;
			invalidateWorldAlpha();
		}
	}

	public float getAlpha() {
		return myAlpha;
	}

	public int getColor() {
		return myColor;
	}
	
	/**
	 * tintingMultiply - rgb tinting value in 0xFFFFFF format
	 */
	public void setColor(int value) {
		// Setting the same colour returns early without touching the colour transform.
		if (myColor != value) {
			myColor = value;
			float[] ta = requestColorTransform();
			// Entries 0 to 2 are zeroed, 3 is set to 1 and 7 to 0. Entries 4 to 6 take the red,
			// green and blue bytes scaled to 0..1; for example, 0xFF8000 gives 1, 128/255 ≈ 0.502
			// and 0.
			ta[0] = ta[1] = ta[2] = 0;
			ta[3] = 1;
			ta[4] = (((value) >> (16)) & 0xFF) / 255f;
			ta[5] = (((value) >> (8)) & 0xFF) / 255f;
			ta[6] = ((value) & 0xFF) / 255f;
			ta[7] = 0;
			updateColorTransform();
		}
	}

	public void setColorLight(final int van) {
		float[] ta = requestColorTransform();
		CtvUtil.colorLightTransform(ta, van);
		updateColorTransform();
	}

	public void setColorTransform(final float[] colorTransform) {
		// Null clears the transform. Otherwise one vector, allocated on first use, is reused to
		// hold the values.
		if (colorTransform == null)
			myColorTransform = null;
		else {
			if (myColorTransform == null) 
				myColorTransform = CtvUtil.createVector();
			
			CtvUtil.copy(colorTransform, myColorTransform);
		}
		
		updateColorTransform();
	}

	public void invalidateColorTransform() {
		myColorTransformInvalid = true;
	}
	
	public void applyColorTransform() {
		updateColorTransform();
	}
	
	/**
	 * This method must be implemented in order to deal with any color
	 * transform changes
	 */
	public void updateColorTransform() {

	}

	/**
	 * 
	 * @return myColorTransform - color multiplier
	 */
	public float[] getColorTransform() {

		return myColorTransform;
	}

	public float[] getCompositeColorTransform() {

		return myCompositeColorTransform;
	}

	/**
	 * Allocates the vector on first request and returns the live field. Callers that write into it
	 * must then call updateColorTransform or applyColorTransform for subclasses to react.
	 */
	public float[] requestColorTransform() {
		if (myColorTransform == null) {
			myColorTransform = CtvUtil.createVector();
		}
		return myColorTransform;
	}

	public Signal getOnAdded() {
		// Signals are created only on first request; the dispatch sites check for null, so objects
		// without listeners never allocate them.
		if (onAdded == null)
			onAdded = new Signal();
		
		return onAdded;
	}
	
	public void afterAdded() {
		// A sprite whose base texture is not registered with its texture manager is only logged;
		// adding continues.
		if ((this instanceof Sprite) && ((Sprite)this).getTexture() != null) {
			BaseTexture bt = ((Sprite)this).getTexture().getBaseTexture();
			if (!bt.getTextureManager().debugIsTextureRegistered(bt)) {
				D.severe("texture is not registered");
			}
		}
		doAdded();
		if (onAdded != null)
			onAdded.dispatch(null);
	}
	
	public Signal getOnRemoved() {
		if (onRemoved == null)
			onRemoved = new Signal();
		
		return onRemoved;
	}

	public Signal getOnWorldTransformChange() {
		if (onWorldTransformChange == null)
			onWorldTransformChange = new Signal();
		
		return onWorldTransformChange;
	}

	public void afterRemoved() {
		// Runs the subclass hook before listeners, in the same order as afterAdded.
		doRemoved();
		if (onRemoved != null)
			onRemoved.dispatch(null);
	}

	protected void doAdded() {
	}
	
	protected void doRemoved() {
	}

	public Signal getOnAddedToStage() {
		if (onAddedToStage == null)
			onAddedToStage = new Signal();
		
		return onAddedToStage;
	}
	
	public Signal getOnRemovedFromStage() {
		if (onRemovedFromStage == null)
			onRemovedFromStage = new Signal();

		return onRemovedFromStage;
	}
}
