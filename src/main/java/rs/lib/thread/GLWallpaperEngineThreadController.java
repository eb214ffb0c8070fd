/*
 * Thread controller for a wallpaper GL engine: queueEvent hands each runnable on to that engine's
 * own event queue.
 */
package rs.lib.thread;

import rs.lib.gl.GLWallpaperService;

public class GLWallpaperEngineThreadController extends AbstractGLThreadController  {

	private GLWallpaperService.GLEngine myWallpaperEngine;
	
	public GLWallpaperEngineThreadController(GLWallpaperService.GLEngine wallpaperEngine)
	{
		super();
		myWallpaperEngine = wallpaperEngine;
	}
	

	@Override
	public void queueEvent(Runnable runnable) {
		myWallpaperEngine.queueEvent(runnable);
	}

}
