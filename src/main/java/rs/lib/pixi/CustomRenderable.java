/*
 * Base for objects that draw themselves. Subclasses override doInit() and doRender() and bind
 * textures through the renderer held in myRenderer.
 */
package rs.lib.pixi;

/**
 * A display object that issues its own GL calls. doInit() runs once per GL context before the
 * first doRender(); doRender() gets projection times world transform as a column-major 4x4.
 */
public class CustomRenderable extends DisplayObject {
	PixiRenderer myRenderer;

	public void doInit() {
	}

	public void doRender(float[] matrix) {
	}

	protected boolean bindTexture(BaseTexture texture, int filtering) {
		// Returns false, binding nothing, when there is no texture or no renderer yet.
		return texture != null && myRenderer != null && myRenderer.bindTexture(texture, filtering);
	}

	@Override
	public void dispose() {
		// The renderer is told only once, before the object is marked disposed.
		if (myRenderer != null && !myIsDisposed) myRenderer.onCustomRenderableDispose(this);
		super.dispose();
	}
}
