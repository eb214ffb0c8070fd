// Stand-in for the bitmap loading library's request: one GET, run on the given executor, answered on the main thread.
package com.network.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.network.error.LoadException;
import com.network.listener.BitmapListener;
import com.network.util.BitmapLoader;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okio.Source;

public final class Request {
	/** The body of the answer while it is decoded. */
	public Source source;

	private final OkHttpClient myClient;
	private final String myUrl;
	private final Executor myExecutor;

	private Request(Builder b) {
		myClient = b.myClient;
		myUrl = b.myUrl;
		myExecutor = b.myExecutor;
	}

	public void getAsBitmap(final BitmapListener listener) {
		myExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Resource<Bitmap> result;
				try (Response response = myClient.newCall(new okhttp3.Request.Builder().url(myUrl).build()).execute()) {
					if (response.isSuccessful()) {
						source = response.body().source();
						result = BitmapLoader.decodeBitmap(Request.this, 0, 0, Bitmap.Config.ARGB_8888, null);
					} else {
						result = Resource.error(new LoadException(Request.this));
					}
				} catch (Exception e) {
					LoadException error = new LoadException(Request.this);
					error.initCause(e);
					result = Resource.error(error);
				}
				final Resource<Bitmap> r = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (r.isSuccess()) listener.onResponse(r.getResult());
						else listener.onError(r.getError());
					}
				});
			}
		});
	}

	@Override
	public String toString() {
		return "GET " + myUrl;
	}

	public static final class Builder {
		private final OkHttpClient myClient;
		private final String myUrl;
		private Executor myExecutor;

		public Builder(OkHttpClient client, String url) {
			myClient = client;
			myUrl = url;
		}

		public Builder setExecutor(Executor executor) {
			myExecutor = executor;
			return this;
		}

		public Request build() {
			return new Request(this);
		}
	}
}
