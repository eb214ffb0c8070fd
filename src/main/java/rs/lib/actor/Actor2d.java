/*
 * A display container around one content object that keeps its own logical x, y and z and maps
 * them to the superclass's screen position through an optional location transform or projector.
 * Changing z reprojects, rescales by the projector's z scale and, when enabled, moves the actor
 * among its siblings. The actor runs at most one script and can queue one more: runScriptSmooth
 * queues the request behind a running script, and the queued script starts when the current one
 * finishes normally or at the next controlPoint. A Ticker attached with setTicker drives script
 * ticks until dispose.
 */
package rs.lib.actor;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.Projector2d;
import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.script.Script;
import rs.lib.time.Ticker;

public class Actor2d extends DisplayObjectContainer {
	public Object data;
	private boolean myIsDisposed;
	private Actor2dLocationTransform myLocationTransform;
	public Projector2d projector;
	/**
	 * Registered only through setTicker; it forwards the ticker's last frame delta in milliseconds
	 * to tick and ignores ticks once disposed.
	 */
	private EventListener onTickerTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (!myIsDisposed) {
				if (myTicker == null)
					throw new RuntimeException("myTicker is null in "
							+ myContent.name);
				long dt = myTicker.lastDeltaMs;
				tick(dt);
			}
		}
	};

	private Script myNextScript;
	protected Script myScript;
	public static final String EVENT_DISPOSED = "disposed";
	public static final String EVENT_CONTROL_POINT = "controlPoint";

	public Signal onControlPoint = new Signal();

	protected float myX = 0, myY = 0, myZ = 0;

	private float myWidth = 0, myHeight = 0;

	// location speed
	public float xSpeed = 0, ySpeed = 0, zSpeed = 0;

	// location acceleration
	public float xAccel = 0;

	// target location speed
	public float xTargetSpeed = 0;

	private float myScaleX = 1, myScaleY = 1;
	protected boolean myFlipX = false;
	/**
	 * updateDobScale mirrors the content when myFlipX differs from whether these two directions
	 * differ: with myFlipX false, direction 2 and mcDirection 2 give scale x of +1, while
	 * direction 1 gives -1.
	 */
	private int myDirection = 2;
	private int myMcDirection = 2;
	private boolean myIsPlay = true;

	protected DisplayObject myContent;

	public Signal onFlipX = new Signal();
	private boolean myIsIdle = false;

	public Actor2d(DisplayObject dob) {
		if (dob == null)
			throw new RuntimeException("dob is null");
		myContent = dob;
		addChild(dob);

		onControlPoint = new Signal();
		onDisposed = new Signal();
	}

	public Signal onDisposed;

	@Override
	protected void doDispose() {
		// The flag is set first so a tick arriving during teardown is ignored, and the disposed
		// signal is dispatched only after the ticker and scripts are released.
		myIsDisposed = true;

		if (myTicker != null) {
			setTicker(null);
		}

		if (myNextScript != null)
			myNextScript = null;

		if (myScript != null) {
			if (myScript.isRunning())
				myScript.cancel();
			myScript = null;
		}

		Actor2dEvent event = new Actor2dEvent(EVENT_DISPOSED, this);
		onDisposed.dispatch(event);
	}

	@Override
	protected void doAdded() {
		if (myIsZOrderUpdateEnabled)
			updateZOrder();
		super.doAdded();
	}

	@Override
	protected void doRemoved() {
		super.doRemoved();
	}

	@Override
	public void setX(float value) {
		// Unchanged values skip reprojection. A location transform takes priority over the
		// projector, and with neither the screen x equals the logical x.
		if (myX == value)
			return;

		myX = value;

		if (myLocationTransform != null)
			myLocationTransform.updateDisplayObjectLocation(this);
		else {
			if (projector != null)
				super.setX(projector.projectX(myX, myZ));
			else
				super.setX(value);
		}

	}

	@Override
	public float getX() {
		return myX;
	}

	@Override
	public void setY(float value) {
		if (myY == value)
			return;

		myY = value;

		if (myLocationTransform != null)
			myLocationTransform.updateDisplayObjectLocation(this);
		else {
			if (projector != null)
				super.setY(projector.projectY(myY, myZ));
			else
				super.setY(value);
		}
	}

	@Override
	public float getY() {
		return myY;
	}

	/**
	 * Converts a screen x back to a logical x at the current z, so a later getScreenX returns
	 * about this value.
	 */
	public void setScreenX(float value) {
		if (projector != null)
			setX(projector.getXForScreenX(value, myZ));
		else
			setX(value);
	}

	/**
	 * getX is overridden to return the logical value, so the projected screen value comes from the
	 * superclass.
	 */
	public float getScreenX() {
		return super.getX();
	}

	public void setScreenY(float value) {
		if (projector != null)
			setY(projector.getYForScreenYAndZ(value, myZ));
		else
			setY(value);
	}

	public float getScreenY() {
		return super.getY();
	}

	/**
	 * Writes the screen position directly; the next setX, setY or setZ reprojection overwrites it.
	 */
	public void setDobX(float value) {
		super.setX(value);
	}

	public void setDobY(float value) {
		super.setY(value);
	}

	public void setZ(float value) {
		if (myZ == value)
			return;

		myZ = value;

		// Both screen coordinates depend on z, so both are recomputed. Only the projector is used
		// here, not a location transform.
		if (projector != null) {
			super.setX(projector.projectX(myX, myZ));
			super.setY(projector.projectY(myY, myZ));
		}

		if (myIsZOrderUpdateEnabled)
			updateZOrder();

		updateDobScale();
	}

	public float getZ() {
		return myZ;
	}

	public void reflectZ() {
		updateZOrder();
		updateDobScale();
	}

	/**
	 * Keeps siblings ordered by descending z around this actor, assuming the rest are already
	 * sorted. The first scan walks toward index 0 while this z is greater than the neighbour's,
	 * the second walks toward the end while it is smaller. Invisible children and non-actors whose
	 * pseudoZ is NaN are skipped without ending a scan. Example: sibling z values [5, 2, this 3]:
	 * the backward scan passes 2, stops at 5, and the actor is re-added at index 1, giving [5, 3,
	 * 2].
	 */
	public void updateZOrder() {
		if (parent == null)
			return;

		DisplayObjectContainer p = parent;
		int index = p.children.indexOf(this); // ###opt
		if (index == -1)
			D.severe("child is not inside parent");
		int increment = -1;
		int endIndex = 0;
		int resIndex = index;
		Actor2d a2d;
		float z2 = 0;
		for (int i = index; i != endIndex; i += increment) { // ###opt should
																// find parent
																// by
																// precalculated
																// index
			DisplayObject disp = p.getChildAt(i - 1);

			if (!disp.isVisible())
				continue;

			a2d = disp instanceof Actor2d ? (Actor2d) disp : null;
			if (a2d != null)
				z2 = a2d.getZ();
			else {
				if (disp != null) {
					if (Float.isNaN(disp.pseudoZ))
						continue;
					z2 = disp.pseudoZ;
				} else
					continue;
			}

			if (myZ > z2)
				resIndex = i - 1;
			else
				break;
		}

		// The forward scan stops before the last index because it reads child i + 1.
		endIndex = p.children.size() - 1;
		increment = 1;
		for (int i = index; i != endIndex; i += increment) {
			DisplayObject disp = p.getChildAt(i + 1);

			if (!disp.isVisible())
				continue;

			a2d = disp instanceof Actor2d ? (Actor2d) disp : null;
			if (a2d != null)
				z2 = a2d.getZ();
			else {
				if (disp != null) {
					if (Float.isNaN(disp.pseudoZ))
						continue;
					z2 = disp.pseudoZ;
				} else {
					resIndex = i + 1;
					continue;
				}
			}

			if (myZ < z2)
				resIndex = i + 1;
			else
				break;
		}

		if (index != resIndex) {
			p.addChildAt(this, resIndex);
		}

	}

	/**
	 * Scale x is negated when mirrored, and both axes are multiplied by the projector's scale for
	 * the current z.
	 */
	public void updateDobScale() {
		boolean flipX = false;

		flipX = !((myFlipX && myDirection != myMcDirection)
				|| (!myFlipX && myDirection == myMcDirection));

		float s = 1;

		if (projector != null) {
			s = projector.getZScale(myZ);
		}

		super.setScaleX((flipX ? -1 : 1) * (myScaleX * s));
		super.setScaleY(myScaleY * s);
	}

	public void setScale(float scale) {
		myScaleX = myScaleY = scale;
		updateDobScale();
	}

	public float getScale() {
		return myScaleX;
	}

	@Override
	public void setScaleX(float value) {
		myScaleX = value;

		updateDobScale();
	}

	@Override
	public void setScaleY(float value) {
		myScaleY = value;

		updateDobScale();
	}

	public void setWidth(float value) {
		myWidth = value;
	}

	public float getWidth() {
		return myWidth;
	}

	public void setHeight(float value) {
		myHeight = value;
	}

	public float getHeight() {
		return myHeight;
	}

	public float getZScale() {
		return projector != null ? projector.getZScale(myZ) : 1;
	}

	public boolean isFlipX() {
		return myFlipX;
	}

	public void setFlipX(boolean value) {
		if (myFlipX != value) {
			myFlipX = value;

			updateDobScale();

			if (onFlipX != null)
				onFlipX.dispatch(null);
		}
	}

	/**
	 * Moves the tick listener from the old ticker to the new one; null just detaches.
	 */
	public void setTicker(Ticker ticker) {
		if (myTicker != ticker) {
			if (myTicker != null)
				myTicker.onTick.remove(onTickerTick);
			myTicker = ticker;
			if (myTicker != null)
				myTicker.onTick.add(onTickerTick);
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value)
			return;

		myIsPlay = value;

		if (myScript != null)
			myScript.setPlay(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void runScript(Script script) {
		runScriptImpl(script, false);
	}

	public void runScriptSmooth(Script script) {
		runScriptImpl(script, true);
	}

	/**
	 * Asking for the script already queued, or with no queue the current one, does nothing. Any
	 * queued script is cancelled first. With nothing running the script starts at once; otherwise
	 * a plain request, or a smooth one while idle, cancels the current script and starts this one,
	 * and a smooth request while busy is queued.
	 */
	private void runScriptImpl(Script script, boolean smooth) {

		boolean isAlreadyInProgress = myNextScript != null ? myNextScript == script
				: myScript == script;
		if (isAlreadyInProgress)
			return;

		// cancel next script if exists
		if (myNextScript != null) {
			Script temp = myNextScript;
			myNextScript = null;
			temp.cancel();
		}

		// nothing is running, start right away
		if (myScript == null || !myScript.isRunning()) {
			startScript(script);
			return;
		}

		boolean isSmooth = smooth;

		if (isSmooth && isIdle()) {
			isSmooth = false;
		}

		if (!isSmooth) {
			// Clearing myScript before cancel means a finish event from the old script no longer
			// matches myScript and cannot start anything.
			Script temp = myScript;
			myScript = null;
			temp.cancel();
			startScript(script);
		} else {
			myNextScript = script;
		}
	}

	private void startScript(Script script) {
		if (myScript != null) {
			Script temp = myScript;
			// The listener is removed before cancelling, so the old script's finish does not reach
			// onScriptFinish; the new script inherits the actor's play state.
			myScript.onFinishSignal.remove(onScriptFinish);
			myScript = null;
			temp.cancel();
		}

		myScript = script;
		myScript.onFinishSignal.add(onScriptFinish);
		myScript.setPlay(myIsPlay);
		myScript.start();
	}

	/**
	 * Finish events from scripts no longer current are ignored. A cancelled finish clears myScript
	 * but leaves the queue, and a normal finish starts the queued script.
	 */
	private EventListener onScriptFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Script script = ((Script.ScriptEvent) event).script;

			script.onFinishSignal.remove(onScriptFinish);

			if (myScript != script)
				return;

			myScript = null;

			if (script.isCancelled())
				return;

			if (myNextScript != null) {
				script = myNextScript;
				myNextScript = null;

				if (script.isCancelled()) {
				}

				startScript(script);
			}
		}
	};

	public void setDirection(int value) {
		myDirection = value;

		updateDobScale();
	}

	public int getDirection() {
		return myDirection;
	}

	public void setMcDirection(int value) {
		myMcDirection = value;

		updateDobScale();
	}

	/**
	 * Directions 2 and 3 give +1, every other value gives -1.
	 */
	public int getDirectionSign() {
		return myDirection == 2 || myDirection == 3 ? 1
				: -1;
	}

	public void controlPoint() {
		handleControlPoint();
	}

	/**
	 * The signal goes out first. A queued script then replaces the current one only if the current
	 * one is running and cancelling it left myScript null, which onScriptFinish does when it
	 * handles that finish; otherwise the queue is kept.
	 */
	private void handleControlPoint() {
		onControlPoint.dispatch(null);
		if (myNextScript != null) {
			if (myScript != null) {
				if (!myScript.isRunning())
					return;
				myScript.cancel();
				if (myScript != null)
					return;
			}
			Script script = myNextScript;
			myNextScript = null;
			startScript(script);
		}
	}

	public void setIdle(boolean value) {
		myIsIdle = value;
	}

	public boolean isIdle() {
		return myIsIdle;
	}

	public DisplayObject getContent() {
		return myContent;
	}

	public DisplayObjectContainer getContainer() {
		return (DisplayObjectContainer) myContent;
	}

	/**
	 * The transform must be non-null because it is applied immediately; passing the one already
	 * set does nothing.
	 */
	public void setLocationTransform(Actor2dLocationTransform transform) {
		if (myLocationTransform == transform)
			return;
		myLocationTransform = transform;
		myLocationTransform.updateDisplayObjectLocation(this);
	}

	@Override
	public boolean isDisposed() {
		return myIsDisposed;
	}

	protected Ticker myTicker;

	public void tick(float dt) {
		if (myScript != null)
			myScript.tick(dt);
	}

	public Script getScript() {
		return myScript;
	}

	private boolean myIsZOrderUpdateEnabled = false;

	/**
	 * Only gates the automatic reorder in doAdded and setZ; reflectZ reorders regardless.
	 */
	public void setZOrderUpdateEnabled(boolean value) {
		if (myIsZOrderUpdateEnabled == value)
			return;

		myIsZOrderUpdateEnabled = value;

	}

	public void autoSizeAndHitArea() {

		autoSizeAndHitArea(-1, -1);
	}

	/**
	 * Passing -1 selects 30 density-scaled pixels. Width and height keep the measured size, but
	 * the centred hit area is widened to the minimum divided by the actor's scale, so the minimum
	 * holds on screen: density 2 and scale 0.5 give a 60 px minimum and a 120-unit hit area.
	 */
	public void autoSizeAndHitArea(int minWidth, int minHeight) {

		if (minWidth == -1)
			minWidth = (int) (DeviceProfile.density * 30);
		if (minHeight == -1)
			minHeight = (int) (DeviceProfile.density * 30);

		Point size = new Point();
		DisplayUtil.findSize(this, size);

		this.setWidth(size.x);
		this.setHeight(size.y);

		size.x = Math.max(size.x, minWidth / this.getScale());
		size.y = Math.max(size.y, minHeight / this.getScale());

		this.hitArea = new Rectangle(-size.x / 2, -size.y / 2, size.x, size.y);
	}
}
