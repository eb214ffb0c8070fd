/*
 * Lays out the tablet wallpaper screen's overlays and sizes the area given to the scene. doLayout
 * does nothing until doAfterPreload has created the inspector controller. It then centers the
 * widgets offer box, puts the inspector near the top-right corner and centers the selection
 * indicator. After that it stops if the stage has a zero dimension. Otherwise it shows a top cover
 * when a top bar was detected, and in portrait a bottom cover that also shortens yostage by the
 * launch bar shift. It stretches an optional dark glass over the stage, then flushes the thread's
 * deferrer and requests a render.
 */
package yo.wallpaper.view;

import rs.lib.D;
import rs.lib.android.LaunchBarSizeDetector;
import rs.lib.android.TopBarDetector;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.Quad;
import rs.lib.pixi.Stage;
import rs.lib.thread.RsThreadManager;

import yo.host.Host;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.options.OptionsWallpaper;
import yo.wallpaper.model.options.OptionsWallpaperInspector;

public class WallpaperTabletScreen extends WallpaperScreen {

	private WallpaperTabletInspectorController myInspectorController;
	
	public WallpaperTabletScreen(Wallpaper.Engine engine) {
		super(engine);
		
	}

	@Override
	protected void doAfterPreload() {
		myInspectorController = new WallpaperTabletInspectorController(myEngine.getModel());
	}

	@Override
	protected void doBeforeChildrenDispose() {
		if (myInspectorController != null) {
			myInspectorController = null;
		}
		super.doBeforeChildrenDispose();
	}
	
	@Override
	protected void doLayout () {
		// Before preload finishes there is no controller, so every layout step is skipped.
		if (myInspectorController == null) return;
		Stage stage = myEngine.getView().getStage();
		UiManager uiManager = stage.getUiManager();
		float dpiScale = uiManager.dpiScale;
		float inspectorDefaultX = 20 * dpiScale;
		float inspectorDefaultY = 180 * dpiScale;
		float inspectorDefaultBottomMargin = 5 * dpiScale;
		boolean wereWidgetsCreated = Host.geti().getModel().getWidgetInfos().wasCreated();
		// The offer shows only outside preview, while its option is on and no widget has been
		// created yet.
		boolean widgetsOfferVisible = !myEngine.isPreview() && OptionsWallpaper.isShowWidgetsBox() && !wereWidgetsCreated;
		
		if (widgetsOfferVisible && myWidgetsOfferBox == null) {
			myWidgetsOfferBox = new WallpaperWidgetsOfferBox(myEngine);
		}
		// The box object is kept once created and is only nested in or out of myHud by this flag.
		DisplayUtil.nest(myHud, myWidgetsOfferBox, widgetsOfferVisible);
		if (widgetsOfferVisible) {
			// Label width is capped at 600 scaled pixels; for example, at dpiScale 2 on a 1500 px
			// wide screen the cap is 1200.
			myWidgetsOfferBox.getLabel().setMaxWidth(Math.min(myWidth, 600 * dpiScale));
			myWidgetsOfferBox.apply();
			float w = myWidgetsOfferBox.getWidth();
			myWidgetsOfferBox.setX((float) Math.floor(myWidth / 2 - w / 2));
			myWidgetsOfferBox.setY((float) Math.floor(myHeight /2 - myWidgetsOfferBox.getHeight() / 2));
		}
		
		boolean isInspectorVisible = OptionsWallpaperInspector.isVisible();
		RsControl inspector = myInspectorController.getView();
		// The inspector view is created on the first layout that needs it, then kept and only
		// shown or hidden.
		if (isInspectorVisible && inspector == null) {
			inspector = myInspectorController.createView();
			myHud.addChild(inspector);
		}
		if (inspector != null) {
			inspector.setVisible(isInspectorVisible);
		}
		if (isInspectorVisible) {
			// Validating first makes getWidth current before the view is right-aligned 20 *
			// dpiScale from the edge.
			inspector.validate();
			inspector.setX((float) Math.floor(getWidth() - inspectorDefaultX - inspector.getWidth()));
			inspector.setY((float) Math.floor(inspectorDefaultY));
			float r = inspectorDefaultY + inspector.getHeight() + inspectorDefaultBottomMargin;
			if (r > 0) {
			}
			
		}
		RsControl selectionIndicator = mySelectionIndicator;
		if (selectionIndicator.isVisible()) {
			selectionIndicator.validate();
			selectionIndicator.setX((float) Math.floor(getWidth() / 2 - selectionIndicator.getWidth() / 2));
			selectionIndicator.setY((float) Math.floor(getHeight() / 2 - selectionIndicator.getHeight() / 2));
		}
		
		WallpaperView viewController = myEngine.getView();
		
		int stageWidth = stage.getWidth();
		int stageHeight = stage.getHeight();
		// On a zero-sized stage this returns after the overlays are placed, so covers, yostage
		// size and the render request are left unchanged.
		if (stageWidth == 0 || stageHeight == 0) {
			D.severe("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
			return;
		}

		boolean isCreated = TopBarDetector.geti().have;
		Quad topCover = requestTopCover(); 
		DisplayUtil.nest(this, topCover, isCreated);
		if (isCreated) {
			topCover.setSize(stageWidth, (int)(120 * dpiScale));
		}
		
		int launchBarShiftPx = -1;
		if (OptionsWallpaper.isShiftEnabled()) {
			int shiftPx = OptionsWallpaper.getShiftPixels();
			if (shiftPx == -1) {
				// A shift of -1 means automatic: 75% of the detected portrait launch bar height,
				// so a 96 px bar gives 72.
				shiftPx = (int)(LaunchBarSizeDetector.geti().getPortraitHeight() * 0.75f);
			}
			launchBarShiftPx = shiftPx;
		}
		boolean areBottomCoverVisible = launchBarShiftPx != -1;
		// In landscape the bottom cover is hidden, and the else branch below resets the shift so
		// yostage keeps the full stage height.
		if (areBottomCoverVisible && !this.stage.isPortraitOrientation()) {
			areBottomCoverVisible = false;
		}
		DisplayUtil.nest(this, myBottomCover, areBottomCoverVisible);
		if (areBottomCoverVisible) {
			int height = (int) (120 * dpiScale);
			myBottomCover.setSize(stageWidth, height);
			myBottomCover.setX(0);
			// The cover ends one pixel below yostage's bottom: with stageHeight 1600, shift 72 and
			// height 240, y is 1289, so the cover reaches 1529 while yostage is 1528 tall.
			myBottomCover.setY(stageHeight - launchBarShiftPx - height + 1);
		} else {
			launchBarShiftPx = -1;
		}
		int yostageHeight = launchBarShiftPx == -1 ? stageHeight : stageHeight - launchBarShiftPx; 
		viewController.screen.yostage.setSize(stageWidth, yostageHeight);

		boolean darkGlassVisible = OptionsWallpaper.isDarkGlass();
		if (darkGlassVisible) {
			requestDarkGlass().setSize(stageWidth, stageHeight);
		}
		DisplayUtil.nest(this, myDarkGlass, darkGlassVisible);

		// Pending deferred work is applied before the render request so the next frame uses the
		// sizes set above.
		RsThreadManager.getCurrentThreadController().getDeferrer().apply();
		myEngine.requestRender();
		
	}
	

}
