/*
 * Renders a fixed field of twinkling stars as one batch of textured quads drawn in a single GL
 * call. totalUpdateVertices fills direct buffers with random quads; it runs deferred after
 * invalidate() and only while the sheet is enabled and visible. invalidate clears the buffers, so
 * doRender draws nothing until they are rebuilt. The twinkle is computed in the vertex shader from
 * wall-clock time and each star's start phase and period, so the buffers never change between
 * rebuilds. doInit must run first to build the program and look up its locations.
 */
package yo.lib.stage.sky.star;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.D;
import rs.lib.pixi.BaseTexture;
import rs.lib.pixi.CustomRenderable;
import rs.lib.pixi.Shaders;
import rs.lib.thread.DeferredAction;

public class StarSheet extends CustomRenderable {
	private ShortBuffer myIndexBuffer;
	private int myShader;
	private int myMatrixUniform;
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myParticleStartPhaseId;
	private int myParticlePeriodId;
	private int myParticleAlphaId;
	private int myConstantTimeUniform;
	private int myConstantBlinkPeriodUniform;
	private int myConstantAlphaUniform;
	private FloatBuffer myVertexBuffer;
	/**
	 * Floats per vertex: x, y, u, v, start phase, period, alpha; doRender's stride is 4 * 7 = 28
	 * bytes.
	 */
	private static final int VERTEX_LENGTH = 7;
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int INDEX_COUNT_PER_QUAD = 6;
	private static final int PARTICLE_SIZE = 8;
	private int myWidth;
	private int myHeight;
	private BaseTexture myTexture;
	public boolean play = false;
	private boolean myIsEnabled = true;
	private float myAlpha = 1f;

	/**
	 * Rebuilds the star buffers when the deferred action fires, but only if the sheet is enabled
	 * and visible; otherwise the buffers stay null and nothing is drawn.
	 */
	private final Runnable validate = new Runnable() {

		@Override
		public void run() {
			if (myIsEnabled && isVisible()) {
				totalUpdateVertices();
			}
		}
	};

	private DeferredAction myValidateAction = new DeferredAction(validate, "StarSheet");

	/**
	 * Each star repeats every aParticlePeriod ms. In the first uBlinkPeriod ms of each cycle its
	 * alpha dips linearly to zero and back; the rest of the cycle it shows at full alpha. With
	 * period 20000 and blink 1000, tBlink is 0.05: t of 0 or 0.05 gives full alpha, t of 0.025
	 * gives zero.
	 */
	private static final String mySourceVS = 
			"uniform float uTime;"
			+"uniform float uBlinkPeriod;"
			+"uniform float uAlpha;"
			+"attribute vec2 aVertexPosition;"
			+"attribute vec2 aTexCoord;"
			+"attribute float aParticleStartPhase;"
			+"attribute float aParticlePeriod;"
			+"attribute float aParticleAlpha;"
			+"uniform mat4 uMVMatrix;"
			+"varying vec2 vTexCoord;"
			+"varying float vAlpha;"
			
			+"float particleTime;"
			+"float t;"
			+"float tBlink;"
			+"void main(void) {"
				+"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);"
				+"vTexCoord = aTexCoord;"
				+"particleTime = uTime - aParticleStartPhase;"
				+"t = fract(particleTime / aParticlePeriod);"
				+"tBlink = uBlinkPeriod / aParticlePeriod;"
				+"vAlpha = 2.0 * abs(t / tBlink - 0.5) * aParticleAlpha * uAlpha;"
				+"if (t >= tBlink) vAlpha = aParticleAlpha * uAlpha;"
			+"}";
	
	private static final String mySourceFS = 
			"precision mediump float;"
			+"varying vec2 vTexCoord;"
			+"varying float vAlpha;"
			+"uniform sampler2D uTexture;"
			+"void main(void) {"
				+"gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(1, 1, 1, vAlpha);"
			+"}";
	
	@Override
	public void doInit() {
		createProgramAndUpload();
		invalidate();
	}

	@Override
	protected void doDispose() {
		setEnabled(false);
	}
	
	@Override
	public void doRender(float[] matrix) {
		// Buffers are null between invalidate() and the next deferred rebuild, and also while
		// disabled or hidden.
		if (myVertexBuffer == null || myIndexBuffer == null) {
			return;
		}
		if (!bindTexture(myTexture, 1)) {
			return;
		}
		
		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);

