/*
 * Lets the user pick a landscape source through a system chooser that offers the device image
 * picker plus the app's LandscapeGallery activity, then turns the returned Uri into a landscape
 * id. The host activity calls start and forwards its activity result for galleryRequestCode to
 * onPictureSelected. It then receives the id through the OnSelect handler. Files ending in .ywlj
 * or .yla are passed on as their path. Any other picture is downsampled to roughly screen size,
 * written as a JPEG into the external landscape picture cache and reported as "picture." plus the
 * generated file name.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rs.lib.D;
import rs.lib.DeviceProfile;

import yo.lib.YoLibrary;
import yo.lib.system.gallery.LandscapeGallery;

public class BrowseForLandscapeControler {
	/**
	 * Request code passed to startActivityForResult. The owner sets it before start and routes
	 * results carrying the same code back to onPictureSelected.
	 */
	public int galleryRequestCode = 0;
	private Activity myActivity;
	private OnSelect myOnSelect;
	
	public BrowseForLandscapeControler(Activity activity){
		myActivity = activity;
	}
	
	public void dispose(){
		
	}
	
	public void start(){
		open();
	}
	
	private void open(){
        Intent intent = new Intent(Intent.ACTION_PICK , MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        targetedShareIntents.add(new Intent(myActivity, LandscapeGallery.class));

        Intent chooserIntent = Intent.createChooser(intent, "Select Source");
        // EXTRA_INITIAL_INTENTS puts the LandscapeGallery activity at the front of the chooser,
        // next to the apps that answer the pick intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        myActivity.startActivityForResult(chooserIntent, this.galleryRequestCode);
	}
	
	/**
	 * Handles the chooser result: opens a landscape file or imports a picture.
	 * @param intent
	 */
	public void onPictureSelected(int resultCode, Intent intent){
		
		// A null intent, as from a cancelled chooser, ends here without calling the handler;
		// resultCode is only logged.
		if (intent != null) {
			Uri uri = intent.getData();
			
			D.p("AppController.onPictureSelected(), resultCode=" + resultCode);
			String path = uri.getPath();
			// Only the extension of the Uri path decides the branch, so a landscape file is never
			// decoded as a bitmap.
			if (path.endsWith(".ywlj") || path.endsWith(".yla"))
				this.openYwlLandscape(uri);
			else{
				this.importPicture(uri);
				}
		}
	}
	
	private void openYwlLandscape(Uri uri){
		String workspacePath = uri.getPath();		
		this.selectLandscape(workspacePath);
	}
	
	
	/**
	 * Load a picture from a given uri.
	 * Reduce pixels count.
	 * Export picture to the landscape picture cache.
	 * Select the imported picture as a landscape.
	 * @param uri
	 */
	private void importPicture(Uri uri){
		InputStream imageStream = null;
		try {
			imageStream = myActivity.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			Toast.makeText(myActivity.getBaseContext(), "Can't load photo",
					Toast.LENGTH_SHORT).show();
			D.severe(e);
			return;
		}

		Bitmap bmp = null;
		String bmpExportPath = null;

		// determine the best size for loading the picture			
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// The stream is read twice, once for bounds and once for pixels, so it must support mark
		// and reset. A buffered wrapper adds that when the content stream lacks it.
		if (!imageStream.markSupported())
			imageStream= new BufferedInputStream(imageStream);
		
		// reset can only return to this mark if the bounds pass reads no more than this 1 MiB
		// limit.
		imageStream.mark(1048576);			
		BitmapFactory.decodeStream(imageStream, null, opt);
		int pictureWidth = opt.outWidth;
		int pictureHeight = opt.outHeight;
		
		// get screen parameters
		// determine limits for the picture size
		int displayWidth = DeviceProfile.getDisplayWidth();
		int displayHeight = DeviceProfile.getDisplayHeight();
		
		// determine target size
		BitmapFactory.Options opt2 = new BitmapFactory.Options();
		int w2 = pictureWidth / displayWidth;
		int h2 = pictureHeight / displayHeight;
		// Integer division rounds down. For a 4000x3000 photo on a 1080x1920 display, w2 = 3 and
		// h2 = 1, giving inSampleSize 3. A picture smaller than the display gives 0, which
		// BitmapFactory treats as 1, so it decodes at full size.
		int scale = Math.max(w2, h2);
		opt2.inSampleSize = scale;
		
		// decode the picture with according to mobile size
		try {
			imageStream.reset();
		} catch (IOException e) {
			D.severe(e);
		}
		bmp = BitmapFactory.decodeStream(imageStream, null, opt2);
		
		if (bmp == null){
			Toast.makeText(myActivity.getBaseContext(), "Can't load photo",
					Toast.LENGTH_SHORT).show();
		}
		else{

			File landscapeNphotoFolder = new File(Environment.getExternalStorageDirectory()
					+ "/" + YoLibrary.landscapePictureCacheExternalStoragePath + "/");
			
			landscapeNphotoFolder.mkdirs();
			
			String relBmpExportPath = "";

			// Generate a name
			String name = UUID.randomUUID().toString() + ".jpg";

			// Generate a file path
			File file = new File(landscapeNphotoFolder, name);
			bmpExportPath = file.getAbsolutePath();

			try {
				this.exportBitmap(bmp, Bitmap.CompressFormat.JPEG, 100, bmpExportPath);
			} catch (IOException e) {
				Toast.makeText(myActivity.getBaseContext(), "Can't import photo",
						Toast.LENGTH_SHORT).show();
				// The bitmap is recycled on both the failure and the success path, so its pixel
				// memory is released before returning.
				bmp.recycle();
				return;
			}

			// free bitmap
			bmp.recycle();
			
			
			// The handler gets a relative id made of "picture." and the file name, not the
			// absolute path held in bmpExportPath.
			relBmpExportPath = "picture." + name;
			this.selectLandscape(relBmpExportPath);
		}
	}
	
	private void selectLandscape(String landscapeId){
		
		// Without a registered handler the selection is dropped silently.
		if (this.myOnSelect != null)
			this.myOnSelect.run(landscapeId);
		
	}
		

	protected void exportBitmap(Bitmap bmp, Bitmap.CompressFormat cf, int quality,
			String filePath) throws IOException {
		FileOutputStream fos = new FileOutputStream(filePath);
		// The stream is flushed and closed before the compress result is checked. A false result
		// becomes an IOException, which importPicture reports with a "Can't import photo" toast.
		boolean written = bmp.compress(cf, quality, fos);
		fos.flush();
		fos.close();
		if (!written) throw new IOException("Picture not written, path: \"" + filePath + "\"");

		D.p("Picture imported to file, path: \"" + filePath + "\"");
	}
	
	public void setOnSelectHandler(OnSelect value){
		
		this.myOnSelect = value;
		
	}
	
	public static interface OnSelect{		
		public void run(String value);		
	}
	
}
