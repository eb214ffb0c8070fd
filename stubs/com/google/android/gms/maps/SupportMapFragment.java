// Stand-in for Google Maps' SupportMapFragment: a plain view that the GoogleMap stand-in draws its tile overlays on.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private final List<OnMapReadyCallback> myPendingCallbacks = new ArrayList<>();
	private MapSurface myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myView = new MapSurface(inflater.getContext());
		return myView;
	}

	/** The callback runs on the main thread once the map's view has been laid out, so the projection has a size. */
	public void getMapAsync(OnMapReadyCallback callback) {
		myPendingCallbacks.add(callback);
		if (myView != null && myView.isLaidOut()) deliverMap();
	}

	private void deliverMap() {
		final GoogleMap map = myView.myMap;
		for (final OnMapReadyCallback callback : myPendingCallbacks) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
		}
		myPendingCallbacks.clear();
	}

	private class MapSurface extends View {
		final GoogleMap myMap = new GoogleMap(this);

		MapSurface(Context context) {
			super(context);
			// Nothing but this colour stands for the base map, where the Google Maps fragment
			// draws map imagery under any tile overlays.
			setBackgroundColor(Color.rgb(0xdd, 0xe4, 0xea));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (!myPendingCallbacks.isEmpty()) deliverMap();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			myMap.draw(canvas);
		}
	}
}
