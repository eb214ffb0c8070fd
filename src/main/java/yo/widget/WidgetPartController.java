/*
 * Base for widget parts: the public start, dispose and updateRemoteViews calls each forward to the
 * matching abstract do method that a subclass fills in.
 */
package yo.widget;

import android.widget.RemoteViews;

/**
 * A part of a widget (clock, date, update time) that fills its views and asks its widget to
 * redraw when its text goes stale.
 */
public abstract class WidgetPartController {
	/**
	 * The owning widget controller, given at construction.
	 */
	protected WidgetController myHost;

	public WidgetPartController(WidgetController host) {
		myHost = host;
	}

	public void start() {
		doStart();
	}

	public void dispose() {
		doDispose();
	}

	public void updateRemoteViews(RemoteViews views) {
		doUpdateRemoteViews(views);
	}

	protected abstract void doStart();

	protected abstract void doDispose();

	protected abstract void doUpdateRemoteViews(RemoteViews views);
}
