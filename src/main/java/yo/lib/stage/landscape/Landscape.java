/*
 * Lays out a land part and a sky model inside a viewport, keeps the land's scale, scroll and
 * parallax offsets, and builds horse and cow movie clip sources from texture atlases when first
 * asked for. The constructor creates the root and land parts, init stores the stage and info and
 * prepares the atlas tasks, and attach subscribes to stage model, info and option changes that
 * detach removes again. doLayout sizes the land and the sky, then updateScrollShift and
 * onParallaxChange push new offsets down the part tree. Subclasses add behaviour through the empty
 * do* hooks.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.Range;
import rs.lib.display.DisplayUtil;
import rs.lib.display.MovieClipSetSource;
import rs.lib.display.RsBox;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Point;
import rs.lib.pixi.Texture;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

import yo.lib.animals.horse.Horse;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.ILandscapeModel;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.sky.model.SkyModel;

public class Landscape extends RsBox implements ILandscapeModel {
	/**
	 * Equals about 1.333; it is the starting value of myFlashScale, which getVectorScale returns.
	 */
	public static final float DEFAULT_FLASH_SCALE = 1 / 0.75f;
	public LandscapeInfo info;
	public String dir;
	/**
	 * Optional subdirectory of dir with the dpi specific textures.
	 */
	public String textureDpiDir;
	/**
	 * Changed only through setContentError, which dispatches onContentErrorChange only when a
	 * different exception object is stored.
	 */
	private Exception myContentError;
	/**
	 * Contains 0 (horse) and 1 (cow) texture atlas tasks.
	 */
	private TextureAtlasLoadTask[] myHorseAtlasTasks;
	/**
	 * Horse and cow movie clip sources, created on request.
	 */
	private MovieClipSetSource[] myHorseSources;
	protected ILandscapeHost myHost;
	/**
	 * Runs the subclass hook before the root part sees the delta; any exception from either is
	 * caught here and reported through D.crash with its stack trace.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			try {
				doStageModelChange(delta);
				myRootPart.stageModelChange(delta);
			}
			catch (Exception e) {
				D.crash("Landscape.onStageModelChange(), landscape=" + this + ", errorId=" + e.getMessage() + "\nstack trace...\n" + RsUtil.formatStackTrace(e));
			}
		}
	};
	/**
	 * Calls doInfoChange() and invalidates when info changed.
	 */
	private EventListener onInfoChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LandscapeInfoDelta delta = (LandscapeInfoDelta)((DeltaEvent)event).delta;
			doInfoChange(delta);
			invalidate();
		}
	};
	/**
	 * Call doOptionsChange()
	 */
	private EventListener onOptionsChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			doOptionsChange();
		}
	};
	public Signal onContentErrorChange = new Signal();
	public Signal onHostEvent = new Signal();
	public Signal onSeasonLoadFinish = new Signal();
	/**
	 * Optional skyline, used to check whether the sun is covered by the land
	 */
	public SkyLine skyLine = null;
	/**
	 * Converts pseudoZ of a display object into distance in nestAtDistance()
	 */
	public float pixelsPerMeter = 1;
	private float myFlashScale = DEFAULT_FLASH_SCALE;
	/**
	 * Scale of the land part on screen
	 */
	protected float myLandScale = 1;
	/**
	 * Largest land shift from parallax rotation; doLayout widens or lowers the land by it so a
	 * shifted land does not expose its edges, and setParallaxRotation scales it by a sine.
	 */
	private Point myParallaxRotationLandMaxShiftVector = new Point(40, 10);
	/**
	 * Current rotation shift written by setParallaxRotation and read by projectParallax.
	 */
	private Point myParallaxRotationLandShiftVector = new Point(0, 0);
	/**
	 * Share of the scroll offset that goes into the distance-scaled parallax shift instead of the
	 * plain scroll; updateScrollShift splits the offset with it.
	 */
	private float myParallaxPercentOfScroll = 0;
	/**
	 * With myParallaxDistanceToLand, forms the distance ratio in projectParallax.
	 */
	private float myParallaxFocalLength = 1;
	private float myParallaxDistanceToLand = 500;
	/**
 * What offset to stick onto the land in order to place camera into its center
 */
	private float myScrollX = 0;
	/**
	 * Parallax part of the scroll in land units; projectParallax multiplies it by the distance
	 * ratio.
	 */
	private float myParallaxScrollLandShiftX = 0;
	/**
	 * Scroll position where 0.5 centers the land; updateScrollShift multiplies the scrollable
	 * width by (ratio - 0.5), so 0 and 1 move by half of it to either side.
	 */
	private float myScrollXRatio = 0;
	/**
	 * Reused by every projectParallax call, so a returned point is overwritten by the next call.
	 */
	private Point myParallaxProjectResult = new Point();
	/**
	 * Used in doGetSunShineThroughLevel
	 */
	private Point myTempPoint = new Point();
	/**
	 * Number of season loads started and not yet finished; isSeasonLoading is true while it is
	 * non-zero.
	 */
	private int mySeasonLoadRequestCounter = 0;
	protected YoStage myYoStage;
	/**
	 * The viewport width
	 */
	private float myViewportWidth;
	/**
	 * The viewport height
	 */
	private float myViewportHeight;
	/**
	 * Non-null, right after creation.
	 */
	protected LandscapeRootPart myRootPart;
	/**
	 * Non-null, right after creation.
	 */
	protected LandPart myLandPart;

	/**
	 * Creates the root and land parts here, so getRootPart and getLand return non-null before
	 * init; the viewport starts at 200 by 200 until setViewport is called.
	 */
	public Landscape () {
		super();
		myIsPlay = false;
		myViewportWidth = 200;
		myViewportHeight = 200;
		myRootPart = new LandscapeRootPart(this);
		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
	}

	/**
	 * Must run before attach, because getStageModel reads myYoStage, which is set here. The atlas
	 * tasks are only created here; requestHorseSource starts them on first use.
	 */
	public final void init (YoStage yostage, LandscapeInfo info) {
		myYoStage = yostage;
		this.info = info;
		dir = info.getDirUrl();
		myLandScale = 1;
		int dpiId = -1;
		// Devices with ui dpi id 2, 3 or 4 load atlases at dpi id 3; all others pass -1.
		if (DeviceProfile.uiDpiId == 4 || DeviceProfile.uiDpiId == 3 || DeviceProfile.uiDpiId == 2) {
			dpiId = 3;
		}
		myHorseAtlasTasks = new TextureAtlasLoadTask[2];
		myHorseSources = new MovieClipSetSource[2];
		TextureAtlasLoadTask task = new TextureAtlasLoadTask(yostage.getRenderer(), "horse");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[0] = task;
		task = new TextureAtlasLoadTask(yostage.getRenderer(), "cow");
		task.dpiId = dpiId;
		task.filtering = 1;
		myHorseAtlasTasks[1] = task;
		// The root part is initialized before doInit, so a subclass hook finds its parts ready.
		myRootPart.init();
		doInit();
	}

	protected void doInit () {
		// does nothing
	}

	/**
	 * The root part adds its subtasks before the subclass hook adds its own; the name joins the
	 * task's default name with this landscape's name.
	 */
	public final Task createPreloadTask (YoStage stage) {
		CompositeTask result = new CompositeTask();
		result.setName(result.getName() + "Landscape, " + name);
		myRootPart.contributePreloadTask(result, stage);
		doContributePreloadTask(result, stage);
		return result;
	}

	@Override
	protected void doDispose () {
		// Disposes only the atlases that were loaded and the sources that were built, then clears
		// both arrays.
		TextureAtlas a = myHorseAtlasTasks[0].getAtlas();
		if (a != null) a.dispose();
		a = myHorseAtlasTasks[1].getAtlas();
		if (a != null) a.dispose();
		myHorseAtlasTasks = null;
		MovieClipSetSource s = myHorseSources[0];
		if (s != null) s.dispose();
		s = myHorseSources[1];
		if (s != null) s.dispose();
		myHorseSources = null;
		super.doDispose();
	}

	@Override
	protected void doContentPlay (boolean value) {
		myRootPart.setPlay(value);
	}

	public final void attach (ILandscapeHost host) {
		attach(host, null);
	}

	/**
	 * The host is stored and a layout invalidated before the hooks run. Info listeners are added
	 * only when info is passed, so attach(host) leaves the info from init without them.
	 */
	public final void attach (ILandscapeHost host, LandscapeInfo info) {
		myHost = host;
		invalidate();
		doAttach();
		myRootPart.attach();
		if (info != null) {
			this.info = info;
			info.onChange.add(onInfoChange);
			info.getOptions().onChange.add(onOptionsChange);
		}
		getStageModel().onChange.add(onStageModelChange);
	}

	/**
	 * Unsubscribes from the stage model and info first, so no change events reach a detached root
	 * part; the host is cleared before doDetach runs.
	 */
	public final void detach () {
		getStageModel().onChange.remove(onStageModelChange);
		if (info != null) {
			info.onChange.remove(onInfoChange);
			info.getOptions().onChange.remove(onOptionsChange);
		}
		myRootPart.detach();
		myHost = null;
		doDetach();
	}

	@Override
	protected void doBeforeChildrenDispose () {
		myRootPart.dispose();
	}

	protected void doContributePreloadTask (CompositeTask task, YoStage stage) {
		// does nothing
	}

	protected void doAttach () {
		// does nothing
	}

	protected void doDetach () {
		// does nothing
	}

	protected void doStageModelChange (YoStageModelDelta delta) {
		// does nothing
	}

	public final void setViewport (float w, float h) {
		// An unchanged size returns without invalidating; a NaN size is logged and the previous
		// viewport kept.
		if (myViewportWidth == w && myViewportHeight == h) return;
		if (Float.isNaN(w) || Float.isNaN(h)) {
			D.severe("Landscape.setViewWidth(), unexpected input, viewportWidth=" + w + ", viewportHeight=" + h);
			return;
		}
		myViewportWidth = w;
		myViewportHeight = h;
		invalidate();
	}

	public float getViewportWidth () {
		return myViewportWidth;
	}

	public float getViewportHeight () {
		return myViewportHeight;
	}

	@Override
	protected void doLayout () {
		boolean isPortrait;
		boolean skyonly;
		float s;
		float shift = 0;
		// Layout runs only when the content is visible, a host is set and the land part is
		// attached; otherwise sizes stay as they were.
		if (isContentVisible() && getHost() != null && getLand().isAttached()) {
			isPortrait = myViewportWidth < myViewportHeight;
			// A StubLandscape, or a land whose width or height is -1, is laid out as sky only.
			skyonly = (!(this instanceof StubLandscape) && getLand().getWidth() != -1 && getLand().getHeight() != -1) ? false : true;
			SkyModel skyModel = getHost().getStageModel().getSkyModel();
			if (skyonly) {
				// No land to show, the sky fills the viewport
				if (skyModel != null) {
					// The sky is scaled so its default width covers the longer viewport side; its
					// height in sky units is the viewport height divided by that scale, unless the
					// info gives a horizon level.
					s = Math.max(myViewportWidth, myViewportHeight) / SkyModel.DEFAULT_WIDTH;
					skyModel.setScale(s);
					skyModel.setLocation(0, 0);
					float dh = myViewportHeight / s;
					int level = info.getHorizonLevel();
					if (level != -1) dh = level;
					skyModel.setSize(myViewportWidth / s, dh);
				}
				// With no land the reported size is the viewport, and onResize fires only when
				// that size changes.
				if (myWidth != myViewportWidth || myHeight != myViewportHeight) {
					myWidth = myViewportWidth;
					myHeight = myViewportHeight;
					onResize.dispatch(null);
				}
			}
			else {
				myLandScale = 1;
				int w;
				int h;
				int y;
				// Sky case: in landscape the land width minus twice the parallax margin is fitted
				// to the end of the stage width range. For a 1000 wide land, a margin of 40 and a
				// range end of 1840, the scale is 1840 / 920 = 2. In portrait a given portrait x
				// range fits the viewport width instead.
				if (wantSky()) {
					float x = myYoStage.isParallaxEnabled() ? myParallaxRotationLandMaxShiftVector.x : 0;
					float landWidth = myLandPart.getWidth();
					if (!isPortrait) landWidth -= x * 2;
					myLandScale = getYoStage().getWidthRange().getEnd() / landWidth;
					if (isPortrait) {
						Range r = info.getPortraitXRange();
						if (r != null) {
							myLandScale = myViewportWidth / (r.getEnd() - r.getStart());
						}
					}
					s = myLandScale;
					w = (int)(myLandPart.getWidth() * s);
					int landHeight = (int)(myLandPart.getHeight() * s);
					// y1 becomes the screen row of the sky's lower edge. Example: viewport height
					// 800, scaled land height 600, horizon 200: y3 = 800 - 600 + 200 = 400, so
					// with no sky level range h = 600 - 200 + 400 = 800. A range clamps y3 to at
					// least horizon plus its start and caps y1 at horizon plus its end.
					int y1 = (int)myViewportHeight;
					int y2 = myLandPart.getSkyHorizonLevel();
					if (y2 != -1) {
						y2 = (int)(y2 * s);
						int y3 = y1 - landHeight + y2;
						if (myLandPart.getSkyLevelRange() != null) {
							int minY = (int)(y2 + myLandPart.getSkyLevelRange().getStart() * s);
							y1 = (int)(y2 + myLandPart.getSkyLevelRange().getEnd() * s);
							if (y3 < minY) y3 = minY;
							if (y3 <= y1) y1 = y3;
						}
						else {
							y1 = y3;
						}
						h = landHeight - y2 + y1;
					}
					else {
						h = landHeight;
					}
					if (myYoStage.isParallaxEnabled()) {
						shift = myParallaxRotationLandMaxShiftVector.y * s;
					}
					// Land goes down by the parallax shift, so its bottom edge stays out of screen
					y = (int)(myViewportHeight - landHeight + shift);
					// The sky reaches twice the vertical shift lower, so parallax cannot open a
					// gap, but never below the land's horizon on screen at y2 + y.
					int skyHeight = (int)(y1 + shift * 2);
					if (skyHeight > y2 + y) skyHeight = y2 + y;
					if (skyModel != null) {
						// The sky takes the land's scaled width, so its scale is w over its
						// default width and its size is given in sky units.
						float s1 = w / SkyModel.DEFAULT_WIDTH;
						skyModel.setScale(s1);
						skyModel.setSize(w / s1, skyHeight / s1);
						skyModel.setSunAzimuthWidth(getYoStage().getWidthRange().getStart() / s1);
					}
				}
				else {
					// No-sky case: the land covers the viewport plus the parallax margin. Here
					// myLandScale is still 1, so the shift is the unscaled maximum. Example
					// without parallax: viewport 800x600, land 1000x500 gives max(0.8, 1.2) = 1.2,
					// a 1200x600 land at y 0.
					float parallaxWidth;
					if (myYoStage.isParallaxEnabled()) {
						parallaxWidth = myParallaxRotationLandMaxShiftVector.x;
						shift = myParallaxRotationLandMaxShiftVector.x * myLandScale;
					}
					else {
						parallaxWidth = 0;
					}
					float viewWidth = myViewportWidth;
					if (!isPortrait) viewWidth += parallaxWidth * 2;
					float viewHeight = myViewportHeight + shift * 2;
					myLandScale = Math.max(viewWidth / myLandPart.getWidth(), viewHeight / myLandPart.getHeight());
					w = (int)(myLandPart.getWidth() * myLandScale);
					h = (int)(myLandPart.getHeight() * myLandScale);
					y = (int)(myViewportHeight - h + shift);
				}
				myLandPart.getDob().setX(0);
				myLandPart.getDob().setY(y);
				myLandPart.getDob().setScaleX(myLandScale);
				myLandPart.getDob().setScaleY(myLandScale);
				boolean hasDirt = false;
				// The size is stored before the root part lays out, and the resize event fires
				// after, so listeners see laid-out parts.
				if (myWidth != w || myHeight != h) {
					hasDirt = true;
				}
				if (hasDirt) {
					myWidth = w;
					myHeight = h;
				}
				if (myRootPart.isStarted()) {
					myRootPart.layout();
				}
				if (hasDirt) {
					Event event = new Event("resize");
					onResize.dispatch(event);
				}
				// Scale and viewport both change the scrollable width, so the scroll offsets and
				// the parts' parallax are rebuilt after each layout.
				updateScrollShift(); // paralax scroll
				onParallaxChange();
			}
		}
	}

	protected void doInfoChange (LandscapeInfoDelta delta) {
		// does nothing
	}

	protected void doOptionsChange () {
		// does nothing
	}

	// Options
	@Override
	public boolean wantSky () {
		return true;
	}

	@Override
	public boolean wantSkyMist () {
		return true;
	}

	@Override
	public boolean wantMist () {
		return false;
	}

	/**
	 * Returns the part of the sun disc that is not covered by the land, from 0 to 1
	 * @param x
	 * @param y
	 * @param radius
	 * @return
	 */
	@Override
	public float getSunShineThroughLevel (float x, float y, float radius) {
		return doGetSunShineThroughLevel(x, y, radius);
	}

	/**
 * Checks 8 points on the sun circle against the land level and the skyline.
 */
	protected float doGetSunShineThroughLevel (float x, float y, float radius) {
		// Eight points on the circle, 45 degrees apart, are tested. A point at or below the land's
		// horizon counts as hidden. A point above it is mapped into land coordinates, minus the
		// parallax projection at the sky's distance and times 0.75, the reciprocal of
		// DEFAULT_FLASH_SCALE, then checked against the skyline; with no skyline it counts as
		// visible. Three hidden points give 1 - 3/8 = 0.625.
		float shine;
		float angle;
		int counter;
		counter = 0;
		Point p0 = myTempPoint;
		p0.x = 0;
		p0.y = myLandPart.getSkyHorizonLevel();
		Point p = DisplayUtil.localToGlobal(myLandPart.getDob(), p0);
		int count = 8;
		boolean hid;
		float lh = p.y;
		for (int i1 = 0; i1 < count; i1++) {
			hid = true;
			angle = (float)(i1 * Math.PI * 2 / count);
			p.x = (float)(x + radius * Math.sin(angle));
			p.y = (float)(y + radius * Math.cos(angle));
			// Сравниваем с уровнем всей суши. Если точка сверху, то это гарантированно небо.
			if (Math.ceil(p.y) <= lh - 1) {
				p = DisplayUtil.globalToLocal(myLandPart.getDob(), p);
				Point p2 = projectParallax(getHost().getStageModel().getSkyModel().getDistance());
				p.x -= p2.x;
				p.y -= p2.y;
				p.x *= 0.75f;
				p.y *= 0.75f;
				hid = skyLine != null ? skyLine.isCovered(p) : false;
			}
			if (hid) {
				counter++;
			}
		}
		shine = 1 - (float)counter / count;
		return shine;
	}

	public void setupScreenshot (String date) {
	}

	/**
	 * Sets the focal length used in parallax projection
	 * @param length
	 */
	public void setParallaxFocalLength (float length) {
		// Stores the value without raising a parallax change; it is used from the next projection
		// on.
		if (myParallaxFocalLength != length) {
			myParallaxFocalLength = length;
		}
	}

	/**
	 * Sets the distance between capture plane and land
	 * @param dist
	 */
	public void setParallaxDistanceToLand (float dist) {
		if (myParallaxDistanceToLand != dist) {
			myParallaxDistanceToLand = dist;
		}
	}

	/**
 * Shifts the land by the sine of the given angles times the maximum shift vector.
 * @param angleX Rotation around Y axis
 * @param angleY Rotation around X axis
 */
	public void setParallaxRotation (float angleX, float angleY) {
		// Example: with the default maximum of 40, angleX of pi/6 gives sin 0.5, a shift of 20.
		// Parts are notified only when the shift actually changes.
		float x = (float)(Math.sin(angleX) * myParallaxRotationLandMaxShiftVector.x);
		float y = (float)(Math.sin(angleY) * myParallaxRotationLandMaxShiftVector.y);
		if (myParallaxRotationLandShiftVector.x != x || myParallaxRotationLandShiftVector.y != y) {
			myParallaxRotationLandShiftVector.x = x;
			myParallaxRotationLandShiftVector.y = y;
			onParallaxChange();
		}
	}

	/**
 * Sets the maximum land shift caused by parallax rotation.
 * @param x
 * @param y
 */
	public void setParallaxRotationLandMaxShift (float x, float y) {
		// Does not relayout; the new margin is used by the next doLayout and updateScrollShift.
		myParallaxRotationLandMaxShiftVector.x = x;
		myParallaxRotationLandMaxShiftVector.y = y;
	}

	public void setScrollXRatio (float s) {
		// A new ratio recomputes the scroll offsets at once and pushes them to the parts.
		if (myScrollXRatio != s) {
			myScrollXRatio = s;
			updateScrollShift();
			onParallaxChange();
		}
	}

	public float getScrollXRatio () {
		return myScrollXRatio;
	}

	/**
 * Sets the fraction of the scroll that is applied as parallax shift.
 * @param r
 */
	public void setParallaxPercentOfScroll (float r) {
		// Takes effect at the next updateScrollShift.
		myParallaxPercentOfScroll = r;
	}

	/**
	 * Returns the same value as getScrollXRatio.
	 */
	public float getParallaxXRatio () {
		return myScrollXRatio;
	}

	protected void onParallaxChange () {
		deepProcessParallaxChange(myRootPart);
	}

	// Reflects parallax on the topmost parts that have a display object and no parallax set in descendants.
	private void deepProcessParallaxChange (LandscapePart part) {
		if (part == null) return;
		// Parts with parallax set in a descendant, or without a display object, pass the call to
		// their children; the first part found otherwise takes the parallax, and its subtree is
		// not visited.
		if (part.isParallaxSetInDescendant() || part.getDob() == null) {
			ArrayList<LandscapePart> children = part.myChildren;
			for (int i = 0, n = children.size(); i < n; i++) {
				deepProcessParallaxChange(children.get(i));
			}
		}
		else {
			part.reflectParallax();
		}
	}

	public Point projectParallax () {
		return projectParallax(Float.NaN);
	}

	/**
 * Projects the land shift onto a layer at the given distance. Without distance only the scroll is applied.
 */
	public Point projectParallax (float dist) {
		// The scroll is always applied. With a distance, the rotation shift (only when parallax is
		// enabled) and the scroll parallax shift are scaled by (distanceToLand + focal) / (focal +
		// dist): with defaults 500 and 1, a layer at 500 gets 1 and one at 1001 gets 501/1002,
		// about 0.5, so farther layers move less.
		Point result = myParallaxProjectResult;
		result.x = -myScrollX;
		result.y = 0;
		if (!Float.isNaN(dist)) {
			float distRatio = (myParallaxDistanceToLand + myParallaxFocalLength) / (myParallaxFocalLength + dist);
			if (myYoStage.isParallaxEnabled()) {
				result.x -= myParallaxRotationLandShiftVector.x * distRatio;
				result.y -= myParallaxRotationLandShiftVector.y * distRatio;
			}
			result.x -= distRatio * myParallaxScrollLandShiftX;
		}
		return result;
	}

	/**
 * Recomputes the land scroll offsets from the scroll ratio.
 */
	protected void updateScrollShift () {
		// Without a stage or land display object the old offsets remain; a land width of -1 means
		// no land and sets both offsets to zero.
		if (stage == null || myLandPart == null || myLandPart.getDob() == null) return;
		float currentLandWidth = myLandPart.getWidth();
		if (currentLandWidth == -1) {
			myParallaxScrollLandShiftX = 0;
			myScrollX = 0;
			return;
		}
		currentLandWidth *= myLandScale;
		// Example: land 1000 at scale 1.2 is 1200 wide; viewport 800 leaves 400, minus twice the
		// parallax margin 48 is 304; ratio 1 gives 152. With percent 0.5 the parallax shift is 76
		// / 1.2, about 63.3, and myScrollX is (76 + 200) / 1.2 = 230. At ratio 0.5 only the
		// centering term 200 / 1.2 remains.
		float scrollWidth = currentLandWidth - myViewportWidth;
		float shift;
		if (scrollWidth < 0) {
			scrollWidth = 0;
		}
		if (myYoStage.isParallaxEnabled()) shift = myParallaxRotationLandMaxShiftVector.x * myLandScale; else shift = 0;
		scrollWidth -= 2 * shift;
		scrollWidth = Math.max(0, scrollWidth);
		scrollWidth *= (myScrollXRatio - 0.5f);// on scroll position
		{
			// Shift values to the part of displayed scroll
			myParallaxScrollLandShiftX = myParallaxPercentOfScroll * scrollWidth / myLandScale;
			myScrollX = ((1 - myParallaxPercentOfScroll) * scrollWidth + (currentLandWidth / 2 - myViewportWidth / 2)) / myLandScale;
		}
	}

	/**
	 * Role 0 is the horse and role 1 the cow; the result is null until a request for that role has
	 * built the source.
	 */
	public MovieClipSetSource getHorseSource (int role) {
		return myHorseSources[role];
	}

	public void requestHorseSource (final int role, final MovieClipSetSource.Callback callback) {
		// A built source is handed to the callback at once, within this call.
		if (myHorseSources[role] != null) {
			callback.onReady(myHorseSources[role]);
			return;
		}
		final TextureAtlasLoadTask task = myHorseAtlasTasks[role];
		if (task.isFinished()) {
			requestHorseSource(role, task, callback);
		}
		else {
			// Waits for the atlas task, with a listener that removes itself on finish, and starts
			// the task only if it is not already running.
			task.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent (Event event) {
					task.onFinishSignal.remove(this);
					requestHorseSource(role, task, callback);
				}
			});
			if (!task.isRunning()) task.start();
		}
	}

	private void requestHorseSource (final int role, final TextureAtlasLoadTask task, final MovieClipSetSource.Callback callback) {
		task.requestAtlas(new TextureAtlasLoadTask.Callback() {
			@Override
			public void onReady (TextureAtlas obj) {
				if (obj == null) callback.onReady(null); else {
					// Guards an atlas that arrives after doDispose cleared the arrays; the
					// callback then gets null.
					if (myHorseSources == null) {
						D.severeStackTrace("myHorseSources is null");
						callback.onReady(null);
					}
					else {
						myHorseSources[role] = createHorseSource(role, obj);
						callback.onReady(myHorseSources[role]);
					}
				}
			}
		});
	}

	/**
	 * Role 0 uses the horse track list and role 1 the cow one. Each track's frames are looked up
	 * as the track name, an underscore and the zero-padded frame index. The scale compares the
	 * texture's dpi to dpi id 1, or is 1 when the texture has none; horses use half of it and cows
	 * a quarter, and the pivots are multiplied by it.
	 */
	private MovieClipSetSource createHorseSource (int role, TextureAtlas horseAtlas) {
		MovieClipSetSource result = null;
		if (horseAtlas != null) {
			int n;
			float scale;
			ArrayList<MovieClip> list = new ArrayList();
			Horse.TrackInfo[] trackInfos = null;
			if (role == 0) trackInfos = Horse.HORSE_TRACKS_INFO; else if (role == 1) trackInfos = Horse.COW_TRACKS_INFO;
			n = trackInfos.length;
			for (int i = 0; i < n; i++) {
				Horse.TrackInfo trackInfo = trackInfos[i];
				int m = trackInfo.nframes;
				Texture[] textures = new Texture[m];
				for (int j = 0; j < m; j++) {
					textures[j] = horseAtlas.createTexture(trackInfo.name + "_" + StringUtil.zeroPad(j));
				}
				MovieClip mc = new MovieClip(textures);
				mc.name = trackInfo.name;
				scale = 1;
				int dpiId = textures[0].getBaseTexture().dpiId;
				if (dpiId != -1) {
					scale = DeviceProfile.getScaleForDpiId(dpiId) / DeviceProfile.getScaleForDpiId(1);
				}
				if (role == 0) {
					scale *= 0.5f;
					mc.setPivotX(28.5f * scale);
					mc.setPivotY(56 * scale);
					if (trackInfo.name == "turn") {
						mc.setPivotX(mc.getPivotX() + 11 * scale);
					}
				}
				else if (role == 1) {
					scale *= 0.25f;
					mc.setPivotX(59 * scale);
					mc.setPivotY(80 * scale);
					if (trackInfo.name == "turn") {
						mc.setPivotX(mc.getPivotX() + 32 * scale);
						mc.setPivotY(mc.getPivotY() - 2 * scale);
					}
				}
				list.add(mc);
			}
			result = new MovieClipSetSource(list.toArray(new MovieClip[list.size()]));
		}
		return result;
	}

	public void specialEvent (String name) {
		myRootPart.specialEvent(name);
	}

	public final ILandscapeHost getHost () {
		return myHost;
	}

	public final LandscapeRootPart getRootPart () {
		return myRootPart;
	}

	public final LandPart getLand () {
		return myLandPart;
	}

	public final YoStageModel getStageModel () {
		return myYoStage.getModel();
	}

	public void setFlashScale (float scale) {
		myFlashScale = scale;
	}

	public void setVectorScale (float scale) {
		myFlashScale = scale;
	}

	public float getVectorScale () {
		return myFlashScale;
	}

	/**
	 * Inserts ch before the first visible child that is nearer than dist, so the children run from
	 * far to near; a finite pseudoZ divided by pixelsPerMeter replaces a child's distance.
	 * Example: distances 100, 50, 10 and dist 30 put ch at index 2; when no child is nearer, ch is
	 * appended.
	 */
	public void nestAtDistance (DisplayObjectContainer parent, DisplayObject ch, float dist) {
		DisplayObject chi;
		float distI;
		int i;
		for (i = 0; i < parent.children.size(); i++) {
			chi = parent.getChildAt(i);
			if (chi.isVisible()) {
				distI = chi.distance;
				if (!Float.isNaN(chi.pseudoZ)) {
					distI = chi.pseudoZ / pixelsPerMeter;
				}
				if (distI < dist) {
					break;
				}
			}
		}
		parent.addChildAt(ch, i);
	}

	public boolean isSeasonLoading () {
		return mySeasonLoadRequestCounter != 0;
	}

	public void notifyOnSeasonLoadStart () {
		mySeasonLoadRequestCounter++;
	}

	/**
	 * Each finish must match a start; going below zero throws, and onSeasonLoadFinish fires only
	 * when the count returns to zero.
	 */
	public void notifyOnSeasonLoadFinish (Task task) {
		mySeasonLoadRequestCounter--;
		if (mySeasonLoadRequestCounter < 0) throw new RuntimeException("mySeasonLoadRequestCounter < 0");
		if (mySeasonLoadRequestCounter == 0) {
			onSeasonLoadFinish.dispatch(null);
		}
	}

	public String getTextureDir () {
		// Appends the dpi subdirectory after a slash only when textureDpiDir is set.
		String result = dir;
		if (textureDpiDir != null) result += "/" + textureDpiDir;
		return result;
	}

	public float getLandScale () {
		return myLandScale;
	}

	protected void setContentError (Exception e) {
		// Compares references, so a different exception object dispatches even with the same
		// message, and passing null clears a stored error.
		if (myContentError != e) {
			myContentError = e;
			onContentErrorChange.dispatch(null);
		}
	}

	public void dispatchHostEvent (LandscapeHostEvent e) {
		onHostEvent.dispatch(e);
	}

	public Exception getContentError () {
		return myContentError;
	}

	public YoStage getYoStage () {
		return myYoStage;
	}

	@Override
	public String toString () {
		return super.toString() + ", info...\n" + info;
	}
}
