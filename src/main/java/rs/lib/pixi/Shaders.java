/*
 * Compiles one GLSL shader of the given type and reports the info log through D.severe when
 * compiling fails.
 */
package rs.lib.pixi;

import android.opengl.GLES20;

import rs.lib.D;

public class Shaders {

	/**
	 * @return the shader id, 0 when compiling failed (the log is reported)
	 */
	public static int compileShader(String source, int type) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = {0};
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A failed shader is deleted here, so a 0 return leaves the caller nothing to free.
		if (status[0] == 0) {
			D.severe("Shaders.compileShader() failed, " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
