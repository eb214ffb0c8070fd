/*
 * Walks the display tree depth first each frame and writes four vertices per visible sprite or
 * quad into one float array. A glDrawElements call is issued whenever the texture, filtering or
 * scissor rect changes, the array fills, a custom renderable takes over, or the frame ends. The
 * current texture, filtering and clip live in fields shared by renderObject, setClip, addQuad and
 * flush, so every state change flushes the pending quads before it is applied. The program is
 * built lazily by the first render() and again after dispose().
 */
package rs.lib.pixi;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the display tree of one GL context: sprites and quads go into batches of textured
 * quads, one draw call per run of the same texture, filtering and clip rect.
 */
public class RenderCache {
	/**
	 * Batch capacity: the index buffer is built for this many quads, and addQuad flushes when it
	 * is reached. 1024 * 4 = 4096 vertices keeps every index within unsigned short range.
	 */
	private static final int MAX_QUADS = 1024;
	/**
	 * x, y, u, v, color multipliers r g b a, color offsets r g b a
	 */
	private static final int VERTEX_LENGTH = 12;

	private static final String VS =
			"uniform mat4 uMatrix;"
			+ "attribute vec2 aPosition;"
			+ "attribute vec2 aTexCoord;"
			+ "attribute vec4 aMul;"
			+ "attribute vec4 aOffset;"
			+ "varying vec2 vTexCoord;"
			+ "varying vec4 vMul;"
			+ "varying vec4 vOffset;"
			+ "void main(void) {"
			+ "gl_Position = uMatrix * vec4(aPosition, 1.0, 1.0);"
			+ "vTexCoord = aTexCoord; vMul = aMul; vOffset = aOffset;"
			+ "}";
	/**
	 * Textures hold premultiplied alpha; a quad without texture samples white.
	 */
	private static final String FS =
			"precision mediump float;"
			+ "uniform sampler2D uTexture;"
			+ "uniform float uTextured;"
			+ "varying vec2 vTexCoord;"
			+ "varying vec4 vMul;"
			+ "varying vec4 vOffset;"
			+ "void main(void) {"
			+ "vec4 c = uTextured > 0.5 ? texture2D(uTexture, vTexCoord) : vec4(1.0);"
			+ "vec3 rgb = c.rgb * vMul.rgb + vOffset.rgb * c.a;"
			+ "gl_FragColor = vec4(rgb, c.a) * vMul.a;"
			+ "}";

	private final PixiRenderer myRenderer;
	/**
	 * CPU copy of the batch, MAX_QUADS * 4 corners * 12 floats = 49152 floats; flush copies the
	 * used part into myVertexBuffer.
	 */
	private final float[] myVertices = new float[MAX_QUADS * 4 * VERTEX_LENGTH];
	private final FloatBuffer myVertexBuffer;
	private final ShortBuffer myIndexBuffer;
	private int myProgram = 0;
	private int myMatrixUniform, myTexturedUniform, myPositionId, myTexCoordId, myMulId, myOffsetId;
	private int myQuadCount = 0;
	private BaseTexture myTexture;
	private int myFiltering;
	private boolean myIsTextureBound;
	private Rectangle myClip;
	private float[] myProjMatrix;
	private final float[] myMvMatrix = new float[16];
	private final float[] myWorldMatrix = Util.createMat4x4();
	private final float[] myCt = new float[8];
	private final float[] myPositions = new float[8];
	private int myDrawCount = 0;
	private int myTotalQuadCount = 0;

	public RenderCache(PixiRenderer renderer) {
		myRenderer = renderer;
		// A direct buffer in native byte order, 4 bytes per float, as the GL vertex attribute
		// pointers need.
		myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		short[] indices = new short[MAX_QUADS * 6];
		// Two triangles per quad over corners 0 top left, 1 top right, 2 bottom left and 3 bottom
		// right (addQuad's corner order): (0, 1, 2) and (1, 3, 2). Quad 2, for example, uses
		// vertices 8..11.
		for (int i = 0, k = 0; i < MAX_QUADS; i++, k += 6) {
			short o = (short) (i * 4);
			indices[k] = o;
			indices[k + 1] = (short) (o + 1);
			indices[k + 2] = (short) (o + 2);
			indices[k + 3] = (short) (o + 1);
			indices[k + 4] = (short) (o + 3);
			indices[k + 5] = (short) (o + 2);
		}
		myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		myIndexBuffer.put(indices);
		((Buffer) myIndexBuffer).position(0);
	}

