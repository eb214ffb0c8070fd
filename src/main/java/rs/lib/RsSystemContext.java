/*
 * Holds one process-wide instance, created by initialize(Context) and fetched with geti(), which
 * throws until initialize has run. The constructor builds a Handler on the main looper before the
 * MainThreadController that wraps it, detects the system time format and starts a doze wakeup
 * tracker. setTimeFormat stores the new value and then dispatches onTimeFormatChange with no
 * payload, so listeners read the value back through getTimeFormat. The static block loads the
 * native library when the class is first initialized.
 */
package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.google.android.gms.analytics.Tracker;

import rs.lib.event.Signal;
import rs.lib.thread.IThreadController;
import rs.lib.thread.MainThreadController;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtil;

public class RsSystemContext {
	private static RsSystemContext ourInstance;

	public static void initialize(Context context) {
		// A second call keeps the first instance and only logs, so the context passed here is
		// ignored.
		if (ourInstance != null) {
			D.severe("RsSystemContext() called for the second time");
		} else
			ourInstance = new RsSystemContext(context);
	}

	private RsSystemContext(Context context) {
		myContext = context;

		// Must be assigned before the MainThreadController is built, because that constructor
		// reads it through getHandler().
		myHandler = new Handler(context.getMainLooper());

		DeviceProfile.init(context);

		myTimeFormat = TimeUtil.autoDetectSystemTimeFormat(context);

		this.mainThreadController = new MainThreadController(this.getHandler());

		myDozeModeWakeupTracker = new DozeModeWakeupTracker();
		myDozeModeWakeupTracker.start();
	}

	public void setTimeFormat(TimeFormat value) {
		myTimeFormat = value;
		onTimeFormatChange.dispatch(null);
	}

	public TimeFormat getTimeFormat() {
		return myTimeFormat;
	}

	public static final String EVENT_TIME_FORMAT = "timeFormat";

	public Signal onTimeFormatChange = new Signal();

	public static RsSystemContext geti() {
		if (ourInstance == null) {
			throw new RuntimeException(
					"RsSystemContext is not initizlized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()");
		}
		return ourInstance;
	}

	public Handler getHandler() {
		return myHandler;
	}

	public AssetManager getAssetManager() {
		return myContext.getAssets();
	}

	public Context getContext() {
		return myContext;
	}

	/**
	 * Reads the context through geti() rather than this instance's field, and returns false when
	 * there is no active network.
	 */
	public boolean isConnected() {
		RsSystemContext systemContext = RsSystemContext.geti();
		Context context = systemContext.getContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public IThreadController mainThreadController;

	public DozeModeWakeupTracker getDozeModeWakeupTracker() {
		return myDozeModeWakeupTracker;
	}

	private TimeFormat myTimeFormat;
	private DozeModeWakeupTracker myDozeModeWakeupTracker;
	private Context myContext;
	private Handler myHandler;

	static {
        System.loadLibrary("rslib");
	}

	public Tracker analyticsTracker;

	public static boolean isInitialized() {
		return ourInstance != null;
	}

}
