/*
 * Lets the user pick a landscape photo, loads it as bitmaps, keeps work-in-progress bitmaps in
 * app-private files and saves finished landscapes as .yla zip archives. getOpenPhotoIntent builds
 * a chooser and remembers where a camera shot will be written, so it must run before
 * parseActivityResult can report a camera photo. parseActivityResult turns the returned intent
 * into an ActivityResult that names either a new photo source or an existing landscape. loadPhoto
 * then fills a PhotoData from that source, and saveLandscape writes the PhotoData bitmaps and its
 * LandscapeInfo into a zip on a background task.
 */
package yo.skyeraser.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.locale.RsLocale;

import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.IoUtils;
import yo.skyeraser.utils.DeviceUtils;
import yo.skyeraser.utils.FileUtils;

public class PhotoIO {

	/**
	 * Request code that parseActivityResult recognises; any other code yields a result whose isOk
	 * stays false.
	 */
	public static final int PICTURE_SELECTED = 100;

	private final Activity myActivity;

	/**
	 * Set by getOpenPhotoIntent and read by parseCameraPhoto, so it only has a value after the
	 * chooser has been built on this instance.
	 */
	private Uri myUserPhotoFromCamera;

	public PhotoIO(Activity activity) {
		myActivity = activity;
	}

	/**
	 * A result that is not RESULT_OK, or that has a request code other than PICTURE_SELECTED,
	 * comes back with every flag false and no landscape info.
	 */
	public ActivityResult parseActivityResult(int requestCode, int resultCode,
											  Intent data) {
		ActivityResult ar = new ActivityResult();

		if (resultCode != Activity.RESULT_OK)
			return ar;

		switch (requestCode) {
			case PICTURE_SELECTED:
				ar.isOk = true;
				// A null intent counts as a camera result, so the photo location comes from the
				// remembered camera Uri rather than from the intent.
				if (isFromCamera(data)) {
					parseCameraPhoto(ar);
				} else {
					Uri uri = data.getData();
					// Uris with the "yowindow" scheme point at an existing landscape, either a
					// .yla archive or an unzipped description file; any other Uri is treated as a
					// new picture.
					if (uri == null)
						ar.isOk = false;
					else if ("yowindow".equals(uri.getScheme()))
						parseYoWindowData(ar, uri);
					else
						parseNewPhoto(uri, ar);
				}
				break;
		}

		return ar;
	}

	private void parseCameraPhoto(ActivityResult ar) {
		ar.sourecePhotoUri = myUserPhotoFromCamera;
		ar.isCameraPhoto = true;
		ar.isNewPhoto = true;
	}

	/**
	 * Registers a fresh "picture" landscape under a random UUID in the shared collection, so its
	 * id is unique even when the same photo is picked twice.
	 */
	private void parseNewPhoto(Uri photoUri, ActivityResult ar) {
		LandscapeInfo info = new LandscapeInfo();
		info.setType("picture");
		info.setId(UUID.randomUUID().toString());
		LandscapeInfoCollection.geti().put(info);

		ar.isNewPhoto = true;
		ar.landscapeInfo = info;
		ar.sourecePhotoUri = photoUri;
	}