	/**
	 * The program is the only GL object this method deletes; because myProgram is reset to 0, the
	 * next render() builds a new program.
	 */
	public void dispose() {
		if (myProgram != 0) GLES20.glDeleteProgram(myProgram);
		myProgram = 0;
	}

	/**
	 * Draw calls of the last frame.
	 */
	public int getDrawCount() {
		return myDrawCount;
	}

	public int getTotalQuadCount() {
		return myTotalQuadCount;
	}

	/**
	 * Resets the counters and the batch state so the first sprite rebinds its texture, clears to
	 * the stage background, and sets premultiplied-alpha blending (ONE, ONE_MINUS_SRC_ALPHA) to
	 * match the fragment shader. It then draws the tree and flushes the last batch. projMatrix is
	 * kept by reference and uploaded by useProgram.
	 */
	public void render(Stage stage, float[] projMatrix) {
		if (myProgram == 0) createProgram();
		myProjMatrix = projMatrix;
		myDrawCount = 0;
		myTotalQuadCount = 0;
		myTexture = null;
		myClip = null;
		int bg = stage.myBackgroundColor;
		// Only the low 24 bits are read and alpha is always 1: 0x336699 clears to (0.2, 0.4, 0.6,
		// 1).
		GLES20.glClearColor(((bg >> 16) & 0xff) / 255f, ((bg >> 8) & 0xff) / 255f, (bg & 0xff) / 255f, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		useProgram();
		renderObject(stage);
		flush();
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}

	/**
	 * Locations are looked up once here and reused by useProgram and flush on every frame.
	 */
	private void createProgram() {
		myProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(myProgram, Shaders.compileShader(VS, GLES20.GL_VERTEX_SHADER));
		GLES20.glAttachShader(myProgram, Shaders.compileShader(FS, GLES20.GL_FRAGMENT_SHADER));
		GLES20.glLinkProgram(myProgram);
		myMatrixUniform = GLES20.glGetUniformLocation(myProgram, "uMatrix");
		myTexturedUniform = GLES20.glGetUniformLocation(myProgram, "uTextured");
		myPositionId = GLES20.glGetAttribLocation(myProgram, "aPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myProgram, "aTexCoord");
		myMulId = GLES20.glGetAttribLocation(myProgram, "aMul");
		myOffsetId = GLES20.glGetAttribLocation(myProgram, "aOffset");
	}

	/**
	 * Called at frame start and again after a custom renderable, because either may leave another
	 * program or matrix in place.
	 */
	private void useProgram() {
		GLES20.glUseProgram(myProgram);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, myProjMatrix, 0);
	}

	/**
	 * Draws one object, then its children in list order, so later children cover earlier ones. An
	 * invisible object, or one with world alpha of 0 or less, is skipped together with its whole
	 * subtree. The clip is set before the object's own quad and set again after its children,
	 * because a child may have switched the scissor to its own rect.
	 */
	private void renderObject(DisplayObject o) {
		if (!o.isVisible()) return;
		if (o.myColorTransformInvalid) o.updateColorTransform();
		float alpha = o.getWorldAlpha();
		if (alpha <= 0) return;
		Rectangle clip = o.getWorldClipRect();
		// A clip with area 0 means no clipping at all, not that everything is clipped away.
		setClip(clip.area() > 0 ? clip : null);
		if (o instanceof Sprite) {
			Sprite s = (Sprite) o;
			Texture t = s.getTexture();
			if (t != null) {
				BaseTexture bt = t.getBaseTexture();
				// A sprite filtering of -1 falls back to the base texture's filtering.
				int filtering = s.filtering == -1 ? bt.filtering : s.filtering;
				// A new texture or a new filtering ends the current batch. The result of
				// bindTexture decides whether quads of this texture are drawn, until the next
				// change.
				if (bt != myTexture || filtering != myFiltering) {
					flush();
					myTexture = bt;
					myFiltering = filtering;
					myIsTextureBound = myRenderer.bindTexture(bt, filtering);
				}
				Rectangle f = t.getFrame();
				// An unbound texture or one with zero size draws nothing, which also keeps the uv
				// division below from dividing by zero.
				if (myIsTextureBound && bt.myWidth > 0 && bt.myHeight > 0) {
					// Converts frame pixels to 0..1 texture coordinates: a 64x32 frame at (128, 0)
					// in a 256x256 texture gives u 0.5..0.75 and v 0..0.125.
					float u0 = f.x / bt.myWidth, v0 = f.y / bt.myHeight;
					float u1 = (f.x + f.width) / bt.myWidth, v1 = (f.y + f.height) / bt.myHeight;
					// A trimmed frame is placed at (-frameX, -frameY): with frameX -3 the quad
					// spans x 3..3 + width.
					float x0 = -f.frameX, y0 = -f.frameY, x1 = x0 + f.width, y1 = y0 + f.height;
					float[] p = myPositions;
					p[0] = x0; p[1] = y0; p[2] = x1; p[3] = y0; p[4] = x0; p[5] = y1; p[6] = x1; p[7] = y1;
					addQuad(o, p, u0, v0, u1, v1, null, alpha);
				}
			}
		}
		else if (o instanceof Quad) {
			Quad q = (Quad) o;
			// An untextured quad needs uTextured 0, so a pending textured batch is flushed first.
			// Consecutive Quads keep batching together.
			if (myTexture != null) {
				flush();
				myTexture = null;
			}
			addQuad(o, q.myPositions, 0, 0, 0, 0, q.myVertexColors, alpha);
		}
		else if (o instanceof CustomRenderable) {
			renderCustom((CustomRenderable) o);
		}
		// Sprites are containers too, so a sprite's children are drawn after, and on top of, its
		// own frame.
		if (o instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) o;
			for (int i = 0; i < c.children.size(); i++) renderObject(c.children.get(i));
			// Sets the scissor back to this object's clip once its subtree may have changed it.
			setClip(clip.area() > 0 ? clip : null);
		}
	}

