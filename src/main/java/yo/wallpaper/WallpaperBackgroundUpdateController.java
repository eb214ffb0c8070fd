/*
 * Keeps a static wallpaper's time fresh with a main-thread Handler loop. While playing, the loop
 * queues one update per minute onto the engine's GL thread. setPlay starts and stops the loop, and
 * dispose stops it.
 */
package yo.wallpaper;

import android.os.Handler;
import android.os.Looper;

import rs.lib.time.Moment;

/**
 * In static mode the stage sleeps and the GL thread draws only on request, so its own timers stand
 * still. While playing, this brings a live moment up to date once a minute from the main thread and
 * asks for one frame.
 */
public class WallpaperBackgroundUpdateController {
	private static final long INTERVAL_MS = 60000;
	private WallpaperController myController;
	private Handler myHandler = new Handler(Looper.getMainLooper());
	private boolean myIsPlay = false;

	private Runnable myTick = new Runnable() {
		@Override
		public void run() {
			final Wallpaper.Engine engine = myController.getEngine();
			engine.glThreadController.queueEvent(new Runnable() {
				@Override
				public void run() {
					// Checked again on the GL thread, since setPlay(false) may come after this
					// runnable was queued.
					if (!myIsPlay) return;
					Moment moment = engine.getModel().getMomentModel().moment;
					if (moment.isLive()) {
						// Only a live moment is refreshed; a moment fixed to another time is left
						// as it is.
						moment.invalidateAll();
						moment.apply();
					}
					// Deferred GL work runs before the single frame is requested.
					engine.glThreadController.getDeferrer().apply();
					engine.requestRender();
				}
			});
			// Re-posts itself; only removeCallbacks in setPlay ends the chain.
			myHandler.postDelayed(this, INTERVAL_MS);
		}
	};

	public WallpaperBackgroundUpdateController(WallpaperController controller) {
		myController = controller;
	}

	public void dispose() {
		setPlay(false);
	}

	public void setPlay(boolean value) {
		// A repeated value returns early, so the pending tick is not pushed back.
		if (myIsPlay == value) return;
		myIsPlay = value;
		// Removing first keeps a single chain of ticks; the first tick fires a full minute after
		// play starts.
		myHandler.removeCallbacks(myTick);
		if (value) myHandler.postDelayed(myTick, INTERVAL_MS);
	}
}
