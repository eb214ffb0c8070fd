/*
 * Checks under Robolectric that updating a clock widget fills in the home location's name and its
 * temperature, which come from a local weather server. The test loads the location's info, makes
 * that location the home, sends the update broadcast and waits for the views the provider pushes.
 * It then edits the cached forecast and updates a forecast widget through the widget host.
 * YoServer, WeatherManager, LocationInfoCollection and the Host model are reached through shared
 * static accessors, and waitFor drives the main looper so that posted work can complete.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.stubs.server.WeatherServer;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class WidgetUpdateTest {
	private static final String SYDNEY = "2147714";

	@Test
	public void updateBroadcastFillsTheHomeWidgetWithNameAndTemperature() throws Exception {
		int port = WeatherServer.start(0);
		// Only the first caller in the process creates YoServer, so a YoServer set up earlier
		// keeps its own address and not this port.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + port);
		Application app = RuntimeEnvironment.getApplication();
		ServerLocationInfoLoadTask infoTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(SYDNEY));
		infoTask.start();
		waitFor(infoTask::isFinished);
		LocationManager lm = Host.geti().getModel().getLocationManager();
		lm.add(SYDNEY);
		lm.setHomeId(SYDNEY);
		lm.apply();

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ComponentName provider = new ComponentName(app, ClockWidgetProvider.class);
		// Binding id 7 to the clock provider makes the shadow manager keep the views that this
		// provider pushes for it, which getViewFor(7) then reads back.
		shadowOf(manager).bindAppWidgetId(7, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		// Text such as "+21°" or "-3" passes, so the wait ends only once the widget shows a
		// number.
		waitFor(() -> shadowOf(manager).getViewFor(7) != null && text(manager, R.id.temperature).matches("[+-]?\\d+.*"));

		assertEquals(LocationInfoCollection.geti().get(SYDNEY).getName(), text(manager, R.id.location_name));
		assertTrue(Host.geti().getModel().getWidgetInfos().wasCreated());
		assertEquals(ClockWidgetProvider.ID, Host.geti().getModel().getWidgetInfos().get(7).providerId);

		// the forecast widget's live cell keeps the current temperature when the day's min and max
		// lie before now: a flat forecast 10 degrees above the current reading
		String current = text(manager, R.id.temperature).replaceAll("[^-\\d]", "");
		waitFor(() -> WeatherManager.geti().getRequestNode(SYDNEY, "forecast", false) != null);
		// The cached forecast JSON is edited in place while holding WeatherManager's monitor; with
		// a current reading of "21", every interval's value becomes "31".
		synchronized (WeatherManager.geti()) {
			JSONArray intervals = WeatherManager.geti().getRequestNode(SYDNEY, "forecast", false).getJSONObject("intervals").getJSONArray("interval");
			for (int i = 0; i < intervals.length(); i++) intervals.getJSONObject(i).getJSONObject("temperature").put("value", String.valueOf(Integer.parseInt(current) + 10));
		}
		// handed to the host directly, as the test runtime gives an update broadcast to every widget provider
		shadowOf(manager).bindAppWidgetId(8, new ComponentName(app, ForecastWidgetProvider.class));
		Host.geti().getWidgetHost().onUpdate(ForecastWidgetProvider.ID, new int[] {8});
		String[] live = new String[1];
		waitFor(() -> {
			View root = shadowOf(manager).getViewFor(8);
			// Each of the 9 cells has its views 6 ids apart, so the third cell's time view is
			// R.id.cellTime1 + 12; the live cell is the one whose time text is U+25CF.
			for (int i = 0; root != null && i < 9; i++) {
				TextView time = root.findViewById(R.id.cellTime1 + i * 6), temperature = root.findViewById(R.id.cellText1 + i * 6);
				if ("\u25CF".equals(time.getText().toString()) && temperature.getVisibility() == View.VISIBLE) live[0] = temperature.getText().toString();
			}
			return live[0] != null;
		});
		assertEquals(current, live[0].replaceAll("[^-\\d]", ""));
	}

	/**
	 * Always reads widget 7, the clock widget, whatever id the caller is waiting on.
	 */
	private static String text(AppWidgetManager manager, int id) {
		View root = shadowOf(manager).getViewFor(7);
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 15 s. Each round idles the main looper so that posted work runs, then
		// sleeps 5 ms so that other threads can proceed.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
