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
import yo.stubs.server.WeatherServer;
import yo.widget.clock.ClockWidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class WidgetUpdateTest {
	private static final String SYDNEY = "2147714";

	@Test
	public void updateBroadcastFillsTheHomeWidgetWithNameAndTemperature() throws Exception {
		int port = WeatherServer.start(0);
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
		shadowOf(manager).bindAppWidgetId(7, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7}));
		waitFor(() -> shadowOf(manager).getViewFor(7) != null && text(manager, R.id.temperature).matches("[+-]?\\d+.*"));

		assertEquals(LocationInfoCollection.geti().get(SYDNEY).getName(), text(manager, R.id.location_name));
		assertTrue(Host.geti().getModel().getWidgetInfos().wasCreated());
		assertEquals(ClockWidgetProvider.ID, Host.geti().getModel().getWidgetInfos().get(7).providerId);
	}

	private static String text(AppWidgetManager manager, int id) {
		View root = shadowOf(manager).getViewFor(7);
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
