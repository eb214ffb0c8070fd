/*
 * Records each edit as a Step and draws the mask by replaying the steps over myBase into myCache,
 * but only when myIsDirty shows the history has changed. initRedBitmap must come before anything
 * else, as add and drawRedBitmap use myBase. Steps beyond CAPACITY are drawn into the base and
 * dropped.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import yo.skyeraser.core.UndoStatus;

/**
 * Keeps the last CAPACITY steps as strokes or bitmaps over a base mask; older steps are baked into
 * the base and can no longer be undone. The result is cached until the history changes.
 */
public class UndoHolderImplNew implements UndoHolder {
	public static final int CAPACITY = 20;
	private static final int MASK_COLOR = 0xFFFF0000;

	private final List<Step> mySteps = new ArrayList<>();
	private Bitmap myBase;
	private Bitmap myCache;
	private boolean myIsDirty = true;

	@Override
	public void initRedBitmap(Bitmap blank) {
		// Old steps are drawn into the base, so an immutable blank is copied first.
		myBase = blank.isMutable() ? blank : blank.copy(Bitmap.Config.ARGB_8888, true);
		mySteps.clear();
		myIsDirty = true;
	}

	@Override
	public void savePath(Path path, Paint drawPaint, Paint maskPaint, int paddingY, int paddingX) {
		Path p = new Path(path);
		p.offset(-paddingX, -paddingY);
		// Path and paint are copied, so later changes to the caller's objects leave the step as it
		// was drawn.
		add(new Step(p, new Paint(drawPaint), null, false));
	}

	@Override
	public void setCachedRedBitmap(Bitmap mask) {
		add(new Step(null, null, mask, true));
	}

	@Override
	public void commitColorKill(Bitmap selection) {
		// The selection is copied as immutable, unlike the auto-cut mask, which is kept as given.
		add(new Step(null, null, selection.copy(Bitmap.Config.ARGB_8888, false), false));
	}

	@Override
	public UndoStatus undo() {
		if (mySteps.isEmpty())
			return UndoStatus.NOTHING;
		// An automatic cut stops undo without being removed; undoAutoCut removes it.
		if (mySteps.get(mySteps.size() - 1).isAuto)
			return UndoStatus.WARNING_UNDO_AUTO;
		mySteps.remove(mySteps.size() - 1);
		myIsDirty = true;
		return UndoStatus.DONE;
	}

	@Override
	public void undoAutoCut() {
		if (!mySteps.isEmpty() && mySteps.get(mySteps.size() - 1).isAuto) {
			mySteps.remove(mySteps.size() - 1);
			myIsDirty = true;
		}
	}

	@Override
	public Bitmap drawRedBitmap() {
		if (myCache == null) {
			myCache = Bitmap.createBitmap(myBase.getWidth(), myBase.getHeight(), Bitmap.Config.ARGB_8888);
			// A new cache must be drawn whatever the flag says.
			myIsDirty = true;
		}
		if (myIsDirty) {
			myCache.eraseColor(Color.TRANSPARENT);
			Canvas canvas = new Canvas(myCache);
			canvas.drawBitmap(myBase, 0, 0, null);
			for (Step step : mySteps) {
				step.draw(canvas);
			}
			myIsDirty = false;
		}
		return myCache;
	}

	@Override
	public void recycleBitmaps() {
		if (myCache != null)
			myCache.recycle();
		myCache = null;
		// myBase is kept, so only initRedBitmap starts a fresh history.
		mySteps.clear();
	}

	private void add(Step step) {
		mySteps.add(step);
		if (mySteps.size() > CAPACITY) {
			// The 21st step bakes the first one into myBase for good.
			mySteps.remove(0).draw(new Canvas(myBase));
		}
		myIsDirty = true;
	}

	private static class Step {
		final Path path;
		final Paint paint;
		final Bitmap bitmap;
		final boolean isAuto;

		Step(Path path, Paint paint, Bitmap bitmap, boolean isAuto) {
			this.path = path;
			this.paint = paint;
			this.bitmap = bitmap;
			this.isAuto = isAuto;
		}

		void draw(Canvas canvas) {
			if (path != null) {
				canvas.drawPath(path, paint);
			} else {
				// An ALPHA_8 mask takes the paint colour, so it is drawn red as well.
				Paint p = new Paint();
				p.setColor(MASK_COLOR);
				canvas.drawBitmap(bitmap, 0, 0, p);
			}
		}
	}
}
