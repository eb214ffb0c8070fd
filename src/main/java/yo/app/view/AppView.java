/*
 * glView is assigned from outside, and until then getRenderer and getStage return null.
 * afterPreload needs the renderer's stage, because it inserts the screen at index 0 so that
 * children added later, such as the wait screen, draw above it. dispose releases the screen before
 * the GL view.
 */
package yo.app.view;

import rs.lib.DeviceProfile;
import rs.lib.pixi.PixiRenderer;
import rs.lib.pixi.Stage;

import yo.app.App;
import yo.app.view.phone.AppPhoneScreen;
import yo.app.view.screen.AppScreen;
import yo.app.view.tablet.AppTabletScreen;
import yo.lib.stage.YoStage;
import yo.lib.ui.screen.wait.WaitScreen;
import yo.tv.TvScreen;

/**
 * The app window's views: the GL surface, and on its stage the screen (under) and the wait
 * screen (over). The screen is made after preload: TV, tablet or phone.
 */
public class AppView {
	private App myApp;
	public AppGLSurfaceView glView;
	public AppScreen screen;
	public WaitScreen waitScreen;

	public AppView(App app) {
		myApp = app;
	}

	public void dispose() {
		if (screen != null) {
			screen.dispose();
			screen = null;
		}
		if (glView != null) {
			glView.dispose();
			glView = null;
		}
	}

	/** GL thread. */
	public void afterPreload(YoStage yostage) {
		// Role 3 selects the TV screen; otherwise the device profile chooses between tablet and
		// phone.
		if (myApp.getRole() == 3) screen = new TvScreen(myApp);
		else if (DeviceProfile.isTablet) screen = new AppTabletScreen(myApp);
		else screen = new AppPhoneScreen(myApp);
		screen.name = "AppScreen";
		screen.yostage = yostage;
		getStage().addChildAt(screen, 0);
	}

	public PixiRenderer getRenderer() {
		return glView == null ? null : glView.renderer;
	}

	public Stage getStage() {
		PixiRenderer renderer = getRenderer();
		return renderer == null ? null : renderer.stage;
	}
}
