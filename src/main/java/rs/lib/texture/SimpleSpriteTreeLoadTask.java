/*
 * A composite task: doInit adds a texture load and a JSON load as child tasks, and doFinish joins
 * their results into a SpriteTree. When the task is cancelled or has an error, no tree is built
 * and getSpriteTree() stays null. The isAssetsPath flag decides how both files are opened.
 */
package rs.lib.texture;

import java.io.File;

import rs.lib.json.JsonDiskLoadTask;
import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.TaskEvent;

/**
 * Loads "<path>.png" and the node tree "<path>.js" side by side and joins them into a SpriteTree.
 */
public class SimpleSpriteTreeLoadTask extends SpriteTreeLoadTask {
	private final PixiRenderer myRenderer;
	private final String myPath;
	private final boolean myIsAssetsPath;
	private BaseTextureLoadTask myTextureTask;
	private JsonDiskLoadTask myJsonTask;

	public SimpleSpriteTreeLoadTask(PixiRenderer renderer, String path) {
		this(renderer, path, true);
	}

	public SimpleSpriteTreeLoadTask(PixiRenderer renderer, String path, boolean isAssetsPath) {
		myRenderer = renderer;
		myPath = path;
		myIsAssetsPath = isAssetsPath;
		setName("SimpleSpriteTreeLoadTask, path=" + path);
	}

	@Override
	protected void doInit() {
		myTextureTask = new BaseTextureLoadTask(myRenderer, myPath + ".png", myIsAssetsPath);
		add(myTextureTask);
		String jsonPath = myPath + ".js";
		// With isAssetsPath the JSON task gets the path string, otherwise a File; the texture task
		// receives the flag itself.
		myJsonTask = myIsAssetsPath ? new JsonDiskLoadTask(jsonPath) : new JsonDiskLoadTask(new File(jsonPath));
		add(myJsonTask);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// super.doFinish runs first, and the tree is built only when the task was neither
		// cancelled nor has an error.
		super.doFinish(e);
		if (isCancelled() || getError() != null) return;
		mySpriteTree = new SpriteTree(myTextureTask.getTexture(), myJsonTask.getJson());
		// The JSON task is released once the tree is built; the texture task stays referenced.
		myJsonTask = null;
	}
}
