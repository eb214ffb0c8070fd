/*
 * Lifecycle calls (init, attach, detach, dispose) run down the tree, and each is guarded by a flag
 * so a repeated call does nothing. A part added later catches up to its parent's state in add().
 * Attach places the dob, makes it the content when auto content is on, runs doStart once ever,
 * then doAttach, the children, and doAfterAttach. Detach undoes this with the children first, in
 * reverse order. Subclasses hook in through the do... methods, which are empty here.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.color.CtvUtil;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.CompositeTask;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.LightModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A node of the landscape's part tree. On attach a part finds its display object (dob) among the
 * children of its parent's content by its path (its name when no path), or makes an empty
 * container there; the children attach into this part's content. Model changes, play, layout,
 * parallax and special events go down the tree.
 */
public class LandscapePart {
	public String name;
	/**
	 * The child name looked up in the parent's content; when null, the name is used.
	 */
	protected String myPath;
	protected Landscape myLandscape;
	public YoStageModel stageModel;
	/**
	 * Sent after the part is detached.
	 */
	public Signal onDetach = new Signal();
	protected LandscapePart myParent;
	protected ArrayList<LandscapePart> myChildren = new ArrayList<LandscapePart>();
	/**
	 * Found or made on attach and usually dropped on detach.
	 */
	protected DisplayObject myDob;
	/**
	 * The container where children's dobs are looked up and made; children attach only while it is
	 * set.
	 */
	protected DisplayObjectContainer myContentDob;
	/**
	 * When true the content is the dob itself, otherwise the subclass sets it with setContentDob().
	 */
	protected boolean myIsAutoContentDob = true;
	protected boolean myIsInitialized = false;
	/**
	 * Set on the first attach and never reset, so doStart runs once per part even across
	 * reattaches.
	 */
	protected boolean myIsStarted = false;
	protected boolean myIsAttached = false;
	protected boolean myIsPlay = false;
	protected boolean myIsDisposed = false;
	/**
	 * Distance in metres as used for lighting; when NaN, a made container goes on top of the
	 * parent's content instead of being nested by distance.
	 */
	protected float myDistance = Float.NaN;
	/**
	 * NaN until set; doReflectParallax passes it to projectParallax.
	 */
	protected float myParallaxDistance = Float.NaN;
	/**
	 * Where the dob is put on attach, in vector units; NaN keeps it where it is.
	 */
	public float vectorX = Float.NaN;
	public float vectorY = Float.NaN;
	/**
	 * A dob the part made; detach removes it.
	 */
	protected DisplayObject myCreatedDob;
	/**
	 * Set once any part below this one has a parallax distance; the flag is pushed up through all
	 * ancestors.
	 */
	private boolean myIsParallaxSetInDescendant = false;
	/**
	 * The dob position right after attach placed it; parallax shifts from here, and detach puts a
	 * kept dob back here.
	 */
	private float myDobBaseX, myDobBaseY;

	public LandscapePart() {
		this(null, null);
	}

	public LandscapePart(String name) {
		this(name, null);
	}

	public LandscapePart(String name, String path) {
		this.name = name;
		myPath = path;
	}

	public void add(LandscapePart part) {
		part.myParent = this;
		myChildren.add(part);
		// Passing the flag up keeps every ancestor marked when a subtree with parallax is added.
		if (!Float.isNaN(part.myParallaxDistance) || part.myIsParallaxSetInDescendant) markParallaxSetInDescendant();
		// The new child catches up in order: landscape, then init (which needs the landscape),
		// then attach only if this part's content exists, then the play state.
		if (myLandscape != null) part.setLandscape(myLandscape);
		if (myIsInitialized) part.init();
		if (myIsAttached && myContentDob != null) part.attach();
		part.setPlay(myIsPlay);
	}

	public void remove(LandscapePart part) {
		// The child is detached but not disposed, so its dob leaves this part's content.
		if (part.myIsAttached) part.detach();
		myChildren.remove(part);
		part.myParent = null;
	}

	/**
	 * Removes and disposes all the child parts.
	 */
	public void removeAll() {
		// Takes parts from the end so a removal doesn't shift the rest; because remove() runs
		// first, dispose() no longer finds a parent to remove from.
		while (!myChildren.isEmpty()) {
			LandscapePart part = myChildren.get(myChildren.size() - 1);
			remove(part);
			part.dispose();
		}
	}

	public LandscapePart getParent() {
		return myParent;
	}

	public ArrayList<LandscapePart> getChildren() {
		return myChildren;
	}

