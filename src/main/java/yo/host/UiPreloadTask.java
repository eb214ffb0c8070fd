/*
 * A texture atlas load task fixed to one asset path, with release() as the named way to dispose of
 * the task.
 */
package yo.host;

import rs.lib.pixi.PixiRenderer;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * Loads the HUD's UI atlas (assets ui/atlas), which also serves as the font atlas.
 */
public class UiPreloadTask extends TextureAtlasLoadTask {
	public UiPreloadTask(PixiRenderer renderer) {
		super(renderer, "ui/atlas");
	}

	/**
	 * Called once the atlas is handed on; the atlas itself stays alive.
	 */
	public void release() {
		dispose();
	}
}
