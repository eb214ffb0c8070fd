// Stand-in for Google Maps' GoogleMap (play-services-maps needs the Play services app): keeps the camera and
// the tile overlays, asks their providers for the tiles in view on a tile thread and draws those tiles;
// no base map.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap implements TileOverlay.Host {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final View myView;
	private final UiSettings myUiSettings = new UiSettings();
	private final List<TileOverlay> myOverlays = new CopyOnWriteArrayList<>();
	private final ExecutorService myTileThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "map-tiles");
		t.setDaemon(true);
		return t;
	});
	private CameraPosition myCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener myCameraChangeListener;

	GoogleMap(View view) {
		myView = view;
	}

	public CameraPosition getCameraPosition() {
		return myCamera;
	}

	/**
	 * Always 21 here; in Google Maps, the maximum depends on the map type and on the place in
	 * view.
	 */
	public float getMaxZoomLevel() {
		return 21;
	}

	public void moveCamera(CameraUpdate update) {
		myCamera = update.myPosition;
		for (TileOverlay overlay : myOverlays) {
			if (overlay.isVisible()) requestTiles(overlay);
		}
		myView.invalidate();
		if (myCameraChangeListener != null) myCameraChangeListener.onCameraChange(myCamera);
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options, this);
		myOverlays.add(overlay);
		if (overlay.isVisible()) requestTiles(overlay);
		return overlay;
	}

	/**
	 * Only tile overlays are removed, as this map holds nothing else; Google Maps' clear also
	 * removes markers, shapes and ground overlays.
	 */
	public void clear() {
		for (TileOverlay overlay : myOverlays) overlay.remove();
	}

	public UiSettings getUiSettings() {
		return myUiSettings;
	}

	public Projection getProjection() {
		return new Projection(myCamera, myView.getWidth(), myView.getHeight(), myView.getResources().getDisplayMetrics().density);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		myCameraChangeListener = listener;
	}

	@Override
	public void requestTiles(final TileOverlay overlay) {
		final Projection projection = getProjection();
		myTileThread.execute(() -> {
			int[] r = tileRange(projection);
			for (int x = r[1]; x <= r[2]; x++) {
				for (int y = r[3]; y <= r[4]; y++) overlay.fetchTile(x, y, r[0]);
			}
			myView.postInvalidate();
		});
	}

	@Override
	public void removeTileOverlay(TileOverlay overlay) {
		myOverlays.remove(overlay);
		myView.postInvalidate();
	}

	/** Zoom and first/last tile column and row in view: {zoom, x0, x1, y0, y1}. */
	private int[] tileRange(Projection p) {
		int zoom = (int) myCamera.zoom;
		int n = 1 << zoom;
		double half = 1 / 2.0 / p.myWorldSize;
		return new int[] {zoom,
			clamp((p.myCenterX - p.myWidth * half) * n, n), clamp((p.myCenterX + p.myWidth * half) * n, n),
			clamp((p.myCenterY - p.myHeight * half) * n, n), clamp((p.myCenterY + p.myHeight * half) * n, n)};
	}

	private static int clamp(double tile, int n) {
		return (int) Math.max(0, Math.min(n - 1, Math.floor(tile)));
	}

	/** Draws the tiles of the visible overlays that are in view. */
	void draw(Canvas canvas) {
		Projection p = getProjection();
		int[] r = tileRange(p);
		int n = 1 << r[0];
		for (TileOverlay overlay : myOverlays) {
			if (!overlay.isVisible()) continue;
			for (int x = r[1]; x <= r[2]; x++) {
				for (int y = r[3]; y <= r[4]; y++) {
					Bitmap tile = overlay.getTile(x, y, r[0]);
					if (tile == null) continue;
					RectF rect = new RectF((float) p.screenX((double) x / n), (float) p.screenY((double) y / n),
						(float) p.screenX((double) (x + 1) / n), (float) p.screenY((double) (y + 1) / n));
					canvas.drawBitmap(tile, null, rect, null);
				}
			}
		}
	}
}
