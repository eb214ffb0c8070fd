// Stand-in for the redeem-code SDK's webservice queue: tasks run one at a time off the main thread.
package com.sdk.core.common;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebserviceQueue {
	private static WebserviceQueue ourInstance;

	private final ExecutorService myExecutor = Executors.newSingleThreadExecutor();

	public static synchronized WebserviceQueue get(Context context) {
		if (ourInstance == null) ourInstance = new WebserviceQueue();
		return ourInstance;
	}

	public void add(Task task) {
		Logger.debug("queued " + task.getWebserviceName());
		myExecutor.execute(task);
	}
}
