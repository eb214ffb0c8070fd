// Stand-in for Google Maps' Projection: Web Mercator screen/map conversion for a camera and a view size,
// 256 dp per tile as the real map.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	/** Centre in world units (0..1 from the west and the north). */
	final double myCenterX, myCenterY;
	/** World width in pixels at the camera zoom. */
	final double myWorldSize;
	final int myWidth, myHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		myCenterX = worldX(camera.target.longitude);
		myCenterY = worldY(camera.target.latitude);
		myWorldSize = 256 * density * Math.pow(2, camera.zoom);
		myWidth = width;
		myHeight = height;
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	double screenX(double worldX) {
		return (worldX - myCenterX) * myWorldSize + myWidth / 2.0;
	}

	double screenY(double worldY) {
		return (worldY - myCenterY) * myWorldSize + myHeight / 2.0;
	}

	public LatLng fromScreenLocation(Point point) {
		double x = myCenterX + (point.x - myWidth / 2.0) / myWorldSize;
		double y = myCenterY + (point.y - myHeight / 2.0) / myWorldSize;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(screenX(worldX(location.longitude))), (int) Math.round(screenY(worldY(location.latitude))));
	}

	public VisibleRegion getVisibleRegion() {
		// Only latLngBounds is filled, from the bottom-left and top-right view corners; unlike
		// Google Maps, no corner points are computed.
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, myHeight)), fromScreenLocation(new Point(myWidth, 0))));
	}
}
