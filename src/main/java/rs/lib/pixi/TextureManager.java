/*
 * Keeps the list of live BaseTextures and maps each texture's hashCode to a GL texture name.
 * bindTexture uploads a texture's pixel buffer on its first bind, may release the buffer according
 * to memoryPolicy, and reuses the GL name afterwards. unregisterTexture queues names that update()
 * deletes on the next rendered frame. invalidateTextures forgets every GL name after a context
 * change and starts a CompositeTask that reloads every registered texture. texSubImage2D defers
 * partial uploads to the renderer's beforeDrawCalls so they run on the GL thread.
 */
package rs.lib.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.util.SparseIntArray;

import java.util.LinkedList;
import java.util.Vector;

import rs.lib.D;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;

/**
 * Texture manager interacts with GLES textures
 */
public class TextureManager {
	
	/**
	 * Dispatched with null after the reload task is built but before it starts.
	 */
	public final Signal onReloadStarted = new Signal();
	/**
	 * Counted in whole megabytes using integer division. A 512x512 texture adds 1, while a 256x256
	 * one (262144 bytes) adds 0.
	 */
	public double consumedGpuMb = 0;

	private PixiRenderer myPixiRenderer;
	
	/**
	 * Maps texture hashCode to GL texture name; -1 from get means the texture is not uploaded.
	 */
	private SparseIntArray myGLTextureMap = new SparseIntArray();
	/**
	 * Hash keys whose GL textures update() will delete on the GL thread.
	 */
	private Vector<Integer> myTextureIdsToDestroy = new Vector<Integer>();
	private LinkedList<BaseTexture> myTextures = new LinkedList<BaseTexture>();
	/**
	 * Null until the first invalidateTextures.
	 */
	private CompositeTask myReloadTask = null;

	public TextureManager(PixiRenderer pixiRenderer) {
		myPixiRenderer = pixiRenderer;
	}
	
	public void dispose() {
		myGLTextureMap.clear();
		myGLTextureMap = null;
		myTextureIdsToDestroy.clear();
		myTextureIdsToDestroy = null;
		myTextures.clear();
		myTextures = null;
		myPixiRenderer = null;
	}
	
	public CompositeTask getReloadTask() {
		return myReloadTask;
	}

	
	public void texSubImage2D(final BaseTexture texture, final int x, final int y, final Bitmap bitmap) {
		// Registration is checked immediately on the calling thread, while the upload waits for
		// the next drawn frame.
		if (!myTextures.contains(texture)) {
			throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());
		}
		
