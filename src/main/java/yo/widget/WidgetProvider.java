/*
 * Sends each AppWidgetProvider callback to the host's WidgetHost with this provider's id, keeping
 * no widget state itself. Subclasses only supply the id.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;

/**
 * Hands the system's widget broadcasts to the host's WidgetHost. A tap on a widget comes as an
 * update for one widget id that carries the tapped location.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
	private int myProviderId;

	protected WidgetProvider(int providerId) {
		myProviderId = providerId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An update intent with a "locationId" extra skips the framework dispatch, which would
		// call onUpdate. It goes instead to WidgetHost.onReceive, which reads the single
		// EXTRA_APPWIDGET_ID.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra("locationId")) {
			Host.geti().getWidgetHost().onReceive(intent);
			return;
		}
		// Other intents go through AppWidgetProvider, which calls the methods below.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The provider id tells WidgetHost which controller to build for ids it has not seen.
		Host.geti().getWidgetHost().onUpdate(myProviderId, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Host.geti().getWidgetHost().onDeleted(appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Host.geti().getWidgetHost().onAppWidgetOptionsChanged(appWidgetId);
	}
}