	/**
	 * Hands the GL context to a custom renderable. Pending quads are drawn first so they stay
	 * beneath it. The renderable is initialized once through the renderer and receives the
	 * projection times its 2D world transform. Afterwards the texture is forgotten so the next
	 * sprite rebinds, and blending and the program are restored.
	 */
	private void renderCustom(CustomRenderable r) {
		flush();
		r.myRenderer = myRenderer;
		if (!myRenderer.isRenderableInitialized(r)) myRenderer.initializeRenderable(r);
		float[] w = r.getWorldTransform();
		float[] m = myWorldMatrix;
		// Embeds the row-major 2D affine transform [a, b, tx, c, d, ty] into a column-major 4x4: a
		// at 0, b at 4, tx at 12, c at 1, d at 5, ty at 13. myWorldMatrix starts as the identity
		// and only these six cells are ever written, so the rest stays identity.
		m[0] = w[0]; m[4] = w[1]; m[12] = w[2];
		m[1] = w[3]; m[5] = w[4]; m[13] = w[5];
		Matrix.multiplyMM(myMvMatrix, 0, myProjMatrix, 0, m, 0);
		r.doRender(myMvMatrix);
		// the renderable may have changed any GL state
		myTexture = null;
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		useProgram();
	}

	/**
	 * Compares by value, so equal rects from different objects do not break a batch. A change
	 * flushes first, because the scissor applies when the draw call runs. myClip is a private
	 * copy, so later edits to the caller's rectangle still count as a change.
	 */
	private void setClip(Rectangle clip) {
		if (clip == myClip || clip != null && myClip != null && clip.x == myClip.x && clip.y == myClip.y
				&& clip.width == myClip.width && clip.height == myClip.height) return;
		flush();
		if (clip == null) {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			myClip = null;
		}
		else {
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			// GL counts y from the bottom
			GLES20.glScissor((int) clip.x, (int) (myRenderer.getHeight() - clip.y - clip.height), (int) clip.width, (int) clip.height);
			if (myClip == null) myClip = new Rectangle();
			myClip.x = clip.x;
			myClip.y = clip.y;
			myClip.width = clip.width;
			myClip.height = clip.height;
		}
	}