	void setLandscape(Landscape landscape) {
		myLandscape = landscape;
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).setLandscape(landscape);
	}

	public final void init() {
		// Without a landscape the part stays uninitialised, and add() or a later init call can
		// retry.
		if (myIsInitialized || myLandscape == null) return;
		myIsInitialized = true;
		// stageModel is set only here, so the helpers that read it (lighting, sound) need init
		// first.
		stageModel = myLandscape.getStageModel();
		doInit();
		// A parent's doInit runs before its children's.
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).init();
	}

	public final void attach() {
		if (myIsAttached) return;
		doAttachDob();
		if (myDob != null) {
			// The vector position is scaled to dob units; for example, vectorX 100 at vector scale
			// 0.5 puts the dob at x 50.
			if (!Float.isNaN(vectorX)) myDob.setX(vectorX * getVectorScale());
			if (!Float.isNaN(vectorY)) myDob.setY(vectorY * getVectorScale());
			// The base is taken after vector placement, so parallax and detach work from the
			// placed position.
			myDobBaseX = myDob.getX();
			myDobBaseY = myDob.getY();
		}
		// A dob that isn't a container leaves the content null unless a subclass set the content
		// itself, and then the children never attach.
		if (myIsAutoContentDob && myDob instanceof DisplayObjectContainer) setContentDob((DisplayObjectContainer) myDob);
		// Set before the hooks so that a setContentDob call inside doAttach attaches the children
		// at once; attachChildren below then skips them through their own guard.
		myIsAttached = true;
		if (!myIsStarted) {
			myIsStarted = true;
			doStart();
		}
		doAttach();
		// Children attach after this part's doAttach, so they can find dobs in content the parent
		// has just filled.
		if (myContentDob != null) attachChildren();
		doAfterAttach();
	}

	public final void detach() {
		if (!myIsAttached) return;
		// Cleared first, so stageModelChange and layout stop reaching this part while it detaches.
		myIsAttached = false;
		// Children go first, the last added first, which reverses the attach order.
		detachChildren();
		doDetach();
		// Auto content is cleared before the dob goes; content a subclass set stays for that
		// subclass to clear.
		if (myIsAutoContentDob) setContentDob(null);
		doDetachDob();
		onDetach.dispatch(null);
	}

	private void attachChildren() {
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).attach();
	}

	private void detachChildren() {
		for (int i = myChildren.size() - 1; i >= 0; i--) myChildren.get(i).detach();
	}

	/**
	 * Finds the dob by path in the parent's content, or adds an empty container of that name there.
	 */
	protected void doAttachDob() {
		// A dob that is already set is kept as it is.
		if (myDob != null) return;
		DisplayObjectContainer parentContent = myParent != null ? myParent.getContentDob() : null;
		// With no parent content, the part attaches without a dob.
		if (parentContent == null) return;
		String path = myPath != null ? myPath : name;
		if (path == null) {
			// A part with neither path nor name shares its parent's content as its dob, and with
			// auto content as its content too.
			myDob = parentContent;
			return;
		}
		myDob = parentContent.getChildByName(path);
		if (myDob == null) {
			DisplayObjectContainer c = new DisplayObjectContainer();
			c.name = path;
			// Without a distance the new container goes on top of its siblings; with one, the
			// landscape nests it by that distance.
			if (Float.isNaN(myDistance)) parentContent.addChild(c);
			else {
				c.distance = myDistance;
				myLandscape.nestAtDistance(parentContent, c, myDistance);
			}
			myDob = c;
			// Remembered so that detach removes only containers this part made, never art it
			// found.
			myCreatedDob = c;
		}
	}

	protected void doDetachDob() {
		if (myCreatedDob != null) {
			if (myCreatedDob.parent != null) myCreatedDob.parent.removeChild(myCreatedDob);
			myDob = null;
			myCreatedDob = null;
		}
		else if (myDob != null) {
			// Found art is put back where attach left it, which undoes any parallax shift.
			myDob.setX(myDobBaseX);
			myDob.setY(myDobBaseY);
			// A part without a parent keeps its dob reference.
			if (myParent != null) myDob = null;
		}
	}

	/**
	 * New content: the children leave the old content and join the new one.
	 */
	protected void setContentDob(DisplayObjectContainer dob) {
		// The same content again changes nothing.
		if (myContentDob == dob) return;
		if (myContentDob != null) {
			// Children detach from the old content before the hook runs.
			detachChildren();
			doContentDetach();
		}
		myContentDob = dob;
		if (dob != null) {
			doContentAttach();
			// Before the part is attached, the children wait for attach() instead.
			if (myIsAttached) attachChildren();
		}
	}

	public final void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		if (myIsAttached) detach();
		// a disposed part leaves its parent (WalkingHorsesPart counts on it)
		if (myParent != null) myParent.remove(this);
		// Each child removes itself from this list while disposing, so counting down keeps every
		// index valid.
		for (int i = myChildren.size() - 1; i >= 0; i--) myChildren.get(i).dispose();
		// doDispose runs only after the whole subtree is gone.
		doDispose();
	}

	public void setPlay(boolean value) {
		// An unchanged value stops here, so the children aren't visited.
		if (myIsPlay == value) return;
		myIsPlay = value;
		doPlay(value);
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).setPlay(value);
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public final void stageModelChange(YoStageModelDelta delta) {
		// A detached part skips model changes for its whole subtree.
		if (!myIsAttached) return;
		doStageModelChange(delta);
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).stageModelChange(delta);
	}

	public final void contributePreloadTask(CompositeTask task, YoStage stage) {
		// Runs in any attach state: this part first, then the children in order.
		doContributePreloadTask(task, stage);
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).contributePreloadTask(task, stage);
	}

	public final void layout() {
		if (!myIsAttached) return;
		doLayout();
		for (int i = 0; i < myChildren.size(); i++) myChildren.get(i).layout();
	}

	/**
	 * The first part that handles the event stops it.
	 */
	public final boolean specialEvent(String type) {
		// Depth first: this part, then each child's subtree in turn.
		if (doSpecialEvent(type)) return true;
		for (int i = 0; i < myChildren.size(); i++) if (myChildren.get(i).specialEvent(type)) return true;
		return false;
	}

	public void setParallaxDistance(float value) {
		myParallaxDistance = value;
		// Marks the ancestors only; this part's own flag speaks of its descendants.
		if (myParent != null) myParent.markParallaxSetInDescendant();
	}

	public float getParallaxDistance() {
		return myParallaxDistance;
	}

	private void markParallaxSetInDescendant() {
		myIsParallaxSetInDescendant = true;
		if (myParent != null) myParent.markParallaxSetInDescendant();
	}

	public boolean isParallaxSetInDescendant() {
		return myIsParallaxSetInDescendant;
	}

	public final void reflectParallax() {
		// Affects only this part; the children are not visited.
		if (myIsAttached && getDob() != null) doReflectParallax();
	}

	/**
	 * Shifts the dob from its place by the land shift projected to the parallax distance.
	 */
	protected void doReflectParallax() {
		Point p = myLandscape.projectParallax(myParallaxDistance);
		// For example, base x 40 with a projected shift of -12 puts the dob at x 28; repeated
		// calls don't add up.
		myDob.setX(myDobBaseX + p.x);
		myDob.setY(myDobBaseY + p.y);
	}

	/**
	 * A display object for the key from the sprite tree of the nearest season book above.
	 */
	protected DisplayObject createDobForKey(String key) {
		// Reaching the root with no part that overrides this ends in an exception naming the key
		// and the part.
		if (myParent == null) throw new RuntimeException("no sprite tree for key=" + key + ", part=" + name);
		return myParent.createDobForKey(key);
	}

	protected void setDistanceColorTransform(DisplayObject dob, float distance) {
		setDistanceColorTransform(dob, distance, LightModel.MATERIAL_GROUND);
	}

	/**
	 * Lights the dob as the material at the distance (m) in the current light and air.
	 */
	protected void setDistanceColorTransform(DisplayObject dob, float distance, String material) {
		if (dob == null) return;
		// The per-thread array of the Stage is reused, so it is filled and applied straight away.
		float[] v = Stage.getThreadInstance().v;
		stageModel.findColorTransform(v, distance, material);
		CtvUtil.fill(dob, v);
	}

	public DisplayObject getDob() {
		return myDob;
	}

	public DisplayObjectContainer getContentDob() {
		return myContentDob;
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public ILandscapeHost getLandscapeHost() {
		return myLandscape.getHost();
	}

	/**
	 * Null without sound.
	 */
	public RsSoundManager getSoundManager() {
		return stageModel.soundManager;
	}

	public float getVectorScale() {
		return myLandscape.getVectorScale();
	}

	public void setDistance(float value) {
		myDistance = value;
	}

	public float getDistance() {
		return myDistance;
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	public String getName() {
		return name;
	}

	protected void doInit() {
	}

	protected void doStart() {
	}

	protected void doAttach() {
	}

	protected void doAfterAttach() {
	}

	protected void doDetach() {
	}

	protected void doContentAttach() {
	}

	protected void doContentDetach() {
	}

	protected void doDispose() {
	}

	protected void doPlay(boolean value) {
	}

	protected void doStageModelChange(YoStageModelDelta delta) {
	}

	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
	}

	protected void doLayout() {
	}

	protected boolean doSpecialEvent(String type) {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", name=" + name;
	}
}
