/*
 * A base for photo sources. It keeps the activity given at construction, and subclasses supply the
 * orientation and open the streams, either of which may fail with IOException.
 */
package yo.skyeraser.core;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;

/** A source of photo streams for the editor. */
public abstract class PhotoProvider {
	private final Activity myActivity;

	public PhotoProvider(Activity activity) {
		myActivity = activity;
	}

	public Activity getActivity() {
		return myActivity;
	}

	/** Rotation of the photo in degrees. */
	public abstract int getOrientation();

	public abstract InputStream next() throws IOException;

	public abstract InputStream current() throws IOException;
}
