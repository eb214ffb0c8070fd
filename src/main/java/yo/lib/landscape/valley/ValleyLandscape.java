/*
 * Builds the valley in doInit: the wind model first, then the sky, then a LandSeasonBook filled
 * from the hills to the firs. A sound controller that is given the wind model is made only when
 * the stage has a sound manager. doDispose releases the controller before the wind model, and
 * doContentPlay passes the play state to both.
 */
package yo.lib.landscape.valley;

import yo.lib.sound.ValleySoundController;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.util.DynamicWindModel;

/**
 * Valley scene: distant hills, a wind mill, the meadow with grazing sheep and three firs in one
 * season book under the sky. The wind model sways the firs and drives the wind sound.
 */
public class ValleyLandscape extends Landscape {
	private static final float DISTANCE_HILLS = 3000;
	private static final float DISTANCE_WIND_MILL = 1500;
	private static final float DISTANCE_GROUND_FRONT = 50;
	private static final float DISTANCE_GROUND_BACK = 1000;
	private static final float DISTANCE_FIRS = 50;
	public ClassicSkyLandscapePart sky;
	private DynamicWindModel myWindModel;
	private ValleySoundController mySoundController;

	public ValleyLandscape() {
		setParallaxFocalLength(1);
		// The land's parallax distance, 500, is the same value given to the ground and the sheep.
		setParallaxDistanceToLand(500);
		setParallaxPercentOfScroll(0.2f);
	}

	@Override
	protected void doInit() {
		// Made before the parts and before the sound controller that is given it.
		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(getStageModel());
		myWindModel.setPlay(isPlay());

		sky = new ClassicSkyLandscapePart("sky", "land");
		getRootPart().add(sky);

		LandSeasonBook book = new LandSeasonBook("landSeasonBook");
		getLand().add(book);

		StaticObjectPart hills = new StaticObjectPart("hills_mc", DISTANCE_HILLS);
		// The hills are tinted and scrolled at the same 3000 units, with snow in winter.
		hills.setParallaxDistance(DISTANCE_HILLS);
		hills.snowInWinter = true;
		book.add(hills);

		WindMill mill = new WindMill("windMill_mc", DISTANCE_WIND_MILL);
		mill.setParallaxDistance(DISTANCE_WIND_MILL);
		book.add(mill);

		AirCoveredPart ground = new AirCoveredPart("ground_mc", DISTANCE_GROUND_FRONT, DISTANCE_GROUND_BACK);
		ground.snowInWinter = true;
		// The ground's tint spans 50 to 1000, but it scrolls at 500 together with the sheep that
		// stand on it.
		ground.setParallaxDistance(500);
		book.add(ground);

		SheepPart sheep = new SheepPart();
		sheep.setParallaxDistance(500);
		book.add(sheep);

		Firs firs = new Firs();
		// The firs are the nearest part, at 50.
		firs.setParallaxDistance(DISTANCE_FIRS);
		book.add(firs);

		// Without a sound manager no controller is made; doDispose and doContentPlay check for
		// null.
		if (getStageModel().soundManager != null) {
			mySoundController = new ValleySoundController(getStageModel(), myWindModel);
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}

	@Override
	protected void doDispose() {
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
		// Disposed after the controller that was given it.
		myWindModel.dispose();
		myWindModel = null;
		super.doDispose();
	}

	@Override
	protected void doContentPlay(boolean value) {
		super.doContentPlay(value);
		myWindModel.setPlay(value);
		if (mySoundController != null) mySoundController.setPlay(value);
	}

	public DynamicWindModel getWindModel() {
		return myWindModel;
	}
}
