/*
 * Helpers that turn pixels read back from OpenGL, or an image asset, into an Android Bitmap.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapUtil {

	public static Bitmap createBitmapFromOpenGl (int x, int y, int width, int height) {
		
		ByteBuffer buf = ByteBuffer.allocate(width*height*4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Reads RGBA bytes from the current framebuffer; OpenGL returns the bottom row first.
		GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
		// Flips the rows so the top row comes first, as Bitmap expects.
		reverseBuf(buf, width, height);
	    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    b.copyPixelsFromBuffer(buf);
	    ((Buffer) buf).clear();
	    return b;
	}

	
	/**
	 * Swaps row i with row height-1-i, using the buffer position after each get to find both
	 * offsets; with height 5 it swaps rows 0↔4 and 1↔3 and leaves row 2. The position is rewound
	 * at the end so copyPixelsFromBuffer reads from the start.
	 */
	private static void reverseBuf (ByteBuffer buf, int width, int height) {
		int start = 0;
		int stop = height / 2;
		byte[] row = new byte[width*4];

		for (int i = start; i < stop; i++) {			
			buf.get(row); // save the current row
	        System.arraycopy(buf.array(), buf.limit() - buf.position(), buf.array(), buf.position() - width*4, width*4);
	        System.arraycopy(row, 0, buf.array(), buf.limit() - buf.position(), width*4);

		}
		((Buffer) buf).rewind();
	}
	
	public static Bitmap loadBitmapFromAssets (AssetManager am, String fileName) {
		Bitmap bmp = null;
		InputStream is = null;
		try {
			is = am.open(fileName);
			bmp = BitmapFactory.decodeStream(is);
		}
		catch (IOException exc) {
			Log.e("yo", "Failed loading Bitmap, path: " + fileName, exc);
		}
        finally {
            try {
                if (is != null) is.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
		// Returns null when the asset can't be opened or decoded; the stream is closed either way.
		return bmp;
	}
}
