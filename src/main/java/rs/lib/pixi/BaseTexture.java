/*
 * Holds a texture's pixels and size for upload by its TextureManager, along with the filtering and
 * memory settings the upload reads. Pixels come either from a buffer or bitmap given at
 * construction or, for a path, from setPixelBuffer(). releasePixelBuffer() hands path pixels back
 * to BitmapManager and frees owned ones. dispose() unregisters the texture once and then releases
 * its pixels.
 */
package rs.lib.pixi;

import android.graphics.Bitmap;

import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Signal;

/**
 * Pixels of one GL texture. A texture made from a path takes its pixels from BitmapManager (and
 * gives them back there); one made from a PixelBuffer or Bitmap owns its pixels.
 */
public class BaseTexture {
	/**
	 * Dispatched each time pixels are set, so also after a reload in a new GL context.
	 */
	public final Signal onReload = new Signal();
	public int dpiId = -1;
	public float hackScale = 1;
	/**
	 * 0 nearest, 1 linear, 2 mipmaps (see TextureManager).
	 */
	public int filtering = 1;
	/**
	 * After upload: 0 frees the pixels unless the renderer keeps bitmaps, 2 always frees them,
	 * others keep them.
	 */
	public int memoryPolicy = 0;
	/**
	 * Set along with the pixels and kept after they are released, so the texture keeps its size.
	 */
	int myWidth;
	int myHeight;
	boolean myMipMapGenerated = false;

	private final TextureManager myTextureManager;
	private final String myPath;
	private final boolean myIsAssetsPath;
	private boolean myRepeatMode = false;
	private PixelBuffer myPixelBuffer;
	/**
	 * Guards dispose() so that a second call does nothing.
	 */
	private boolean myIsDisposed = false;

	public BaseTexture(TextureManager textureManager, String path, boolean isAssetsPath) {
		myTextureManager = textureManager;
		myPath = path;
		myIsAssetsPath = isAssetsPath;
	}

	public BaseTexture(TextureManager textureManager, PixelBuffer buffer) {
		myTextureManager = textureManager;
		myPath = null;
		myIsAssetsPath = false;
		setPixelBuffer(buffer);
	}

	public BaseTexture(TextureManager textureManager, Bitmap bitmap) {
		// The bitmap's pixels are copied, and the texture does not hold on to the bitmap.
		this(textureManager, toPixelBuffer(bitmap));
	}

	private static PixelBuffer toPixelBuffer(Bitmap bitmap) {
		PixelBuffer buffer = PixelBuffer.create(bitmap.getWidth(), bitmap.getHeight());
		bitmap.copyPixelsToBuffer(buffer.getPixels());
		// Puts the read position back at 0 after copyPixelsToBuffer advanced it.
		buffer.getPixels().position(0);
		return buffer;
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		// Unregisters before the pixels are freed.
		myTextureManager.unregisterTexture(this);
		releasePixelBuffer();
	}

	public void setPixelBuffer(PixelBuffer buffer) {
		myPixelBuffer = buffer;
		myWidth = buffer.getWidth();
		myHeight = buffer.getHeight();
		// Listeners receive a null event.
		onReload.dispatch(null);
	}

	public PixelBuffer getPixelBuffer() {
		return myPixelBuffer;
	}

	public void releasePixelBuffer() {
		if (myPixelBuffer == null) return;
		// Path-based pixels belong to BitmapManager, keyed by path and assets flag, so they are
		// handed back there rather than freed here.
		if (myPath != null) BitmapManager.geti().releaseBitmap(myPath, myIsAssetsPath);
		else myPixelBuffer.release();
		// Nulling the buffer makes a second call a no-op.
		myPixelBuffer = null;
	}

	/**
	 * Size in pixels, kept after the pixels are freed; 0 before they are first set.
	 */
	public int getWidth() {
		return myWidth;
	}

	public int getHeight() {
		return myHeight;
	}

	public String getPath() {
		return myPath;
	}

	public boolean isAssetsPath() {
		return myIsAssetsPath;
	}

	public boolean getRepeatMode() {
		return myRepeatMode;
	}

	public TextureManager getTextureManager() {
		return myTextureManager;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
}