	/**
	 * On success isOk stays true and isNewPhoto is false. Any IO or JSON failure falls through to
	 * clear isOk.
	 */
	private void parseYoWindowData(ActivityResult ar, Uri uri) {
		String path = uri.getPath();

		if (path.endsWith(".yla")) {
			// load from zip
			try {
				ZipInputStream is = new ZipInputStream(
						new FileInputStream(path));

				ZipEntry entry;
				// Only the first entry whose name ends in "ywlj" is parsed. If none matches,
				// landscapeInfo stays null while isOk remains true.
				while ((entry = is.getNextEntry()) != null) {
					if (entry.getName().endsWith("ywlj")) {
						ar.landscapeInfo = LandscapeInfo.loadJson(path, is);
						LandscapeInfoCollection.geti().put(ar.landscapeInfo);
						break;
					} else {
						is.closeEntry();
					}
				}

				ar.isNewPhoto = false;
				return;
			} catch (IOException e) {
				D.severe(e);
			} catch (JSONException e) {
				D.severe(e);
			}
		} else {
			// load from unzipped folder
			File file = new File(path);
			try {
				ar.landscapeInfo = LandscapeInfo.loadJson(file);
				LandscapeInfoCollection.geti().put(ar.landscapeInfo);

				ar.isNewPhoto = false;
				return;
			} catch (IOException e) {
				D.severe(e);
			} catch (JSONException e) {
				D.severe(e);
			}
		}

		// Reached only after one of the catch blocks, because both success paths return early.
		ar.isOk = false;
	}

