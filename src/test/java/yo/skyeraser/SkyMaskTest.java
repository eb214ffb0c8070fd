/*
 * Robolectric tests, drawing with native graphics, cover the sky eraser's steps. They check that
 * ColorKiller flood-selects only the sky connected to a tap and that grayOut veils the rest. They
 * check that PhotoIO loads a rotated, cropped photo at its turned size and that UndoHolderImplNew
 * keeps its undo history. They also check that a first save creates the landscape file.
 * saveBlueMeadow is public and static so other tests can reuse it. It blocks by pumping the main
 * looper until PhotoIO's save callback fires.
 */
package yo.skyeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.RsSystemContext;
import yo.lib.YoLibrary;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.core.UndoStatus;
import yo.skyeraser.core.model.UndoHolderImplNew;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.cv.ImageProcessing;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SkyMaskTest {
	/**
	 * Mask colour: ColorKiller paints selected pixels with it, and grayOut and the saved mask
	 * treat it as the marked sky.
	 */
	private static final int RED = 0xFFFF0000;
	/**
	 * Translucent black that grayOut is expected to lay over every pixel the area leaves unmarked.
	 */
	private static final int FADE = 0xE0000000;

	/** A tap on the sky takes the connected sky (a brightness gradient), not the land nor a blue pond in it. */
	@Test
	public void colorKillerTakesConnectedSkyOnly() {
		int w = 12, h = 12;
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean pond = y >= 9 && y <= 10 && x >= 2 && x <= 4;
				// Sky rows 0..5 get blue 200, 205, ... 225, a gradient rather than one colour. The
				// pond's rgb(90,140,210) equals sky row 2 exactly, so only connectivity can keep
				// it out of the selection.
				photo.setPixel(x, y, y < 6 ? Color.rgb(90, 140, 200 + y * 5) : pond ? Color.rgb(90, 140, 210) : Color.rgb(40, 120, 30));
			}
		}
		// The tap at (5, 1) lies inside the sky band.
		Bitmap area = new ColorKiller(RED).kill(photo, 5, 1);
		Bitmap veil = ImageProcessing.grayOut(area, RED, FADE);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				assertEquals("area " + x + "," + y, y < 6 ? RED : 0, area.getPixel(x, y));
				// The veil is the inverse of the area: clear over the sky rows and FADE everywhere
				// else, the pond included.
				assertEquals("veil " + x + "," + y, y < 6 ? 0 : FADE, veil.getPixel(x, y));
			}
		}
	}

	/** A photo given a quarter turn, cropped to its whole turned height, loads whole: 30 wide, 40 high. */
	@Test
	public void quarterTurnedCropLoadsWhole() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Stored 40 wide by 30 high; a 90 degree orientation turns it to 30 by 40, so the crop
			// (0, 0, 30, 40) spans the whole turned image.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PhotoData data = new PhotoData();
		data.sourcePhotoUri = Uri.fromFile(file);
		data.orientation = 90;
		data.sampleSize = 1;
		data.crop = new Rect(0, 0, 30, 40);
		new PhotoIO(activity).loadPhoto(data);
		assertEquals(30, data.photo.getWidth());
		assertEquals(40, data.photo.getHeight());
	}

	/** Strokes undo one by one; the automatic cut asks first and only undoAutoCut removes it. */
	@Test
	public void undoHistory() {
		UndoHolderImplNew holder = new UndoHolderImplNew();
		holder.initRedBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		Bitmap autoMask = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		autoMask.setPixel(1, 1, RED);
		holder.setCachedRedBitmap(autoMask);
		Paint pen = new Paint();
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeWidth(4);
		pen.setColor(RED);
		Path path = new Path();
		path.moveTo(12, 15);
		path.lineTo(28, 15);
		// the view's padding of (10, 5) moves the stroke to bitmap row 10, x 2..18
		holder.savePath(path, pen, new Paint(), 5, 10);
		// Pixel (10, 10) lies on the moved stroke: row 10, with x = 10 inside 2..18.
		assertEquals(RED, holder.drawRedBitmap().getPixel(10, 10));
		// The automatic cut's pixel still shows beneath the stroke.
		assertEquals(RED, holder.drawRedBitmap().getPixel(1, 1));

		assertEquals(UndoStatus.DONE, holder.undo());
		assertEquals(0, holder.drawRedBitmap().getPixel(10, 10));
		// With the stroke gone, undo reaches the automatic cut. It only warns and leaves it in
		// place, as the next line checks.
		assertEquals(UndoStatus.WARNING_UNDO_AUTO, holder.undo());
		assertEquals(RED, holder.drawRedBitmap().getPixel(1, 1));
		holder.undoAutoCut();
		assertEquals(0, holder.drawRedBitmap().getPixel(1, 1));
		// Once undoAutoCut has cleared the cut, the history is empty.
		assertEquals(UndoStatus.NOTHING, holder.undo());
	}

	/** On a fresh install the first save makes the landscapes folder. */
	@Test
	public void saveOnFreshInstall() throws Exception {
		File file = saveBlueMeadow(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals(new File(Environment.getExternalStorageDirectory(), YoLibrary.landscapeGalleryExternalStoragePath + "/Blue Meadow.yla"), file);
		assertTrue(file.isFile());
	}

	/**
	 * Saves "Blue Meadow" as the sky eraser's last step does: a 40x30 photo, blue sky over a green
	 * field, the sky (rows 0..14) masked, horizon at 15. Returns the saved file.
	 */
	public static File saveBlueMeadow(Activity activity) throws Exception {
		// Initializes the system context only when no earlier call has done so.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(activity.getApplication());
		PhotoData data = new PhotoData();
		data.photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		data.mask = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				data.photo.setPixel(x, y, y < 15 ? Color.BLUE : Color.GREEN);
				data.mask.setPixel(x, y, y < 15 ? RED : 0);
			}
		}
		data.preview = data.photo;
		data.landscapeInfo = new LandscapeInfo();
		data.landscapeInfo.setType(LandscapeInfo.TYPE_PICTURE);
		data.landscapeInfo.setId(LandscapeInfo.generateUid());
		data.landscapeInfo.setName("Blue Meadow");
		data.landscapeInfo.setHorizonLevel(15);
		// A one-element array lets the callback lambda set a flag that the loop below can read.
		boolean[] saved = new boolean[1];
		new PhotoIO(activity).saveLandscape(activity, data, () -> saved[0] = true);
		// The save finishes through the main looper. The loop idles that looper every 5 ms until
		// the callback sets the flag or 20 seconds pass; on timeout it still returns the path.
		for (long end = System.currentTimeMillis() + 20000; !saved[0] && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the save, the landscape's dir URL names the written file.
		return new File(data.landscapeInfo.getDirUrl());
	}
}
