/*
 * Builds the stage model, the shared core textures and an optional sound pool on construction,
 * makes the sky in init, and swaps landscapes in and out. selectLandscape hooks the chosen
 * landscape to the model and hands it the stored parallax and scroll values, so settings made with
 * no landscape carry over to the next one. doLayout passes the box size to the landscape, and
 * doContentPlay passes the play state to the model and the sound pool. Disposal first detaches,
 * then disposes, the landscape before freeing the sky, sounds, textures and model.
 */
package yo.lib.stage;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.display.RsBox;
import rs.lib.event.Signal;
import rs.lib.font.FontStyle;
import rs.lib.pixi.PixiRenderer;
import rs.lib.sound.RsSoundManager;
import rs.lib.sound.RsSoundPool;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.ILandscapeHost;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;

/**
 * The weather scene of a moment: its stage model, the sky and one landscape filling the box.
 */
public class YoStage extends RsBox implements ILandscapeHost {
	public Signal onLandscapeChange = new Signal();
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;
	private YoStageModel myModel;
	private PixiRenderer myRenderer;
	private Range myWidthRange;
	private YoStageCoreTextures myCoreTextures;
	private RsSoundPool mySoundPool;
	private ClassicSky myClassicSky;
	private Landscape myLandscape;
	private Exception myLandscapeError;
	private boolean myIsParallaxEnabled = false;
	/**
	 * Stored even with no landscape, so the next selected one starts at the same parallax and
	 * scroll.
	 */
	private float myParallaxRotationX, myParallaxRotationY;
	private float myScrollXRatio = 0.5f;

	/**
	 * @param widthRange the shortest to the longest screen side of the device, in pixels
	 */
	public YoStage(MomentModel momentModel, PixiRenderer renderer, Range widthRange, RsSoundManager soundManager) {
		myRenderer = renderer;
		myWidthRange = widthRange;
		myModel = new YoStageModel(momentModel, soundManager);
		myCoreTextures = new YoStageCoreTextures(renderer, myModel.clipDir);
		// A pool exists only with a sound manager; doContentPlay and doDispose check for null.
		if (soundManager != null) mySoundPool = new RsSoundPool(soundManager);
	}

	/**
	 * After the core textures are loaded.
	 */
	public void init() {
		// Runs once; later calls keep the existing sky.
		if (myClassicSky != null) return;
		myClassicSky = new ClassicSky(this, myModel.getSkyModel());
		myClassicSky.init();
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// Kept before selectLandscape clears the field, since that call detaches but does not
		// dispose.
		Landscape landscape = myLandscape;
		selectLandscape(null);
		if (landscape != null) landscape.dispose();
	}

	@Override
	protected void doDispose() {
		if (myClassicSky != null) myClassicSky.dispose();
		if (mySoundPool != null) mySoundPool.dispose();
		myCoreTextures.dispose();
		myModel.dispose();
		super.doDispose();
	}

	/**
	 * Puts the landscape on stage in place of the current one, null for none. The old one is
	 * detached but not disposed.
	 */
	public void selectLandscape(Landscape landscape) {
		// Selecting the current landscape again does nothing, not even the change signal.
		if (myLandscape == landscape) return;
		if (myLandscape != null) {
			// The old landscape leaves the display list and the model before the new one is
			// checked.
			removeChild(myLandscape);
			myLandscape.detach();
			myModel.setLandscapeModel(null);
		}
		myLandscape = landscape;
		// Any error recorded for the previous landscape is cleared on each change.
		myLandscapeError = null;
		if (landscape != null) {
			if (landscape.getYoStage() != this) throw new RuntimeException("landscape belongs to another YoStage, landscape=" + landscape);
			myModel.setLandscapeModel(landscape);
			landscape.attach(this, landscape.info);
			// Passes the stored values so the new landscape matches the stage's current parallax
			// and scroll.
			landscape.setParallaxRotation(myParallaxRotationX, myParallaxRotationY);
			landscape.setScrollXRatio(myScrollXRatio);
			// a landscape is made paused; on the stage it plays while the stage's content does
			landscape.setPlay(true);
			// Index 0 puts the landscape below the stage's other children.
			addChildAt(landscape, 0);
			invalidate();
		}
		// Fires on every real change, including a change to null.
		onLandscapeChange.dispatch(null);
	}

	@Override
	protected void doLayout() {
		if (myLandscape == null) return;
		// Viewport first, then apply, so the landscape lays out at the new size.
		myLandscape.setViewport(myWidth, myHeight);
		myLandscape.apply();
	}

	@Override
	protected void doContentPlay(boolean value) {
		// Play state reaches the model and the sound pool; the pool is absent without sound.
		myModel.setPlay(value);
		if (mySoundPool != null) mySoundPool.setPlay(value);
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public void setLandscapeError(Exception e) {
		// Logged and stored; the landscape stays selected, and the next selectLandscape clears the
		// error.
		D.severe("YoStage, landscape error=" + e);
		myLandscapeError = e;
	}

	public Exception getLandscapeError() {
		return myLandscapeError;
	}

	public YoStageModel getModel() {
		return myModel;
	}

	@Override
	public YoStageModel getStageModel() {
		// The same model as getModel, returned for ILandscapeHost.
		return myModel;
	}

	public PixiRenderer getRenderer() {
		return myRenderer;
	}

	public YoStageCoreTextures getCoreTextures() {
		return myCoreTextures;
	}

	/**
	 * Null without sound.
	 */
	public RsSoundPool getSoundPool() {
		return mySoundPool;
	}

	public ClassicSky getClassicSky() {
		return myClassicSky;
	}

	public Range getWidthRange() {
		return myWidthRange;
	}

	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	public void setParallaxEnabled(boolean value) {
		// Returns early when unchanged, so the landscape is invalidated only on a real switch.
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		if (myLandscape != null) myLandscape.invalidate();
	}

	public void setParallaxRotation(float x, float y) {
		myParallaxRotationX = x;
		myParallaxRotationY = y;
		// Passed on at once when a landscape is shown; otherwise it waits in the fields for
		// selectLandscape.
		if (myLandscape != null) myLandscape.setParallaxRotation(x, y);
	}

	public void setScrollXRatio(float value) {
		myScrollXRatio = value;
		if (myLandscape != null) myLandscape.setScrollXRatio(value);
	}

	public float getScrollXRatio() {
		return myScrollXRatio;
	}
}
