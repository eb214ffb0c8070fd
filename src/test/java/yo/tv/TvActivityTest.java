/*
 * Drives TvActivity through Robolectric against a weather server started once for the class. The
 * test grants the location permission and feeds GPS locations near Sydney until the app has
 * started and its splash view is gone. It then opens the navigation panel, delivers search results
 * straight to onActivityResult, and reorders and deletes rows through the location menu. Each step
 * checks both the list adapter and the Host model's LocationManager. idle and waitFor let posted
 * main looper work run between steps.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.leanback.widget.VerticalGridView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import gldevice.GLDevice;
import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.stubs.server.WeatherServer;

/**
 * The TV launcher as a user starts it: the scene starts for the found location, the navigation
 * panel lists home first, and a location picked in search joins the list and the model.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
	private static final String SYDNEY = "2147714";
	private static final String NEW_YORK = "5128581";
	private static final String LOS_ANGELES = "5368361";

	@BeforeClass
	public static void startServer() throws Exception {
		// Starts on a fixed port before any test runs and stops after all of them.
		WeatherServer.start(8099);
	}

	@AfterClass
	public static void stopServer() {
		WeatherServer.stop();
	}

	@Test
	public void navigationListsHomeAndAddsSearchResult() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// The granted permission and the enabled GPS provider let the app take the simulated
		// locations below.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// setup drives the activity through create, start and resume.
		ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
		TvActivity activity = controller.get();
		TvRootFragment root = (TvRootFragment) activity.getFragmentManager().findFragmentById(R.id.tv_root_fragment);
		App app = root.getTvFragment().getApp();
		boolean[] started = new boolean[1];
		// The flag is registered before the surface arrives, so the start cannot be missed.
		app.onAfterStart.add(e -> started[0] = true);
		// Gives the app's GL view a 960x540 surface so the scene can start.
		GLDevice.deliverSurface(app.getView().glView, 960, 540);
		waitFor(() -> {
			// A new location stamped with the current time is sent on every poll, so one arrives
			// whenever the app starts listening.
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(-33.87);
			fix.setLongitude(151.21);
			fix.setAccuracy(20);
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
			return started[0] && activity.findViewById(R.id.splash_view).getVisibility() == View.GONE;
		});
		assertTrue(app.getView().screen instanceof TvScreen);

		root.openNavigation();
		// Lets the panel's posted work run for 500 ms of looper time before the list is read.
		idle();
		VerticalGridView list = root.getView().findViewById(R.id.location_list);
		LocationListAdapter adapter = (LocationListAdapter) list.getAdapter();
		assertEquals(SYDNEY, adapter.getItem(0).locationId);
		assertTrue(adapter.getItem(0).home);
		TextView label = list.getChildAt(0).findViewById(R.id.location_label);
		assertTrue(label.getText().toString(), label.getText().toString().contains("Sydney"));

		ServerLocationInfoLoadTask task = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(NEW_YORK));
		task.start();
		// New York's info has finished loading before the result is delivered.
		waitFor(task::isFinished);
		root.openSearchActivity();
		// Robolectric records the started intent and does not run the search activity, so the
		// result is delivered by hand below.
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(TvSearchActivity.class.getName(), search.getComponent().getClassName());
		Intent result = new Intent().putExtra(TvSearchFragment.EXTRA_LOCATION_ID, NEW_YORK).putExtra(TvSearchFragment.EXTRA_NAME, "New York");
		// Delivered with the search request code and RESULT_OK, as the search activity would
		// return it.
		root.onActivityResult(TvRootFragment.RC_SEARCH, Activity.RESULT_OK, result);
		idle();
		// The picked location is added as the last row.
		assertEquals(NEW_YORK, adapter.getItem(adapter.getItemCount() - 1).locationId);
		yo.lib.model.location.LocationManager model = Host.geti().getModel().getLocationManager();
		// Home stays Sydney, while the pick is added and becomes the selection.
		assertEquals(SYDNEY, model.getHomeId());
		assertTrue(model.getIds().contains(NEW_YORK));
		assertEquals(NEW_YORK, model.getSelectedId());

		// with a third location added, "down" on the New York row moves it below Los Angeles
		ServerLocationInfoLoadTask laTask = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LOS_ANGELES));
		laTask.start();
		waitFor(laTask::isFinished);
		root.onActivityResult(TvRootFragment.RC_SEARCH, Activity.RESULT_OK, new Intent().putExtra(TvSearchFragment.EXTRA_LOCATION_ID, LOS_ANGELES).putExtra(TvSearchFragment.EXTRA_NAME, "Los Angeles"));
		// the stage finishes showing Los Angeles first, as its end stores the selection again
		waitFor(() -> LOS_ANGELES.equals(app.getModel().getLocation().getLocationId()) && !app.getController().getWaitScreenController().isRunning());
		// Row 1 holds New York, between Sydney and Los Angeles; the menu acts on this focused row.
		list.findViewHolderForAdapterPosition(1).itemView.requestFocus();
		LocationMenuView menu = root.getView().findViewById(R.id.navigation_location_menu);
		menu.downButton.performClick();
		idle();
		// down swaps New York with the row below it, and the selection stays on New York.
		assertEquals(Arrays.asList(SYDNEY, LOS_ANGELES, NEW_YORK), model.getIds());
		assertEquals(NEW_YORK, model.getSelectedId());
		// deleting New York, now in the last row, selects the row above it
		menu.deleteBetaButton.performClick();
		idle();
		assertEquals(Arrays.asList(SYDNEY, LOS_ANGELES), model.getIds());
		assertEquals(LOS_ANGELES, model.getSelectedId());
		// leaving the TV app tears its screen down
		controller.pause().stop().destroy();
	}

	private static void idle() {
		// Runs main looper tasks that fall due within the next 500 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 30 seconds, advancing the looper 20 ms and sleeping 5 ms between calls.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}
}
