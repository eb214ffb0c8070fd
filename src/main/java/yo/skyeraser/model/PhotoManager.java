/*
 * A single static method; the file goes to the app's private storage and replaces any file with
 * the same tag.
 */
package yo.skyeraser.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/** Hands bitmaps to other screens through the app's private files, by tag. */
public class PhotoManager {
	/** Writes the bitmap as a PNG file named tag; PhotoIO.readPhotoFromTmpStorage(tag) reads it. */
	public static void keepBitmap(Context context, Bitmap bitmap, String tag) throws IOException {
		FileOutputStream fos = context.openFileOutput(tag, Context.MODE_PRIVATE);
		try {
			// PNG ignores the quality argument and loses nothing.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			// The stream is closed even when compress throws.
			fos.close();
		}
	}
}
