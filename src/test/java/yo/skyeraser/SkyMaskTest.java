package yo.skyeraser;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import yo.skyeraser.core.UndoStatus;
import yo.skyeraser.core.model.UndoHolderImplNew;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.cv.ImageProcessing;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SkyMaskTest {
	private static final int RED = 0xFFFF0000;
	private static final int FADE = 0xE0000000;

	/** A tap on the sky takes the connected sky (a brightness gradient), not the land nor a blue pond in it. */
	@Test
	public void colorKillerTakesConnectedSkyOnly() {
		int w = 12, h = 12;
		Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean pond = y >= 9 && y <= 10 && x >= 2 && x <= 4;
				photo.setPixel(x, y, y < 6 ? Color.rgb(90, 140, 200 + y * 5) : pond ? Color.rgb(90, 140, 210) : Color.rgb(40, 120, 30));
			}
		}
		Bitmap area = new ColorKiller(RED).kill(photo, 5, 1);
		Bitmap veil = ImageProcessing.grayOut(area, RED, FADE);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				assertEquals("area " + x + "," + y, y < 6 ? RED : 0, area.getPixel(x, y));
				assertEquals("veil " + x + "," + y, y < 6 ? 0 : FADE, veil.getPixel(x, y));
			}
		}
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
		assertEquals(RED, holder.drawRedBitmap().getPixel(10, 10));
		assertEquals(RED, holder.drawRedBitmap().getPixel(1, 1));

		assertEquals(UndoStatus.DONE, holder.undo());
		assertEquals(0, holder.drawRedBitmap().getPixel(10, 10));
		assertEquals(UndoStatus.WARNING_UNDO_AUTO, holder.undo());
		assertEquals(RED, holder.drawRedBitmap().getPixel(1, 1));
		holder.undoAutoCut();
		assertEquals(0, holder.drawRedBitmap().getPixel(1, 1));
		assertEquals(UndoStatus.NOTHING, holder.undo());
	}
}
