/*
 * Stands in for the EGL driver that GLSurfaceView's EglHelper talks to (GLSurfaceView.EglHelper,
 * also used by rs.lib.gl.GLWallpaperService). Under Robolectric the EGL classes come from outside
 * the sandbox and their natives are missing, so this Robolectric shadow makes the helper's steps
 * succeed without a driver: a context and a window surface are "made", every swap succeeds. The
 * renderer gets no GL10 object (null) and no EGLConfig; GL ES 2 calls go through GLES20 (see
 * GLDevice). Register it: robolectric.properties "shadows=gldevice.ShadowEglHelper".
 */
package gldevice;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

	@Implementation
	protected void start() {
	}

	@Implementation
	protected boolean createSurface() {
		return true;
	}

	@Implementation
	protected GL createGL() {
		return null;
	}

	@Implementation
	protected int swap() {
		return EGL10.EGL_SUCCESS;
	}

	@Implementation
	protected void destroySurface() {
	}

	@Implementation
	protected void finish() {
	}
}
