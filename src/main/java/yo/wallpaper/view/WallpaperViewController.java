/*
 * Keeps the wallpaper screen the same size as the stage. afterPreload needs the view's renderer to
 * exist. It caches the stage, runs the screen's afterPreload step, subscribes to stage resizes and
 * lays out once. Each later resize sets the screen to the stage's width and height. dispose
 * unsubscribes and disposes the wait screen controller only when afterPreload has already set the
 * stage.
 */
package yo.wallpaper.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Stage;

import yo.host.view.WaitScreenController;
import yo.wallpaper.WallpaperController;

public class WallpaperViewController {
	private WallpaperController myController;
	private Stage myStage;
	private WaitScreenController myWaitScreenController;
	public WallpaperViewController(WallpaperController controller) {
		myController = controller;
	}
	
	public void dispose() {
		if (myStage != null) {
			myStage.onResize.remove(onStageResize);
			if (myWaitScreenController != null) {
				myWaitScreenController.dispose();
				myWaitScreenController = null;
			}
		}
	}
	
	
	public void afterPreload () {
		WallpaperView view = myController.getEngine().getView();
		myStage = view.getStage(); 
		view.screen.afterPreload();
		myStage.onResize.add(onStageResize);
		layout();
	}
	
	private EventListener onStageResize = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			layout();
		}
	};

	private void layout() {
		// Setting the size is the whole layout; the screen is expected to react to its new size.
		myController.getEngine().getView().screen.setSize(myStage.getWidth(), myStage.getHeight());		
		
	}

	public void setWaitScreenController(WaitScreenController waitScreenController) {
		myWaitScreenController = waitScreenController;
		
	}

	public WaitScreenController getWaitScreenController() {
		return myWaitScreenController;
	}
	
}