		myPixiRenderer.beforeDrawCalls.add(new Runnable() {
			
			@Override
			public void run() {	
				// If binding fails because there is no GL name and no pixel buffer, the update is
				// dropped, since the runnable is removed after it runs.
				if (!TextureManager.this.bindTexture(texture, texture.filtering)) return;
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
				
				if (D.debug) checkGlError("glTexSubImage2D");
			}
		});
	}
	

	/**
	 * Every creation path registers the texture, so bindTexture and texSubImage2D accept it.
	 */
	protected BaseTexture createTexture(String path, boolean repeatMode) {
		BaseTexture texture = new BaseTexture(this, path, repeatMode);
		registerTexture(texture);
		return texture;
	}

	protected BaseTexture createTexture(PixelBuffer buffer) {
		BaseTexture texture = new BaseTexture(this, buffer);
		registerTexture(texture);
		return texture;
	}

	protected BaseTexture createTexture(Bitmap bitmap)
	{
		BaseTexture texture = new BaseTexture(this, bitmap);
		registerTexture(texture);
		return texture;
	}

	protected boolean bindTexture(BaseTexture texture, int filtering) {
		// Calling from the main thread is only logged; the bind still proceeds.
		if(Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			D.severeStackTrace("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}
		if (!myTextures.contains(texture)) {
			throw new RuntimeException("TextureManager.bindTexture(), texture is missing in myTextures, path=" + texture.getPath());
		}
		
		boolean done = false;
		int hash = texture.hashCode();
		if (myGLTextureMap.get(hash, -1) == -1) {
			// Without a GL name or a pixel buffer, nothing is bound and false is returned.
			if (texture.getPixelBuffer() != null) {
				
				
				if (D.TRACE_TEXTURE_MANAGEMENT) {
					D.p("bindTexture(), path=" + texture.getPath() + ", texture.repeatMode=" + texture.getRepeatMode() + ", filtering=" + filtering);
				}
				
				int[] textures = {0};
				GLES20.glGenTextures(1, textures, 0);
				final int glTexture = textures[0];
				myGLTextureMap.put(hash, glTexture);
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glTexture);
				final int w = texture.myWidth;
				final int h = texture.myHeight;
				// Uses the same whole-megabyte integer division as unregisterTexture, so additions
				// and subtractions match.
				consumedGpuMb += (w * h * 4 / 1024 / 1024);
			    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
			    		w, h, 0, GLES20.GL_RGBA,
			    		GLES20.GL_UNSIGNED_BYTE, texture.getPixelBuffer().getPixels());
			    // A fresh image has no mipmaps, so setFiltering with mode 2 will generate them.
			    texture.myMipMapGenerated = false;

			    selectRepeatMode(texture);
				setFiltering(texture, filtering);
				done = true;
				
				if (D.TRACE_TEXTURE_MANAGEMENT) {
				}
				
				// Policy 2 always frees the buffer, policy 0 frees it only when the renderer does
				// not keep bitmaps, and other values keep it.
				switch(texture.memoryPolicy) {
				case 2: 
					texture.releasePixelBuffer();
					break;
				case 0: 
					if (!myPixiRenderer.keepBitmapsInMemory) texture.releasePixelBuffer();
					break;
				}
			}
			
		} 
		else {
			
			if (D.TRACE_TEXTURE_MANAGEMENT) {
				if (texture.getPath().equals("clip/stage/foreground/burdocks/summer.png")) {
				}
			}
			
			// Wrap mode and filtering are reapplied on every bind because callers may pass
			// different filtering each time.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, myGLTextureMap.get(hash));
			selectRepeatMode(texture);
			setFiltering(texture, filtering);
			done = true;
		}
		
		return done;
	}
	
	protected void checkGlError(String glOperation) {
	    // Loops until the GL error queue is empty, logging each error.
	    int error;
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	    	
	        D.severe(glOperation + ", glError " + error);
	    }
	}
	
	
	protected void registerTexture(BaseTexture texture) {
		myTextures.add(texture);
	}
	
	/**
	 * The GL texture is not deleted here but queued for update(), since this may run off the GL
	 * thread. A texture that was never uploaded is only removed from the list.
	 */
	protected void unregisterTexture(BaseTexture texture) {
		int hash = texture.hashCode();
		if (myGLTextureMap.get(hash, -1) != -1) {
			myTextureIdsToDestroy.add(hash);
			
			
			double mb = texture.getWidth() * texture.getHeight() * 4 / 1024 / 1024;
			consumedGpuMb -= mb;
			if (D.TRACE_TEXTURE_MANAGEMENT) {
				D.p("Unregister texture, " + texture.getWidth() + "x" + texture.getHeight() + ", mb=" + mb + ", path=" + texture.getPath());
			}
		}		
		else {
			if (D.TRACE_TEXTURE_MANAGEMENT) {
				D.p("Unregister texture, texture was not bind, path=" + texture.getPath() + ", skipped");
			}
		}
		
		
		myTextures.remove(texture);
	}

	
	public boolean debugIsTextureRegistered(BaseTexture texture) {
		return myTextures.contains(texture);
	}
	
	protected void update() {
		
		if (D.debug && D.TRACE_TEXTURE_MANAGEMENT) {
			BitmapManager.geti().dump();
		}
		
		if (!myTextureIdsToDestroy.isEmpty()) {
			int size = myTextureIdsToDestroy.size();
			for(int i = 0; i < size; i++) {
				final int hash = myTextureIdsToDestroy.get(i);
				// The map entry is removed before deleting, so a later bind of the same hash would
				// upload again.
				final int glTexture = myGLTextureMap.get(hash, -1);
				myGLTextureMap.delete(hash);
				GLES20.glDeleteTextures(1, new int[]{glTexture}, 0);
			}
			myTextureIdsToDestroy.clear();
		}
	}

	protected void invalidateTextures() {
		
		
		if (D.TRACE_TEXTURE_MANAGEMENT) {
			D.p("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + myTextures.size());
		}
		
		consumedGpuMb = 0;
		
		// Old names belong to the lost context, so they are forgotten without calling
		// glDeleteTextures.
		myGLTextureMap.clear();
		
		myReloadTask = new CompositeTask();
		myReloadTask.setName("TextureManager.ReloadTask");

		final int n = myTextures.size();
		for(int i = 0; i < n; i++) {
			final BaseTexture t = myTextures.get(i);
			BaseTextureLoadTask lt = new BaseTextureLoadTask(t);
			myReloadTask.add(lt);
		}
		// Pending deletions refer to entries just cleared, so they are dropped.
		myTextureIdsToDestroy.clear();

		onReloadStarted.dispatch(null);
		myReloadTask.start();
		
	}
	
	/**
	 * Mode 0 is nearest, 1 is linear, and 2 is linear-mipmap with mipmaps generated once per
	 * upload. Any other value leaves the texture's filter parameters unchanged.
	 */
	private void setFiltering(BaseTexture texture, int filtering) {
		switch(filtering) {
		case 0:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			break;
		case 1:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			break;
		case 2:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			if (!texture.myMipMapGenerated) {
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			    texture.myMipMapGenerated = true;
			}
			break;
		}
	}

	/**
	 * Repeat mode tiles the texture in both directions; otherwise coordinates clamp to the edge
	 * texels.
	 */
	private void selectRepeatMode(BaseTexture texture) {
		if (texture.getRepeatMode()) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}
		else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}
	
}
