/*
 * Works as a composite task: doInit resolves the id to an info, instantiates its landscape class
 * by reflection, initialises it with the stage, and adds its preload task as the only subtask. The
 * task therefore ends when that preloading ends.
 */
package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;

import yo.lib.landscape.NativeLandscapes;
import yo.lib.stage.YoStage;

/**
 * Makes the landscape of the given id for the stage and preloads its art; the landscape is in
 * the landscape field even when preloading failed; an unknown id gives the sky alone.
 */
public class LandscapeLoadTask extends CompositeTask {
	public Landscape landscape;
	private YoStage myYoStage;
	/**
	 * Id of the landscape to load.
	 */
	public String landscapeString;

	public LandscapeLoadTask(YoStage yoStage, String landscapeString) {
		myYoStage = yoStage;
		this.landscapeString = landscapeString;
		setName("LandscapeLoadTask, id=" + landscapeString);
	}

	@Override
	protected void doInit() {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeString);
		if (info == null || info.getLandscapeClass() == null) {
			// the stage always has a landscape (App, YoStageController): the sky alone stands in,
			// and its content error tells of the missing one (the info panel shows it)
			landscape = new StubLandscape();
			// The stub is initialised with the sky's native info.
			landscape.init(myYoStage, LandscapeInfoCollection.geti().get(NativeLandscapes.ID_LANDSCAPE_SKY));
			landscape.setContentError(new RuntimeException("Landscape not found, id=" + landscapeString));
			return;
		}
		try {
			// This needs a public no-argument constructor; on failure the task ends with the error
			// and the landscape field stays null.
			landscape = info.getLandscapeClass().newInstance();
		} catch (Exception e) {
			errorFinish(e);
			return;
		}
		landscape.init(myYoStage, info);
		// The landscape is already in the field before this subtask runs, so it can be read
		// whatever the preload outcome.
		add(landscape.createPreloadTask(myYoStage));
	}
}
