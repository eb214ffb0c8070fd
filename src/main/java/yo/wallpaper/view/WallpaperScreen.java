/*
 * Builds and owns the wallpaper's display tree once the engine has preloaded. afterPreload wires a
 * YoStageController to the stage, the engine's accelerometer controller and its landscape load
 * task. It then adds the stage and, above it, the HUD holding the selection indicator, before
 * handing over to the subclass. The covers are only made here, and subclasses choose which to add
 * and where. Disposal tears the stage down before its controller.
 */
package yo.wallpaper.view;

import rs.lib.controls.RsControl;
import rs.lib.display.RsBox;
import rs.lib.pixi.Quad;

import yo.host.view.YoStageController;
import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.options.OptionsWallpaper;

/**
 * The wallpaper's display tree: the yostage, over it the optional covers (top bar, launch bar,
 * dark glass) and the HUD with the selection indicator and the widgets offer. Subclasses lay
 * them out.
 */
public abstract class WallpaperScreen extends RsBox {
	/**
	 * All covers are black; only their alpha differs.
	 */
	private static final int COVER_COLOR = 0x000000;

	protected Wallpaper.Engine myEngine;
	public YoStage yostage;
	protected RsControl myHud;
	protected WallpaperSelectionIndicator mySelectionIndicator;
	protected WallpaperWidgetsOfferBox myWidgetsOfferBox;
	protected Quad myBottomCover;
	protected Quad myDarkGlass;
	private Quad myTopCover;
	private YoStageController myYoStageController;

	public WallpaperScreen(Wallpaper.Engine engine) {
		myEngine = engine;
	}

	/**
	 * GL thread; the screen must be on the stage and the engine's landscape loaded.
	 */
	public void afterPreload() {
		// The controller subclass maps the wallpaper's parallax option onto the stage whenever
		// options are reflected.
		myYoStageController = new YoStageController(yostage, myEngine.getContext()) {
			@Override
			protected void doReflectOptions() {
				myYoStage.setParallaxEnabled(OptionsWallpaper.isParallaxEnabled());
			}
		};
		myYoStageController.setAccelerometerController(myEngine.getController().getAccelerometerController());
		myYoStageController.afterPreload(myEngine.landscapeLoadTask);
		// The stage is added before the HUD, so the HUD is drawn over it.
		addChild(yostage);
		yostage.setVisible(true);
		myBottomCover = createCover(0.5f);
		myDarkGlass = createCover(0.4f);
		myHud = new RsControl();
		myHud.name = "hud";
		addChild(myHud);
		mySelectionIndicator = new WallpaperSelectionIndicator(this);
		myHud.addChild(mySelectionIndicator);
		// The subclass runs after the stage, covers and HUD exist, and invalidate follows so its
		// additions are laid out.
		doAfterPreload();
		invalidate();
	}

	protected abstract void doAfterPreload();

	@Override
	protected void doBeforeChildrenDispose() {
		// The controller is null when afterPreload never ran, so nothing is disposed then; nulling
		// it makes a second call a no-op.
		if (myYoStageController != null) {
			// the stage drops its landscape while its controller still listens
			yostage.dispose();
			myYoStageController.dispose();
			myYoStageController = null;
		}
	}

	protected Quad requestTopCover() {
		// Made lazily on the first request, once, with the same alpha as the bottom cover.
		if (myTopCover == null) myTopCover = createCover(0.5f);
		return myTopCover;
	}

	protected Quad requestDarkGlass() {
		// Null until afterPreload has run.
		return myDarkGlass;
	}

	private static Quad createCover(float alpha) {
		Quad quad = new Quad();
		quad.setColor(COVER_COLOR);
		quad.setAlpha(alpha);
		return quad;
	}

	public YoStageController getYoStageController() {
		return myYoStageController;
	}

	public Wallpaper.Engine getEngine() {
		return myEngine;
	}
}
