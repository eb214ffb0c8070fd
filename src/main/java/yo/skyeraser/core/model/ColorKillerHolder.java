/*
 * Keeps a killed area and the user's strokes apart and combines them only when asked. draw()
 * paints all strokes red, then clips them to the area with DST_IN, and drawPathInProgress does the
 * same for the stroke still under the finger. init() must come first: before it, strokes are
 * dropped and draw returns an empty 1x1 bitmap.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

import yo.skyeraser.core.UndoStatus;

/**
 * The colour killer's area mode: holds the area the killer found and the strokes the user draws
 * over it. Only the part of the area under the strokes is selected, in red.
 */
public class ColorKillerHolder {
	private static final int SELECTION_COLOR = 0xFFFF0000;
	/**
	 * myPaths and myWidths are parallel: index i of both describes one stroke.
	 */
	private final List<Path> myPaths = new ArrayList<>();
	private final List<Float> myWidths = new ArrayList<>();
	private final Paint myAreaPaint = new Paint();
	private Bitmap myArea;
	private Bitmap myResult;
	private Bitmap myScratch;

	public ColorKillerHolder() {
		// DST_IN keeps what is already drawn only where the area is opaque, which clips the
		// strokes to it.
		myAreaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	/** Starts over with the area found by the killer (opaque where killed). */
	public void init(Bitmap area) {
		recycle();
		myArea = area;
	}

	/** 1 for the bare area plus 1 per stroke; 0 before init. */
	public int getSize() {
		// Three strokes give 4.
		return myArea == null ? 0 : myPaths.size() + 1;
	}

	public void savePath(Path path, Paint drawPaint, Paint maskPaint, int paddingY, int paddingX) {
		if (myArea == null)
			return;
		Path p = new Path(path);
		// Moves the stroke from view space into bitmap space; note that the parameters come in the
		// order paddingY, paddingX.
		p.offset(-paddingX, -paddingY);
		myPaths.add(p);
		// The width is read now because the caller's paint can change later.
		myWidths.add(drawPaint.getStrokeWidth());
	}

	public UndoStatus undo() {
		// The bare area is never undone, so getSize stays at least 1 after init.
		if (myPaths.isEmpty())
			return UndoStatus.NOTHING;
		myPaths.remove(myPaths.size() - 1);
		myWidths.remove(myWidths.size() - 1);
		return UndoStatus.DONE;
	}

	/** The selected part of the area: red under the strokes, transparent elsewhere. */
	public Bitmap draw() {
		if (myArea == null)
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Made once and reused, so a bitmap returned earlier is overwritten by the next draw.
		if (myResult == null)
			myResult = Bitmap.createBitmap(myArea.getWidth(), myArea.getHeight(), Bitmap.Config.ARGB_8888);
		myResult.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(myResult);
		Paint paint = strokePaint(0);
		for (int i = 0; i < myPaths.size(); i++) {
			paint.setStrokeWidth(myWidths.get(i));
			canvas.drawPath(myPaths.get(i), paint);
		}
		canvas.drawBitmap(myArea, 0, 0, myAreaPaint);
		return myResult;
	}

	/** Draws the stroke being made (already in bitmap space) onto target, kept to the area. */
	public void drawPathInProgress(Bitmap target, Path path, Paint drawPaint) {
		if (myArea == null || path.isEmpty())
			return;
		if (myScratch == null)
			myScratch = Bitmap.createBitmap(myArea.getWidth(), myArea.getHeight(), Bitmap.Config.ARGB_8888);
		myScratch.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(myScratch);
		canvas.drawPath(path, strokePaint(drawPaint.getStrokeWidth()));
		canvas.drawBitmap(myArea, 0, 0, myAreaPaint);
		new Canvas(target).drawBitmap(myScratch, 0, 0, null);
	}

	public void recycle() {
		// Only references are dropped; the bitmaps themselves are not recycled here.
		myPaths.clear();
		myWidths.clear();
		myArea = null;
		myResult = null;
		myScratch = null;
	}

	private static Paint strokePaint(float width) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(SELECTION_COLOR);
		paint.setStrokeWidth(width);
		return paint;
	}
}
