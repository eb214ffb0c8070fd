/*
 * doInit puts a sky part on the root and a still photo part on the land, and the photo part adds
 * the loaded sprite to its content on attach. Preloading adds a PhotoLoadTask, which reads and
 * masks the bitmap on a new thread. Back on the task's thread it turns the bitmap into a texture,
 * keeps the sprite, and writes the photo size into the info, which is where the land gets its
 * size. Dispose frees the texture's base.
 */
package yo.lib.stage.landscape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.pixi.Rectangle;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.sky.ClassicSkyLandscapePart;
import yo.lib.utils.IoUtils;

/**
 * A picture landscape (a photo from the sky eraser or an imported one): the photo is the land, the
 * sky of its mask cut out, sized by the photo, under the stage's sky. The photo and mask are read
 * from the .yla archive of the info's dir url or from its folder.
 */
public class PictureLandscape extends Landscape {
	/**
	 * The distance, in metres, at which StaticObjectPart lights the photo.
	 */
	private static final float DISTANCE_PHOTO = 500;
	private Sprite myPhoto;

	@Override
	protected void doInit() {
		getRootPart().add(new ClassicSkyLandscapePart("sky", "land"));
		getLand().add(new StaticObjectPart("photo", DISTANCE_PHOTO) {
			@Override
			protected void doAttach() {
				// Skipped when the photo failed to load, so the land stays empty.
				if (myPhoto != null) getContentDob().addChild(myPhoto);
				// super lights the content once the photo is in it.
				super.doAttach();
			}
		});
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		task.add(new PhotoLoadTask());
	}

	@Override
	protected void doDispose() {
		// Frees the texture made on the renderer; a landscape whose photo never loaded has nothing
		// to free.
		if (myPhoto != null) myPhoto.getTexture().getBaseTexture().dispose();
		super.doDispose();
	}

	/**
	 * The photo with the mask's opaque (sky) part made transparent.
	 */
	private Bitmap readLand() throws IOException {
		Bitmap photo = null;
		Bitmap mask = null;
		String dir = info.getDirUrl();
		// An archive dir url means both images come from its entries, matched by exact entry name.
		if (dir.endsWith("." + LandscapeInfo.ZIP_FILE_EXTENTION)) {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(dir));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					if (LandscapeInfo.PHOTO_FILE_NAME.equals(entry.getName())) photo = BitmapFactory.decodeStream(zis);
					else if (LandscapeInfo.MASK_FILE_NAME.equals(entry.getName())) mask = BitmapFactory.decodeStream(zis);
				}
			} finally {
				IoUtils.closeSilently(zis);
			}
		} else {
			// In a folder the mask is optional.
			photo = BitmapFactory.decodeFile(info.getPhotoUrl());
			if (info.getMaskUrl() != null) mask = BitmapFactory.decodeFile(info.getMaskUrl());
		}
		// A missing photo fails the read, while a missing mask keeps the whole photo.
		if (photo == null) throw new IOException("Can't load photo");
		// A mutable ARGB copy is needed both to draw on and to hold transparency.
		Bitmap land = photo.copy(Bitmap.Config.ARGB_8888, true);
		if (mask != null) {
			Paint paint = new Paint();
			// DST_OUT erases the photo in proportion to mask alpha: a mask pixel of alpha 255
			// leaves alpha 0, and alpha 0 leaves the photo untouched.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			// The mask is drawn unscaled at the origin, so photo beyond a smaller mask stays as it
			// is.
			new Canvas(land).drawBitmap(mask, 0, 0, paint);
		}
		return land;
	}

	/**
	 * Reads the land on its own thread, then makes its texture on the task's thread.
	 */
	private class PhotoLoadTask extends Task {
		@Override
		protected void doStart() {
			// Decoding runs on a new thread so the task's thread isn't blocked.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap land = null;
					Exception error = null;
					try {
						land = readLand();
					} catch (Exception e) {
						error = e;
					}
					final Bitmap result = land;
					final Exception resultError = error;
					// The result is queued to the task's thread controller and handled there,
					// where the texture can be made.
					myThreadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							onLandRead(result, resultError);
						}
					});
				}
			}).start();
		}

		private void onLandRead(Bitmap land, Exception error) {
			// If the task stopped running meanwhile, the result is ignored.
			if (!isRunning()) return;
			if (land == null) {
				// The error is set on the landscape too, not only on the task.
				setContentError(error);
				errorFinish(error);
				return;
			}
			// The frame covers the whole bitmap; for example, a 2000 by 1200 photo gives the frame
			// (0, 0, 2000, 1200) and a land of that size.
			Texture texture = new Texture(myYoStage.getRenderer().createTexture(land), new Rectangle(0, 0, land.getWidth(), land.getHeight()));
			myPhoto = new Sprite(texture);
			info.setWidth(land.getWidth());
			info.setHeight(land.getHeight());
			// Recycled only after its size has been copied to the info.
			land.recycle();
			done();
		}
	}
}
