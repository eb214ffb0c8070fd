/*
 * Loads an atlas image and its JSON description as two subtasks of an inner composite, then builds
 * a TextureAtlas from them on the renderer's thread. doInit derives both file paths, optionally
 * inserting a DPI folder, and wires onMainFinish to the inner task. That listener adds a manual
 * glTask and completes it once the atlas exists. The public tuning fields should be set before the
 * task starts, because doInit and createAtlas read them. requestAtlas and getAtlas hand out the
 * result.
 */
package rs.lib.texture;

import org.json.JSONObject;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.json.JsonDiskLoadTask;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.BaseTextureLoadTask;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

public class TextureAtlasLoadTask extends CompositeTask {
	public static final String FORMAT_PNG = "png";
	
	private String myPath;
	private String myPngPath; 
    private CompositeTask myMainTask;
	private BaseTextureLoadTask myBaseTextureTask;
	private JsonDiskLoadTask myJsonTask;
	private TextureAtlas myAtlas;
	private PixiRenderer myRenderer;
	private boolean myIsAssetsPath;
	
	/**
	 * Copied onto the loaded base texture in createAtlas, together with dpiId and hackScale.
	 */
	public int filtering = 0;
	public int dpiId = -1;
	public float hackScale = 1.0f;
	public String format = FORMAT_PNG; 
	public boolean generateMipMaps = false;
	
	public TextureAtlasLoadTask(
			PixiRenderer renderer, String path) {
		this(renderer, path, true);
	}

	public TextureAtlasLoadTask(
			PixiRenderer renderer, String path, boolean isAssetsPath) {
		setPath(path);
		myIsAssetsPath = isAssetsPath;
		myRenderer = renderer;
	}

	public void setPath(String path){
		myPath = path;
		setName("TextureAtlasLoadTask, path=" + path);
	}
	
	@Override
	protected void doInit() {
		myPngPath = null;
		// With no path nothing is added. A disposed renderer cancels the task before any loading
		// starts.
		if (myPath == null) return;
		if(myRenderer.isDisposed()) {
			cancel();
			return;
		}
		String path = myPath;
		myMainTask = new CompositeTask();
		// A DPI id inserts its folder name before the file name, e.g. "ui/atlas" with folder name
		// D becomes "ui/D/atlas". That path then gets ".png" and ".js" appended.
		if (dpiId != -1) {
			String folderPath = null;
			int slashIndex = path.lastIndexOf("/");
			if (slashIndex != -1) {
				folderPath = path.substring(0, slashIndex);
				path = path.substring(slashIndex+1);
			}
			path = DeviceProfile.UI_DPI_NAMES[dpiId] + "/" + path;
			if (folderPath != null) {
				path = folderPath + "/" + path;
			}
		}
		// Only the png format yields an image path; any other value leaves myBaseTextureTask
		// unset.
		if (FORMAT_PNG.equals(format)) {
			myPngPath = path + ".png";
		}
		String jsonPath = path + ".js";
		if (myPngPath != null) {
			myBaseTextureTask = new BaseTextureLoadTask(myRenderer, myPngPath, myIsAssetsPath);
			myMainTask.add(myBaseTextureTask);
		}
		if (jsonPath != null) {
			myJsonTask = new JsonDiskLoadTask(jsonPath);
			myMainTask.add(myJsonTask);
		}

		myMainTask.onFinishCallback = onMainFinish;
		add(myMainTask);
	}
	
	private Task.OnFinishListener onMainFinish =
			new Task.OnFinishListener() {
		@Override
		public void onFinish(TaskEvent e) {
			// A cancelled or failed load adds no glTask and builds no atlas.
			if (myMainTask.isCancelled() || myMainTask.getError() != null) return;
			final ManualTask glTask = new ManualTask();
			glTask.setName("glTask");
			TextureAtlasLoadTask.this.add(glTask);
			// Building the atlas sets fields on the base texture, so it runs on the renderer's
			// thread. glTask is marked done only after myAtlas is assigned, and the JSON task and
			// renderer reference are dropped at the same point.
			myRenderer.getThreadController().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					JSONObject json = myJsonTask.getJson();
					myAtlas = createAtlas(myPngPath, json);
					myMainTask.remove(myJsonTask);
					myJsonTask = null;
					glTask.done();
					myRenderer = null;
				}
			});
		}
	};
	
	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (D.TRACE_TEXTURE_MANAGEMENT)
			D.p("TextureAtlasLoadTask.doFinish(), path=" + myPath + ", name=" + myName);
	}
	
	/**
	 * Returns a built atlas at once. Otherwise it builds one on the caller's thread if the image
	 * loaded, or reports null if it did not.
	 */
	private void produceAtlas(Callback callback) {
		if (myAtlas != null) {
			callback.onReady(myAtlas);
		}
		else {
			if (!myBaseTextureTask.isSuccess()) {
				callback.onReady(null);
				return;
			}
			myAtlas = createAtlas(myPath + ".png", myJsonTask.getJson());
			remove(myJsonTask);
			myJsonTask = null;
			callback.onReady(myAtlas);
		}
	}
	
	private TextureAtlas createAtlas(String atlasesPath, JSONObject json) {
		BaseTexture baseTexture = myBaseTextureTask.getTexture();
		if (baseTexture == null) {
			D.severe("baseTexture is null, path=" + atlasesPath);
		}
		baseTexture.filtering = filtering;
		baseTexture.dpiId = dpiId;
		baseTexture.hackScale = hackScale;
		TextureAtlas result = new TextureAtlas(baseTexture, json);
		return result;
	}
	
	public void requestAtlas(Callback callback) {produceAtlas(callback);}
	public TextureAtlas getAtlas() {return myAtlas;}
	
	public interface Callback {
		public void onReady(TextureAtlas atlas);
	}

}