	private boolean isFromCamera(Intent data) {
		return (data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data
				.getAction()));
	}

	/**
	 * Loads the photo either from the source uri or from the landscape's
	 * storage. Photo will be immediately cropped to the specified crop rect,
	 * if provided, and rotated by data.orientation. If landscape has mask it
	 * will be loaded as well.
	 * 
	 * @param data
	 *            photo data with a source uri or a LandscapeInfo with
	 *            initialized path
	 * @return the same data with the loaded bitmaps
	 * @throws IOException
	 *             if the photo or mask can't be read
	 */
	public PhotoData loadPhoto(PhotoData data) throws IOException {
		InputStream is = null;
		int rotationDegree = (data.orientation);

		try {
			if (data.sourcePhotoUri != null) {
				try {
					is = myActivity.getContentResolver().openInputStream(
							data.sourcePhotoUri);
					data.photo = readPhoto(data, is,
							rotationDegree,
							data.crop);
				} finally {
					IoUtils.closeSilently(is);
					is = null;
				}
			} else {
				// A .yla directory URL means the landscape is still packed, so the photo and mask
				// are streamed straight out of the archive entries.
				if (data.landscapeInfo.getDirUrl().endsWith(".yla")) {
					// Load landscape from zip
					ZipInputStream zis = null;
					try {
						zis = new ZipInputStream(new FileInputStream(
								data.landscapeInfo.getDirUrl()));
						ZipEntry zae;
						while ((zae = zis.getNextEntry()) != null) {
							// load photo
							switch (zae.getName()) {
							case "photo.jpg":
								data.photo = readPhoto(data, zis,
										rotationDegree,
										data.crop);
								break;
							case "mask.png":
								// A mask already present on the data is kept, and the archive copy
								// is ignored.
								if (data.mask == null)
									data.mask = BitmapFactory.decodeStream(zis);
								break;
							}
							zis.closeEntry();
						}
					} finally {
						IoUtils.closeSilently(zis);
					}
				} else {
					// Load landscape from storage
					String photoPath = data.landscapeInfo.getPhotoUrl();
					String maskPath = data.landscapeInfo.getMaskUrl();

					data.photo = BitmapFactory.decodeFile(photoPath);
					data.mask = BitmapFactory.decodeFile(maskPath);

					// decodeFile returns null for a missing or unreadable file, so both bitmaps
					// are required in the unpacked case.
					if (data.photo == null || data.mask == null)
						throw new IOException("Cant read photo or mask!");
				}
			}

			return data;
		} finally {
			IoUtils.closeSilently(is);
		}
	}

	/**
	 * The first pass decodes bounds only and the second pass decodes pixels, so the stream must be
	 * rewindable. The sample size is chosen so the larger real side is about the shorter screen
	 * side, rounded up to a power of two. For example, a 4000x3000 photo on a 1080x1920 screen
	 * gives 4000/1080 = 3.7, which rounds to 4, giving a sample size of 4. Without a uri,
	 * getOrientation adds 0.
	 */
	private Bitmap readPhoto(PhotoData data, InputStream is,
			int rotationDegree, Rect crop)
			throws IOException {
		// combine rotation by the orientation and specified manually
		int totalRotation = rotationDegree + getOrientation(data.sourcePhotoUri);
		totalRotation = totalRotation % 360;

		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;

		// mark stream, so it can be read again after decoding the bounds
		if (!is.markSupported())
			is = new BufferedInputStream(is);
		// The bounds decode must read no further than this 1 MiB mark, or the later reset cannot
		// rewind.
		is.mark(1024 * 1024);

		BitmapFactory.decodeStream(is, null, boundsOptions);

		int sampleSize = data.sampleSize;

		// load portions of the photo if required
		int[] screenSize = DeviceUtils.getDisplaySize(myActivity);
		int width = screenSize[0];
		int height = screenSize[1];

		int origWidth = boundsOptions.outWidth;
		int origHeight = boundsOptions.outHeight;

		// A crop is expressed in the coordinates of an earlier sampled load, so multiplying by the
		// stored data.sampleSize recovers the size in original pixels.
		if (crop == null) {
			data.realWidth = boundsOptions.outWidth;
			data.realHeight = boundsOptions.outHeight;
		} else {
			data.realWidth = crop.width() * sampleSize;
			data.realHeight = crop.height() * sampleSize;
		}

		// For 90 or 270 degrees the reported real width and height are swapped to match the
		// rotated result.
		if (rotationDegree % 180 != 0) {// PORTRAIT
			int swap = data.realWidth;
			data.realWidth = data.realHeight;
			data.realHeight = swap;
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

		// actual sample size depends on the screen size
		float maxSizeMultiplier = (float) Math.max(data.realWidth,
				data.realHeight) / Math.min(width, height);
		sampleSize = Math.round(maxSizeMultiplier);
		// toNearestPower2 rounds up, for example 3 becomes 4 and 5 becomes 8, so the bitmap is
		// never larger than the estimate asks for.
		sampleSize = PhotoIO.this.toNearestPower2(sampleSize);
		decodeOptions.inSampleSize = sampleSize;
		// Only an uncropped load records the new sample size, because later crops are defined
		// against that load's coordinates.
		if(crop == null)
			data.sampleSize = sampleSize;

		is.reset();

		Bitmap bmp = null;
		if (crop != null) {
			// Crop was specified, load only relevant part
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
			// The crop is scaled by the stored sample size back to full-resolution pixels. For
			// example, a crop of (10,20,110,220) with sample size 4 becomes (40,80,440,880) before
			// rotation and clamping.
			int rectS = data.sampleSize;

			RectF scaledCutRect = new RectF(crop);
			Matrix m = new Matrix();
			m.setScale(rectS, rectS);
			m.mapRect(scaledCutRect);

			Rect alignedCutRect = new Rect();
			scaledCutRect.round(alignedCutRect);

			// Clamping runs after rotation, so the rect is kept inside the unrotated image it is
			// decoded from.
			rotateCutRect(alignedCutRect, origWidth, origHeight, totalRotation);
			checkCutBounds(alignedCutRect, origWidth, origHeight);

			bmp = decoder.decodeRegion(alignedCutRect, decodeOptions);
		} else
			bmp = BitmapFactory.decodeStream(is, null, decodeOptions);

		if (bmp == null)
			throw new IOException("Can't load photo");

		// Rotation is applied after decoding, by the combined manual and media-store angle,
		// producing a new bitmap.
		Matrix srcRotationMatrix = new Matrix();
		srcRotationMatrix.setRotate(totalRotation);
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
				srcRotationMatrix, false);

		Log.d("NEW PHOTO", "Dimensions " + (bmp.getWidth()) + " : "
				+ (bmp.getHeight()));
		return bmp;
	}

	/**
	 * Checks that rect not overlaps image bounds. Updates rect values if
	 * overlapping detected.
	 */
	private void checkCutBounds(Rect rect, int overallWidthPx,
			int overallHeightPx) {
		// Sizes are checked against the image extent and negative origins are pulled to zero, so
		// decodeRegion receives a rect that starts inside the image.
		if (rect.width() > overallWidthPx) {
			rect.right = overallWidthPx;
		}
		if (rect.height() > overallHeightPx) {
			rect.bottom = overallHeightPx;
		}
		if (rect.left < 0) {
			rect.left = 0;
		}
		if (rect.top < 0) {
			rect.top = 0;
		}
	}

	/**
	 * Calculates cut rect if bitmap will be rotated with the given resultOrientation
	 */
	private void rotateCutRect(Rect rect, int overallWidth, int overallHeight,
			int resultOrientationDegree) {
		// orientation swaps left, right
		// {top, bottom} -> {overallHeight - bottom; overallHeight - top}
		if (resultOrientationDegree % 360 == 180) {
			// Mirrors the rect in both axes. For example, in a 1000x800 image, (100,50,300,250)
			// becomes (700,550,900,750).
			int swap = rect.top;
			rect.top = overallHeight - rect.bottom;
			rect.bottom = overallHeight - swap;

			swap = rect.right;
			rect.right = overallWidth - rect.left;
			rect.left = overallWidth - swap;
		} else if (resultOrientationDegree % 360 == 90) {
			int swap = rect.left;
			rect.left = rect.top;
			rect.top = overallHeight - rect.right;
			rect.right = overallWidth - (overallWidth - rect.bottom);
			rect.bottom = overallHeight - swap;
		} else if (resultOrientationDegree % 360 == 270) {
			int swap = rect.left;
			rect.left = overallWidth - rect.bottom;
			rect.bottom = overallHeight - (overallHeight - rect.right);

			rect.right = overallWidth - rect.top;
			rect.top = swap;
		}
	}

	/**
	 * Reads the ORIENTATION column of the media-store row for the uri. It returns 0 when the uri
	 * is null, the query returns no row, or the column is absent.
	 */
	public int getOrientation(Uri imageUri) {
		int orientation = 0;
		if (imageUri != null) {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = myActivity.getContentResolver().query(imageUri,
					projection, null, null, null);
			if (c != null && c.moveToFirst()) // orientation is available
			{
				int columnIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				if (columnIndex >= 0)
					orientation = c.getInt(columnIndex);
				c.close();
			}
		}
		return orientation;
	}

	/**
	 * Returns the smallest power of two at or above the size. Zero or negative input gives 1, as
	 * does 1 itself, since log2(1) is 0.
	 */
	private int toNearestPower2(int size) {
		if (size <= 0) return 1;
		return (int) Math.pow(2, Math.ceil(Math.log(size) / Math.log(2)));
	}

	/**
	 * Besides the chooser's own pick intent, the initial intents hold one explicit camera intent
	 * per capturing activity, all writing to the same file, plus the in-app landscape gallery. It
	 * throws when no package manager is available.
	 */
	public Intent getOpenPhotoIntent() throws Exception {
		String extDir = YoLibrary.yowindowExternalStoragePath;
		File f = new File(Environment.getExternalStorageDirectory()
				+ File.separator + extDir + "/camera" + File.separator);
		f.mkdirs();

		// Determine Uri of camera image to  save.
		String fileName = UUID.randomUUID().toString() + ".jpg";
		File photoFile = new File(f, fileName);
		// A random name gives each invocation its own camera file, and the Uri is kept for
		// parseCameraPhoto.
		myUserPhotoFromCamera = Uri.fromFile(photoFile);

		List<Intent> intentList = new ArrayList<>();

		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		PackageManager packMgr = myActivity.getPackageManager();
		if (packMgr == null)
			throw new Exception("Can't find package manager");

		List<ResolveInfo> resInfoList = packMgr.queryIntentActivities(
				takePhotoIntent, 0);

		// Targeting each camera activity explicitly lets them appear directly in the chooser
		// instead of nested behind a second chooser.
		for (ResolveInfo resInfo : resInfoList) {
			if (resInfo.activityInfo == null)
				continue;

			String packageName = resInfo.activityInfo.packageName;
			Intent intent = new Intent(takePhotoIntent)
					.setComponent(
							new ComponentName(resInfo.activityInfo.packageName,
									resInfo.activityInfo.name))
					.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, myUserPhotoFromCamera);
			intentList.add(intent);
		}

		Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		Intent lgIntent = new Intent(myActivity, LandscapeGallery.class);
		intentList.add(lgIntent);

		Intent chooserIntent = Intent.createChooser(pickPhotoIntent,
				"Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				intentList.toArray(new Parcelable[intentList.size()]));

		return chooserIntent;
	}

	/**
	 * The mask is written to the private file "mask", replacing any earlier one. PNG keeps the
	 * alpha channel, and its quality argument has no effect.
	 */
	public void saveMaskToTmpStorage(Bitmap mask) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = myActivity.openFileOutput("mask", Context.MODE_PRIVATE);
			mask.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	public void savePhotoToTmpStorage(Bitmap photo) throws IOException {
		savePhotoToTmpStorage(photo, "photo");
	}

	/**
	 * The name is used as a private file name, so different names keep separate bitmaps side by
	 * side.
	 */
	public void savePhotoToTmpStorage(Bitmap photo, String name)
			throws IOException {
		FileOutputStream fos = null;
		try {
			fos = myActivity.openFileOutput(name, Context.MODE_PRIVATE);
			photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	public Bitmap readPhotoFromTmpStorage() throws IOException {
		return readPhotoFromTmpStorage("photo");
	}

	public Bitmap readPhotoFromTmpStorage(String name) throws IOException {
		FileInputStream fos = null;
		try {
			fos = myActivity.openFileInput(name);
			return BitmapFactory.decodeStream(fos);
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	public Bitmap readMaskFromTmpStorage() throws IOException {
		FileInputStream fis = null;
		try {
			fis = myActivity.openFileInput("mask");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// ALPHA_8 keeps only the alpha channel of the stored PNG, using one byte per pixel.
			opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
			return BitmapFactory.decodeStream(fis, null, opts);
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * Shows a progress dialog on the caller's thread and writes the archive in doInBackground. On
	 * completion it toasts, stores the returned path as the landscape directory and calls the
	 * listener, whether or not the save succeeded.
	 */
	public void saveLandscape(final Context context, final PhotoData data, final OnCompleteListener listener) {
		final ProgressDialog progDialog = ProgressDialog.show(context,
						RsLocale.get("Saving") + "...", RsLocale.get("It may take a few seconds"));
		
		AsyncTask<String, Void, String> at = new AsyncTask<String, Void, String>() {
			@Override
			protected void onPostExecute(final String str) {
				progDialog.dismiss();

				// doInBackground returns the archive path on success and an empty string on any
				// failure, so emptiness alone decides the message.
				String done;
				if (!TextUtils.isEmpty(str))
					done = RsLocale.get("Landscape saved successfuly");
				else
					done = RsLocale.get("Error") + ":" + RsLocale.get("Landscape was not saved");

				Toast.makeText(context, done, Toast.LENGTH_SHORT).show();
				data.landscapeInfo.setDirUrl(str);
				listener.onComplete();
			}

			@Override
			@SuppressLint("NewApi")
			protected String doInBackground(String... params) {
				ZipOutputStream zos = null;
				File zipFile = null;

				try {
					LandscapeInfo info = data.landscapeInfo;

					zipFile = getLandscapeFile(info);
					// the landscapes folder is missing on a fresh install; no effect when it exists
					zipFile.getParentFile().mkdirs();
					// An existing archive for the same name is removed first. If it cannot be
					// removed, the save is abandoned with an empty result.
					if (zipFile.exists())
						if (!zipFile.delete()) {
							Log.d(PhotoIO.class.getCanonicalName(), "Can't delete file: " + zipFile);
							return "";
						}

					// A horizon level of -1 means unset and is replaced by 500 before the JSON is
					// written.
					int horizonPos = info.getHorizonLevel() != -1 ? info
							.getHorizonLevel() : 500;
					// The entry names are set before saveJson, so the stored description points at
					// the entries written below.
					info.setPhotoPath("photo.jpg");
					info.setMaskPath("mask.png");
					info.setHorizonLevel(horizonPos);
					info.setPortraitXRange(new Range(0f, data.photo.getWidth()));

					// write photo to zip
					zos = new ZipOutputStream(new FileOutputStream(zipFile));

					// save INFO json
					zos.putNextEntry(new ZipEntry("landscape.ywlj"));
					info.saveJson(zos);
					zos.closeEntry();

					// Save photo
					zos.putNextEntry(new ZipEntry("photo.jpg"));
					data.photo.compress(Bitmap.CompressFormat.JPEG, 100, zos);
					zos.closeEntry();

					// delete thumbnail if does exist
					File thumbnailFile = new File(getDirPath()
							+ File.separator + ".thumbnails", info.getName()
							+ ".thumbnail");
					if (thumbnailFile.exists())
						if (!thumbnailFile.delete())
							Log.wtf("SAVE",
									"Can't delete existing thumbnail!");

					// save mask
					zos.putNextEntry(new ZipEntry("mask.png"));
					data.mask.setHasAlpha(true);
					data.mask.compress(Bitmap.CompressFormat.PNG, 100, zos);
					zos.closeEntry();

					zos.putNextEntry(new ZipEntry("beta_photo.png"));
					data.preview.setHasAlpha(true);
					data.preview.compress(Bitmap.CompressFormat.PNG, 100, zos);
					zos.closeEntry();

					// An unpacked folder the landscape was loaded from is removed only after every
					// entry has been written, since the new archive now replaces it.
					String oldDir = info.getDirUrl();
					if (oldDir != null) {
						File dir = new File(oldDir);
						if (dir.isDirectory())
							FileUtils.deleteDirectory(dir);
					}

					// Returned while zos is still open, and the finally block closes the stream
					// before the caller receives the path.
					return zipFile.toString();
				} catch (Exception e) {
					D.severe(e);
					if (zipFile != null)
						FileUtils.deleteDirectory(zipFile);
				} finally {
					IoUtils.closeSilently(zos);
				}

				return "";
			}
		};
		at.execute();
	}

	/**
	 * The archive takes its name from the landscape name, so saving two landscapes with the same
	 * name overwrites the first.
	 */
	private File getLandscapeFile(LandscapeInfo info) {
		String fileName = info.getName() + ".yla";
		return new File(getDirPath() + File.separator + fileName);
	}

	/**
	 * Shared by the archive path and the .thumbnails folder used when a stale thumbnail is
	 * deleted.
	 */
	private String getDirPath() {
		return Environment.getExternalStorageDirectory() + File.separator
				+ YoLibrary.landscapeGalleryExternalStoragePath;
	}

	/**
	 * An inner class, so only PhotoIO code sets its private flags. Everything starts as false or
	 * null until parseActivityResult fills it in.
	 */
	public class ActivityResult {
		private boolean isOk = false;
		private boolean isCameraPhoto = false;
		private boolean isNewPhoto = false;
		private LandscapeInfo landscapeInfo = null;
		public Uri sourecePhotoUri;

		public boolean isOk() {
			return isOk;
		}

		public boolean isCameraPhoto() {
			return isCameraPhoto;
		}

		public boolean isNewPhoto() {
			return isNewPhoto;
		}

		public LandscapeInfo getLandscapeInfo() {
			return landscapeInfo;
		}
	}

	/**
	 * Called on the main thread from onPostExecute after the save attempt, whether it succeeded or
	 * failed.
	 */
	public interface OnCompleteListener {
		void onComplete();
	}
}