		GLES20.glEnableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glEnableVertexAttribArray(myParticlePeriodId);
		GLES20.glEnableVertexAttribArray(myParticleAlphaId);

		// position(n) sets the float offset of each attribute within the interleaved 7-float
		// vertex.
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, 
				4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(0));
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false,
				4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(2));

		GLES20.glVertexAttribPointer(myParticleStartPhaseId, 1, GLES20.GL_FLOAT, false,
				4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(4));
		GLES20.glVertexAttribPointer(myParticlePeriodId, 1, GLES20.GL_FLOAT, false,
				4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(5));
		GLES20.glVertexAttribPointer(myParticleAlphaId, 1, GLES20.GL_FLOAT, false,
				4 * VERTEX_LENGTH, ((Buffer) myVertexBuffer).position(6));
		
		// time
		
		double mod = (long)((double)System.currentTimeMillis() / D.slowFactor) % (60 * 60 * 1000);
		
		// Time is scaled by D.slowFactor and wrapped to one hour, keeping it below 3,600,000 ms,
		// which a float still holds exactly to the millisecond.
		float time = (long) mod;
		GLES20.glUniform1f(myConstantTimeUniform, time % (60 * 60 * 1000));
		// The blink window is 1000 ms of each star's 15..30 s period.
		GLES20.glUniform1f(myConstantBlinkPeriodUniform, 1000);
		GLES20.glUniform1f(myConstantAlphaUniform, myAlpha);

		// The index count is the full capacity: six indices per star.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		
		GLES20.glDisableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glDisableVertexAttribArray(myParticlePeriodId);
		GLES20.glDisableVertexAttribArray(myParticleAlphaId);
	}

	private void createProgramAndUpload() {
		// compile shaders, link the program and look up its attributes and uniforms
		int vs = Shaders.compileShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
		int fs = Shaders.compileShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);
		
		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vs);
		GLES20.glAttachShader(myShader, fs);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);
		
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		
		myParticleStartPhaseId = GLES20.glGetAttribLocation(myShader, "aParticleStartPhase");
		myParticlePeriodId = GLES20.glGetAttribLocation(myShader, "aParticlePeriod");
		myParticleAlphaId = GLES20.glGetAttribLocation(myShader, "aParticleAlpha");
		
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		
		myConstantTimeUniform = GLES20.glGetUniformLocation(myShader, "uTime");
		myConstantBlinkPeriodUniform = GLES20.glGetUniformLocation(myShader, "uBlinkPeriod");
		myConstantAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}

	public void setSize(int newWidth, int newHeight) {
		if (myWidth != newWidth || myHeight != newHeight) {
			myWidth = newWidth;
			myHeight = newHeight;
			invalidate();
		}
	}
	
	private void totalUpdateVertices() {
		
		// Builds at most once per invalidate(): existing buffers are kept, and a zero width builds
		// nothing.
		if (myWidth == 0 || myVertexBuffer != null && myIndexBuffer != null) {
			return;
		}
		
		int area = myWidth * myHeight;
		// A product below zero, from a negative size or int overflow, is logged and no stars are
		// built.
		if (area < 0) {
			D.severe("StarSheet, area is negative, area=" + area + ", skipped");
			return;
		}
		
		// Star density is 0.002 per pixel: a 1000 x 500 sheet gets 1000 stars, 4000 vertices and
		// 6000 indices; a tiny area gives zero stars and no buffers.
		int count = (int) Math.floor(0.002f * area);
		if (count == 0) return;
		
		float[] vertices = new float[VERTEX_LENGTH * QUAD_VERTEX_COUNT * count];
		for (int i = 0, iVertex = 0; i < count; i++) {
			float x = (int) Math.floor(Math.random() * myWidth);
			float y = (int) Math.floor(Math.random() * myHeight);
			float startRandom = (float)Math.random();
			float alphaRandom = (float)Math.random();
			// The period is 15000..30000 ms and the start phase a random point in it. Since
			// alphaRandom also drives brightness, stars whose phase falls in the last 5% of their
			// period get full alpha, and the others get 0.3..1.
			float period = (int)(1000 * (15 + startRandom * 15));
			float startPhase = period * alphaRandom;
			
			float size = (float)(1 + Math.random() * 2);
			
			float alpha = 1f;
			if (alphaRandom < 0.95f) alpha = (float)(0.3f + Math.random() * 0.7f);

			// Four corners of a size-by-size square (1..3 px) at (x, y), with texture coordinates
			// (0,0), (1,0), (0,1), (1,1); all share the star's phase, period and alpha.
			vertices[iVertex + 0] = x;
			vertices[iVertex + 1] = y;
			vertices[iVertex + 2] = 0;
			vertices[iVertex + 3] = 0;

			vertices[iVertex + 4] = startPhase;
			vertices[iVertex + 5] = period;
			vertices[iVertex + 6] = alpha;
			
			iVertex += VERTEX_LENGTH;

			vertices[iVertex + 0] = x + size;
			vertices[iVertex + 1] = y;
			vertices[iVertex + 2] = 1;
			vertices[iVertex + 3] = 0;

			vertices[iVertex + 4] = startPhase;
			vertices[iVertex + 5] = period;
			vertices[iVertex + 6] = alpha;
			
			iVertex += VERTEX_LENGTH;
			
			vertices[iVertex + 0] = x;
			vertices[iVertex + 1] = y + size;
			vertices[iVertex + 2] = 0;
			vertices[iVertex + 3] = 1;

			vertices[iVertex + 4] = startPhase;
			vertices[iVertex + 5] = period;
			vertices[iVertex + 6] = alpha;
			
			iVertex += VERTEX_LENGTH;
			
			vertices[iVertex + 0] = x + size;
			vertices[iVertex + 1] = y + size;
			vertices[iVertex + 2] = 1;
			vertices[iVertex + 3] = 1;

			vertices[iVertex + 4] = startPhase;
			vertices[iVertex + 5] = period;
			vertices[iVertex + 6] = alpha;
			
			iVertex += VERTEX_LENGTH;
		}
		
		short[] indices = new short[INDEX_COUNT_PER_QUAD * count];
		for (int i = 0, iIndex = 0, ofs = 0; i < count; i++) {
			// Two triangles per quad, 0-1-2 and 1-3-2, offset by four vertices for each star.
			indices[iIndex + 0] = (short) (ofs + 0);
			indices[iIndex + 1] = (short) (ofs + 1);
			indices[iIndex + 2] = (short) (ofs + 2);
			
			indices[iIndex + 3] = (short) (ofs + 1);
			indices[iIndex + 4] = (short) (ofs + 3);
			indices[iIndex + 5] = (short) (ofs + 2);
			
			iIndex += INDEX_COUNT_PER_QUAD;
			ofs += QUAD_VERTEX_COUNT;
		}
		
		// Direct buffers in native byte order let GLES20 read the data passed from Java.
		ByteOrder byteOrder = ByteOrder.nativeOrder();

		myIndexBuffer = ByteBuffer.allocateDirect(2 * indices.length)
				.order(byteOrder)
				.asShortBuffer();
		myIndexBuffer.put(indices);
		((Buffer) myIndexBuffer).position(0);

		myVertexBuffer = ByteBuffer.allocateDirect(4 * vertices.length)
				.order(byteOrder)
				.asFloatBuffer();
		
		if (myVertexBuffer == null) {
			D.severe("myVertexBuffer is null");
		}
		
		myVertexBuffer.put(vertices);
		((Buffer) myVertexBuffer).position(0);
		
	}

	private void invalidate() {
		// Clearing the buffers stops drawing at once; the deferred validate then generates a new
		// random field.
		myVertexBuffer = null;
		myIndexBuffer = null;
		
		myValidateAction.invalidate();
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		// Becoming visible re-randomises the field; hiding keeps the old buffers.
		if (value) invalidate();
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		// Disabling clears the buffers and validate skips the rebuild, so a disabled sheet draws
		// nothing; doDispose relies on this.
		invalidate();
	}
	
	@Override
	public void setAlpha (float alpha) {
		// Stored only as the uAlpha uniform, which the shader multiplies into every star's alpha.
		myAlpha = alpha;
	}
	
	public void setTexture (BaseTexture texture) {
		if (myTexture != texture) {
			myTexture = texture;
			invalidate();
		}
	}

}
