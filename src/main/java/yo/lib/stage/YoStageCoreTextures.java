/*
 * Makes one load task per shared texture under the clip folder, bundles them into a single
 * composite task on request, and frees the atlases and the sprite tree on dispose. Paths are fixed
 * under clipDir, so every stage built with the same clip folder looks for the same files.
 */
package yo.lib.stage;

import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.texture.SimpleSpriteTreeLoadTask;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * Textures the stage and every landscape share, loaded once by requestLoadTask().
 */
public class YoStageCoreTextures {
	public TextureAtlasLoadTask skyAtlasTask;
	public TextureAtlasLoadTask landscapeShareAtlasTask;
	public BaseTextureLoadTask overcastTextureTask;
	public BaseTextureLoadTask waveTextureTask;
	public BaseTextureLoadTask starTextureTask;
	public SimpleSpriteTreeLoadTask aircraftsTask;
	private CompositeTask myLoadTask;

	public YoStageCoreTextures(PixiRenderer renderer, String clipDir) {
		skyAtlasTask = new TextureAtlasLoadTask(renderer, clipDir + "/stage/sky/sky");
		skyAtlasTask.filtering = 1;
		landscapeShareAtlasTask = new TextureAtlasLoadTask(renderer, clipDir + "/landscape/share");
		overcastTextureTask = new BaseTextureLoadTask(renderer, clipDir + "/stage/sky/overcast.png");
		waveTextureTask = new BaseTextureLoadTask(renderer, clipDir + "/stage/water/wave.png");
		starTextureTask = new BaseTextureLoadTask(renderer, clipDir + "/stage/sky/star.png");
		aircraftsTask = new SimpleSpriteTreeLoadTask(renderer, clipDir + "/stage/aircrafts");
	}

	/**
	 * The same task for every call; it loads what is not loaded yet.
	 */
	public Task requestLoadTask() {
		// Built once; tasks already finished at that moment are left out, so the composite waits
		// only for the rest, and later calls return it unchanged even after it has run.
		if (myLoadTask == null) {
			myLoadTask = new CompositeTask();
			myLoadTask.setName("YoStageCoreTextures");
			Task[] tasks = {skyAtlasTask, landscapeShareAtlasTask, overcastTextureTask, waveTextureTask, starTextureTask, aircraftsTask};
			for (Task t : tasks) if (!t.isFinished()) myLoadTask.add(t);
		}
		return myLoadTask;
	}

	public void dispose() {
		// Null checks cover atlases and the sprite tree that never loaded.
		if (skyAtlasTask.getAtlas() != null) skyAtlasTask.getAtlas().dispose();
		if (landscapeShareAtlasTask.getAtlas() != null) landscapeShareAtlasTask.getAtlas().dispose();
		if (aircraftsTask.getSpriteTree() != null) aircraftsTask.getSpriteTree().dispose();
	}
}
