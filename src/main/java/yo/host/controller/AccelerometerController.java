/*
 * Turns accelerometer readings into two outputs: shake events on onShake and a smoothed parallax
 * tilt published through onParallaxRotationChange and read with getParallaxRotation. The sensor
 * listener is registered only while setPlay(true) is in effect, and setParallaxEnabled picks the
 * sampling rate and whether each reading also goes through the tilt math. Every reading first
 * feeds the shake detector. With parallax on, it is then remapped to the display rotation,
 * low-pass filtered, converted to angles and passed to setParallax, which drops changes below
 * per-axis thresholds.
 */
package yo.host.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.RsSystemContext;
import rs.lib.event.Signal;
import rs.lib.pixi.Point;

public class AccelerometerController {
	/**
	 * Time of the last sample whose speed passed FORCE_THRESHOLD; a gap longer than SHAKE_TIMEOUT
	 * since then resets myShakeCount.
	 */
	private long myLastForce;
	/*
	 * When did last shake happen
	 */
	private long myLastShake;
	/*
	 * Time of last sensor event
	 */
	private long myLastTime;
	private SensorManager mySensorManager;
	private Sensor myAccelerometer;
	/**
	 * Strong samples counted toward SHAKE_COUNT within the current burst.
	 */
	private int myShakeCount;
	private SensorEventListener myAccelerometerListener = new SensorEventListener() {

		// Compared against the scaled speed computed in tickShakeDetector, not against raw sensor
		// units.
		private static final int FORCE_THRESHOLD = 350;
		private static final int TIME_THRESHOLD = 100;
		private static final int SHAKE_TIMEOUT = 500;
		private static final int SHAKE_DURATION = 1000;
		private static final int SHAKE_COUNT = 2;

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] acceleration = event.values;
			tickShakeDetector(acceleration);
			if (myIsParallaxEnabled) {
				float rotationX = acceleration[0];
				float rotationZ = acceleration[2];
				// Remaps device axes to the screen: at 90° the device Y axis, negated, becomes X,
				// at 270° it is used unchanged, and 0° and 180° keep raw X.
				switch (myDisplay.getRotation()) {
				case Surface.ROTATION_90:
					rotationX = -acceleration[1];
					rotationZ = acceleration[2];
					break;
				case Surface.ROTATION_180:
					break;
				case Surface.ROTATION_270:
					rotationX = acceleration[1];
					rotationZ = acceleration[2];
					break;
				default:
					break;
				}
				// Dividing by gravity gives roughly -1..1 per axis while the device is held still.
				float rotationXNorm = rotationX / 9.8f;
				float rotationZNorm = rotationZ / 9.8f;

				// Exponential low-pass where each reading contributes 5%, so a jump from 0 to 1
				// reaches only 0.05 on the first sample. NaN means there is no previous value;
				// setPlay sets it when playback starts, so the first reading is taken unfiltered.
				if (!Float.isNaN(myLastAccelerationX)) {
					float k = 0.05f;
					rotationXNorm = k * rotationXNorm + (1 - k) * myLastAccelerationX;
					rotationZNorm = k * rotationZNorm + (1 - k) * myLastAccelerationZ;
				}
				myLastAccelerationX = rotationXNorm;
				myLastAccelerationZ = rotationZNorm;

				float ax = (float) Math.asin(-rotationXNorm);
				// Under motion the filtered value can leave -1..1, which makes asin NaN; it is
				// then clamped to the matching end, -π/2 for values above 1 and π/2 for values
				// below -1.
				if (Float.isNaN(ax)) {
					ax = -(float)Math.PI / 2;
					if (rotationXNorm < 0)
						ax = -ax;
				}
				float az = (float) Math.asin(rotationZNorm);
				if (Float.isNaN(az))
					az = (float) Math.PI / 2;
				float rotY;
				float rotX;
				// Tilt within ±45° is doubled into ±90°; beyond that it saturates at ±π/2.
				if (Math.abs(ax) < Math.PI / 4)
					rotY = ax * 2;
				else if (ax > 0)
					rotY = (float) Math.PI / 2;
				else
					rotY = -(float) Math.PI / 2;
				// Maps az piecewise onto -π/2..π/2 with 0 at az = π/3. Above that, π/3..π/2 scales
				// to 0..π/2. From -10° up to π/3 it scales to -π/2..0, so az = 0 gives -(6/7)·π/2
				// ≈ -1.35. Below -10° it stays at -π/2.
				if (az > Math.PI / 3)
					rotX = (float) ((az - Math.PI / 3) / (Math.PI / 2 - Math.PI / 3) * Math.PI / 2);
				else if (az > -Math.PI / 180 * 10)
					rotX = (float) ((az - Math.PI / 3) / (Math.PI / 3 - -Math.PI / 180 * 10) * Math.PI / 2);
				else
					rotX = -(float) Math.PI / 2;
				// rotY is stored as the point's x and rotX as its y.
				setParallax(rotY, rotX);
			}
		}

		// Samples are evaluated at most every TIME_THRESHOLD ms, and speed is the change in Y+Z
		// divided by the elapsed ms, times 10000. For example, a change of 5 over 125 ms gives
		// 400, which is above 350. A shake fires after SHAKE_COUNT strong samples with no gap over
		// SHAKE_TIMEOUT between them, and at most once per SHAKE_DURATION. myLastTime starts at 0,
		// so the first diff is huge and the first speed is near zero.
		private void tickShakeDetector(float[] acceleration) {
			long now = System.currentTimeMillis();
			if ((now - myLastForce) > SHAKE_TIMEOUT)
				myShakeCount = 0;
			if ((now - myLastTime) > TIME_THRESHOLD) {
				long diff = now - myLastTime;
				float speed = Math.abs(acceleration[1] + acceleration[2] - myLastAcceleration[1] - myLastAcceleration[2]) / diff * 10000;
				if (speed > FORCE_THRESHOLD) {
					// If the count is reached within SHAKE_DURATION of the previous shake, the
					// count is kept, so a later strong sample can fire once that window has
					// passed.
					if (++myShakeCount >= SHAKE_COUNT) {
						if ((now - myLastShake) > SHAKE_DURATION) {
							myLastShake = now;
							myShakeCount = 0;
							onShake.dispatch(null);
						}
					}
					myLastForce = now;
				}
				myLastTime = now;
				// The sample is stored only when it is measured, so the next speed compares two
				// readings that are diff ms apart.
				myLastAcceleration[0] = acceleration[0];
				myLastAcceleration[1] = acceleration[1];
				myLastAcceleration[2] = acceleration[2];
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};
	/**
	 * Minimum change, in radians, before setParallax publishes a new value; the y threshold is ten
	 * times coarser than x.
	 */
	private float PARALLAX_X_ROTATION_THRESHOLD = 0.01f;
	private float PARALLAX_Y_ROTATION_THRESHOLD = 0.1f;
	public Signal onShake = new Signal();
	public Signal onParallaxRotationChange = new Signal();
	private boolean myIsPlay = false;
	private boolean myIsListeningToAccelerometer = false;
	private float[] myLastAcceleration = new float[3];
	private boolean myIsParallaxEnabled = false;
	private Point myParallaxRotation = new Point();
	private float myLastAccelerationX = Float.NaN;
	private float myLastAccelerationZ = Float.NaN;
	private Display myDisplay;

	/**
	 * Keeps the default display so each reading can be remapped to its current rotation.
	 */
	public AccelerometerController() {
		WindowManager windowManager = (WindowManager) RsSystemContext.geti().getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		myDisplay = windowManager.getDefaultDisplay();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value)
			return;
		myIsPlay = value;
		if (myIsPlay) {
			// Clearing the filter state makes the first reading after resuming start fresh instead
			// of blending with a stale tilt.
			myLastAccelerationX = Float.NaN;
			myLastAccelerationZ = Float.NaN;
		}
		updateAccelerometerListener();
	}

	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value)
			return;
		myIsParallaxEnabled = value;
		// Publishing a zero tilt when parallax is turned off lets listeners recentre; setParallax
		// still skips it if the rotation is already zero.
		if (!myIsParallaxEnabled)
			setParallax(0, 0);
		updateAccelerometerListener();
	}

	/**
	 * Lazily fetches the sensor service, then unregisters and re-registers so that a rate change
	 * takes effect. Whether to listen depends only on myIsParallaxEnabled's partner myIsPlay; GAME
	 * rate is used with parallax and UI rate otherwise.
	 */
	private void updateAccelerometerListener() {
		if (mySensorManager == null) {
			mySensorManager = (SensorManager) RsSystemContext.geti().getContext()
					.getSystemService(Context.SENSOR_SERVICE);
			myAccelerometer = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		boolean isListeningAccelerometerRequired = myIsPlay;
		if (myIsListeningToAccelerometer) {
			mySensorManager.unregisterListener(myAccelerometerListener, myAccelerometer);
			myIsListeningToAccelerometer = false;
		}
		if (!isListeningAccelerometerRequired)
			return;
		int delay = myIsParallaxEnabled ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_UI;
		mySensorManager.registerListener(myAccelerometerListener, myAccelerometer, delay);
		myIsListeningToAccelerometer = true;
	}

	/**
	 * Synchronized together with getParallaxRotation. The point is updated only when x moved by at
	 * least 0.01 or y by at least 0.1; otherwise nothing is dispatched.
	 */
	private synchronized void setParallax(float rotationX, float rotationY) {
		if (Math.abs(myParallaxRotation.x - rotationX) < PARALLAX_X_ROTATION_THRESHOLD
				&& Math.abs(myParallaxRotation.y - rotationY) < PARALLAX_Y_ROTATION_THRESHOLD)
			return;
		myParallaxRotation.x = rotationX;
		myParallaxRotation.y = rotationY;
		onParallaxRotationChange.dispatch(null);
	}

	/**
	 * For debug.
	 */
	public void debugSetParallaxRotation(float rotationX, float rotationY) {
		setParallax(rotationX, rotationY);
	}

	/**
	 * Returns the stored Point itself, so the caller sees later updates to it.
	 */
	public synchronized Point getParallaxRotation() {
		return myParallaxRotation;
	}
}
