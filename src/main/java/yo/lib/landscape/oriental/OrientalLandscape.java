/*
 * Builds the pagoda scene in doInit and tears it down in doDispose. The wind model is made first
 * and handed to the sound controller, which exists only when the stage has a sound manager;
 * doContentPlay passes the play state to both. The parts go into one LandSeasonBook from far to
 * near, each with its own parallax distance.
 */
package yo.lib.landscape.oriental;

import yo.lib.landscape.oriental.house.House;
import yo.lib.landscape.oriental.mountains.MountainSmokePart;
import yo.lib.landscape.oriental.pine.Pine;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.AirCoveredPart;
import yo.lib.stage.landscape.parts.LandSeasonBook;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.stage.util.DynamicWindModel;

/**
 * Pagoda scene: far mountains with a smoking village, the ground, a house with lanterns and a pine
 * in one season book under the sky. The wind model sways lanterns and drives the wind sound.
 */
public class OrientalLandscape extends Landscape {
	/**
	 * Tint range of the ground, from its near edge to its far edge.
	 */
	private static final float DISTANCE_GROUND_FRONT = 100;
	private static final float DISTANCE_GROUND_BACK = 1000;
	public ClassicSkyLandscapePart sky;
	private DynamicWindModel myWindModel;
	private OrientalSoundController mySoundController;

	public OrientalLandscape() {
		setParallaxFocalLength(1);
		// The house's distance is taken as the land's parallax distance.
		setParallaxDistanceToLand(House.DISTANCE);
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

		StaticObjectPart mountains = new StaticObjectPart("mountains_mc", MountainSmokePart.DISTANCE);
		// The mountains use MountainSmokePart's distance, so the smoke keeps its place on them.
		mountains.setParallaxDistance(MountainSmokePart.DISTANCE);
		book.add(mountains);
		book.add(new MountainSmokePart());

		AirCoveredPart ground = new AirCoveredPart("ground_mc", DISTANCE_GROUND_FRONT, DISTANCE_GROUND_BACK);
		ground.snowInWinter = true;
		// The ground scrolls with the house that stands on it, while its tint still spans
		// DISTANCE_GROUND_FRONT to DISTANCE_GROUND_BACK.
		ground.setParallaxDistance(House.DISTANCE);
		book.add(ground);

		House house = new House();
		house.setParallaxDistance(House.DISTANCE);
		book.add(house);

		Pine pine = new Pine();
		pine.setParallaxDistance(Pine.DISTANCE);
		book.add(pine);

		// Without a sound manager no controller is made; doDispose and doContentPlay check for
		// null.
		if (getStageModel().soundManager != null) {
			mySoundController = new OrientalSoundController(getStageModel(), myWindModel);
			mySoundController.setPlay(isPlay());
			mySoundController.start();
		}
	}

	@Override
	protected void doDispose() {
		// The controller is disposed before the wind model it was given, and super.doDispose()
		// runs last.
		if (mySoundController != null) {
			mySoundController.dispose();
			mySoundController = null;
		}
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
