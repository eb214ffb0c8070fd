/*
 * Supplies image streams and stored orientation for a single image addressed by a Uri, opened
 * through the activity's ContentResolver. The Uri starts as a bundled asset path, can be set in
 * the constructor, and is replaced through PictureLoadedCallback from either an Intent's data or a
 * plain Uri. next, current and get all open a new stream on the same Uri.
 */
package yo.skyeraser.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DevicePhotoProvider extends PhotoProvider{
	private Uri myUri = Uri.parse("file:///android_asset/landscape/alcatraz.jpg");

	public Uri getUri() {
		return myUri;
	}

	public class PictureLoadedCallback {
		public void handleImage(Intent intent) {
			// A null intent clears the Uri, so later stream requests throw IOException until
			// another image is set.
			myUri = intent == null ? null : intent.getData();
		}

		public void handleImage(Uri uri){
			myUri = uri;
		}
	}

	public DevicePhotoProvider(Activity activity, Uri uri) {
		this(activity);
		myUri = uri;
	}

	public DevicePhotoProvider(Activity activity) {
		super(activity);
	}

	@Override
	public int getOrientation() {
		String[] orientationColumn = {
				MediaStore.Images.ImageColumns.ORIENTATION };
		Cursor cur = getActivity().getContentResolver().query(myUri,
				orientationColumn, null, null, null);
		// Stays 0 when the resolver returns no cursor, no row or no orientation column.
		int orientation = 0;
		if (cur != null && cur.moveToFirst()) {
			int columnIndex = cur.getColumnIndex(orientationColumn[0]);
			if (columnIndex >= 0)
				orientation = cur.getInt(columnIndex);
			// The cursor is closed on both the found and the empty branch.
			cur.close();
		} else if (cur != null) {
			cur.close();
		}
		return orientation;
	}

	@Override
	public InputStream next() throws IOException {
		return getInputStream();
	}

	@Override
	public InputStream current() throws IOException {
		return getInputStream();
	}

	private InputStream getInputStream() throws IOException {
		if (myUri==null)
			throw new IOException("No image has been loaded yet.");

		Log.d("LoadRes",myUri.toString());

		// A new stream is opened on every call; the caller owns it and has to close it.
		return getActivity().getContentResolver().openInputStream(myUri);
	}

	
	public InputStream get() throws IOException {
		return getInputStream();
	}
}