	/**
	 * Local corner positions (x, y each, in corner order) go through the world transform; the color
	 * is the composite color transform (times the corner colors of a quad) with world alpha.
	 */
	private void addQuad(DisplayObject o, float[] positions, float u0, float v0, float u1, float v1, int[] colors, float alpha) {
		// A full batch is drawn before the quad is added, so the new quad always fits.
		if (myQuadCount == MAX_QUADS) flush();
		float[] m = o.getWorldTransform();
		float[] ct = o.getCompositeColorTransform();
		float[] c = myCt;
		for (int corner = 0; corner < 4; corner++) {
			float lx = positions[corner * 2];
			float ly = positions[corner * 2 + 1];
			// Offset of this corner's 12 floats: quad 1, corner 2 starts at (4 + 2) * 12 = 72.
			int k = (myQuadCount * 4 + corner) * VERTEX_LENGTH;
			float[] vs = myVertices;
			// 2D affine with m as [a, b, tx, c, d, ty]: x' = a*x + b*y + tx and y' = c*x + d*y +
			// ty.
			vs[k] = m[0] * lx + m[1] * ly + m[2];
			vs[k + 1] = m[3] * lx + m[4] * ly + m[5];
			// Even corners (0 and 2) take u0 and odd corners take u1; corners 0 and 1 take v0,
			// corners 2 and 3 take v1.
			vs[k + 2] = (corner & 1) == 0 ? u0 : u1;
			vs[k + 3] = corner < 2 ? v0 : v1;
			// With no composite transform, the multipliers are 1 and the offsets 0.
			if (ct == null) {
				c[0] = c[1] = c[2] = c[3] = 1;
				c[4] = c[5] = c[6] = c[7] = 0;
			}
			else System.arraycopy(ct, 0, c, 0, 8);
			if (colors != null) {
				int argb = colors[corner];
				// Corner colors are ARGB, and each channel scales its multiplier: 0x80FF0000 keeps
				// red, zeroes green and blue, and scales alpha by 128/255, about 0.5.
				c[0] *= ((argb >> 16) & 0xff) / 255f;
				c[1] *= ((argb >> 8) & 0xff) / 255f;
				c[2] *= (argb & 0xff) / 255f;
				c[3] *= ((argb >>> 24) & 0xff) / 255f;
			}
			// World alpha goes into the alpha multiplier, which the shader applies to the whole
			// premultiplied color.
			c[3] *= alpha;
			System.arraycopy(c, 0, vs, k + 4, 8);
		}
		myQuadCount++;
	}

	/**
	 * Draws the batch with one glDrawElements call and empties it. On an empty batch it does
	 * nothing, so callers can flush before any state change. The attribute pointers are set again
	 * on every flush, because a custom renderable may have changed them.
	 */
	private void flush() {
		if (myQuadCount == 0) return;
		FloatBuffer vb = myVertexBuffer;
		((Buffer) vb).position(0);
		vb.put(myVertices, 0, myQuadCount * 4 * VERTEX_LENGTH);
		int stride = VERTEX_LENGTH * 4;
		// Quads batched while myTexture is null are untextured and sample white in the shader.
		GLES20.glUniform1f(myTexturedUniform, myTexture == null ? 0 : 1);
		GLES20.glEnableVertexAttribArray(myPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myMulId);
		GLES20.glEnableVertexAttribArray(myOffsetId);
		// All four attributes read the same interleaved buffer, at float offsets 0, 2, 4 and 8,
		// with a stride of 48 bytes.
		GLES20.glVertexAttribPointer(myPositionId, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) vb).position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, stride, ((Buffer) vb).position(2));
		GLES20.glVertexAttribPointer(myMulId, 4, GLES20.GL_FLOAT, false, stride, ((Buffer) vb).position(4));
		GLES20.glVertexAttribPointer(myOffsetId, 4, GLES20.GL_FLOAT, false, stride, ((Buffer) vb).position(8));
		((Buffer) myIndexBuffer).position(0);
		// Six indices per quad, taken from the shared prebuilt index buffer.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myQuadCount * 6, GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		myDrawCount++;
		myTotalQuadCount += myQuadCount;
		myQuadCount = 0;
	}
}
