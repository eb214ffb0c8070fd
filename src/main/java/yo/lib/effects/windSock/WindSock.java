/*
 * Drives a wind sock clip from a wind speed. A DynamicWindSpeedGenerator varies the speed around
 * the set value, and each change it reports through onChange calls reflectWind, which turns the
 * varied value into the clip's rotation and the set speed into the player's frame rate.
 * setWindSpeed retunes the generator before reflecting, and the player's play state is always
 * copied from the generator.
 */
package yo.lib.effects.windSock;

import rs.lib.D;
import rs.lib.display.MovieClipPlayer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.util.MathUtil;

import yo.lib.stage.util.DynamicWindSpeedGenerator;

public class WindSock {
	private EventListener onWindGeneratorChange = new EventListener() {
		public void onEvent(Event e) {
			reflectWind();
		}
	};
	private float myWindSpeed = 0;
	private MovieClip mySockMc;
	private MovieClipPlayer myPlayer;
	private DynamicWindSpeedGenerator myWindGenerator;

	public WindSock(DisplayObjectContainer container, MovieClip sockMc) {
		this.mySockMc = sockMc;

		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(25);
		myWindGenerator.onChange.add(onWindGeneratorChange);

		// replace the placeholder sock clip, keeping its position in the display list
		DisplayObject c = container.getChildByName("sock_mc");
		if (c != null) {
			int index = container.children.indexOf(c);
			container.removeChild(c);
			container.addChildAt(sockMc, index);
			sockMc.name = "sock_mc";
		}

		if (mySockMc != null)
			mySockMc.stop();

		myPlayer = new MovieClipPlayer(sockMc);
		myPlayer.setInfinitePlay(true);
		myPlayer.setFps((int) (20 / D.slowFactor));

		updateWindGenerator();

		reflectWind();

		validateSockPlay();
	}

	public void dispose() {
		myWindGenerator.onChange.remove(onWindGeneratorChange);

		myWindGenerator.dispose();
		myPlayer.dispose();
	}

	public void setPlay(boolean value) {
		myWindGenerator.setPlay(value);
		validateSockPlay();
	}

	public void setWindSpeed(float value) {
		if (Float.isNaN(value)) {
			D.severe("Smoke.setWindSpeed(), windSpeed is Float.NaN");
			return;
		}

		if (myWindSpeed != value) {
			myWindSpeed = value;
			updateWindGenerator();
			reflectWind();
		}
	}

	private void reflectWind() {
		float z = myWindGenerator.getValue();
		float maxAngle = 90;
		// The varied value is squared, so its sign is restored below; e.g. z = 5 gives 42.5 and a
		// rotation of 90 - 42.5 = 47.5 degrees, z = -5 gives 132.5, and z = 0 gives 90.
		float angle = Math.min(maxAngle, z * z * 1.7f);
		if (z < 0)
			angle = -angle;

		mySockMc.setRotation((float) ((maxAngle - angle) * Math.PI / 180));

		int fps = (int) MathUtil.linearReflection(Math.abs(myWindSpeed), 2, 12, 0, 100);
		// A mapped rate of zero keeps the player's previous rate.
		if (fps != 0)
			myPlayer.setFps((int) (fps / D.slowFactor));

		validateSockPlay();
	}

	private void validateSockPlay() {
		boolean value = myWindGenerator.isPlay();
		myPlayer.setPlay(value);
	}

	private void updateWindGenerator() {
		DynamicWindSpeedGenerator generator = myWindGenerator;

		float windSpeed = Math.abs(myWindSpeed);
		// The base keeps the sign of the speed, while the radius and frequencies use its
		// magnitude; e.g. speed 5 gives radius 1, freq (5 + 5) / 10 = 1.0 and minimum 0.25, and
		// speed 0 gives radius 0 and freq 0.5.
		generator.setBaseValue(myWindSpeed);

		// some radius for wind speed variation
		float radiusRatio = 1 / 5f;
		generator.setRadius(windSpeed * radiusRatio);

		float freqFactor = 10; // wind speed = 5 gives us intermediate
		// interpolation function
		float freq = Math.abs((windSpeed + freqFactor / 2) / freqFactor);
		float minFrequency = freq / 4;
		generator.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(minFrequency, freq));
	}
}
