/*
 * Keeps one WidgetController per widget id in a SparseArray and routes the provider's broadcasts
 * to them. Every path that needs a controller goes through requestController. That method makes
 * the controller from the stored WidgetInfo, adding a home-location info if none exists, picks the
 * forecast or clock controller by provider id and starts it. Deletion disposes the controller and
 * drops the info, while finishing configuration stores the chosen location and redraws all
 * widgets.
 */
package yo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * Runs a controller for each placed widget, made on the first broadcast for its id from the
 * saved info (a widget never configured shows home).
 */
public class WidgetHost {
	private Context myContext;
	private SparseArray<WidgetController> myControllers = new SparseArray<WidgetController>();

	public WidgetHost(Context context) {
		myContext = context;
	}

	/**
	 * Saves the chosen location and redraws every widget, since the background alpha is shared.
	 */
	public void onWidgetConfigFinish(Activity activity, int providerId, int widgetId, Intent intent) {
		WidgetInfos infos = Host.geti().getModel().getWidgetInfos();
		// The configuration screen returns the location in the "selectedId" extra.
		String locationId = intent.getStringExtra("selectedId");
		WidgetInfo info = infos.get(widgetId);
		if (info == null) {
			infos.add(new WidgetInfo(widgetId, providerId, locationId));
		} else {
			info.locationId = locationId;
			// Re-adding the same object makes WidgetInfos save the changed location id.
			infos.add(info);
			WidgetController controller = myControllers.get(widgetId);
			// Only a running controller is told; a new one reads the info when it is made below.
			if (controller != null) controller.onWidetInfoUpdated();
		}
		requestController(widgetId, providerId);
		for (int i = 0; i < myControllers.size(); i++) {
			myControllers.valueAt(i).updateRemoteViews();
		}
	}

	public void onUpdate(int providerId, int[] ids) {
		for (int id : ids) {
			// Checked before requestController, since that call would make the controller; a new
			// one is only started, not also sent onUpdate.
			boolean isNew = myControllers.get(id) == null;
			WidgetController controller = requestController(id, providerId);
			if (!isNew) controller.onUpdate();
		}
	}

	public void onReceive(Intent intent) {
		// A missing id extra reads as INVALID_APPWIDGET_ID, which has no info, so the intent is
		// dropped.
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		WidgetInfo info = Host.geti().getModel().getWidgetInfos().get(id);
		if (info == null) return;
		requestController(id, info.providerId).onReceive(intent);
	}

	public void onDeleted(int[] ids) {
		for (int id : ids) {
			WidgetController controller = myControllers.get(id);
			if (controller != null) {
				// Removed from the map first, so later broadcasts cannot reach the disposed
				// controller.
				myControllers.remove(id);
				controller.dispose();
			}
			// The info is dropped even when no controller was ever made for the id.
			Host.geti().getModel().getWidgetInfos().remove(id);
		}
	}

	public void onAppWidgetOptionsChanged(int id) {
		WidgetController controller = myControllers.get(id);
		if (controller != null) controller.onAppWidgetOptionsChanged();
	}

	private WidgetController requestController(int id, int providerId) {
		WidgetController controller = myControllers.get(id);
		if (controller != null) return controller;
		WidgetInfos infos = Host.geti().getModel().getWidgetInfos();
		WidgetInfo info = infos.get(id);
		if (info == null) {
			info = new WidgetInfo(id, providerId, Location.ID_HOME);
			infos.add(info);
		}
		// Only the forecast provider gets its own controller; every other provider id, such as
		// clock 1 or nano 6, gets a ClockWidgetController.
		if (info.providerId == ForecastWidgetProvider.ID) {
			controller = new ForecastWidgetController(myContext, info);
		} else {
			controller = new ClockWidgetController(myContext, info);
		}
		// Stored before start; from here on every request for this id returns this same
		// controller.
		myControllers.put(id, controller);
		controller.start();
		return controller;
	}
}
