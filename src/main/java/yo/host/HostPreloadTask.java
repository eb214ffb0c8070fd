/*
 * Runs the weather cache load as one Task step, posted to the main thread queue, and marks the
 * task done right after.
 */
package yo.host;

import rs.lib.RsSystemContext;
import rs.lib.task.Task;

import yo.lib.model.weather.WeatherManager;

/**
 * The host's one-time load before the first scene shows: the weather cache from disk, read on
 * the main thread after the start.
 */
public class HostPreloadTask extends Task {
	public HostPreloadTask() {
		setName("HostPreloadTask");
	}

	@Override
	protected void doStart() {
		RsSystemContext.geti().mainThreadController.queueEvent(new Runnable() {
			public void run() {
				// The task may have been cancelled while the runnable waited in the queue; then
				// neither the load nor done() happens.
				if (!isRunning()) return;
				WeatherManager.geti().getCache().load();
				done();
			}
		});
	}
}
