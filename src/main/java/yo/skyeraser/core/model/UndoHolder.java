/*
 * The contract for the mask's edit history. Strokes, automatic cuts and colour-killer selections
 * are recorded as steps, and drawRedBitmap gives the mask with all of them applied.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;

import yo.skyeraser.core.UndoStatus;

/** The edit history of the red selection mask. */
public interface UndoHolder {
	/** Takes the blank mask of the photo's size the history starts from. */
	void initRedBitmap(Bitmap blank);

	/** Records a stroke drawn in view space; the padding moves it into bitmap space. */
	void savePath(Path path, Paint drawPaint, Paint maskPaint, int paddingY, int paddingX);

	/** Records an automatic cut (a ready mask drawn over the current one). */
	void setCachedRedBitmap(Bitmap mask);

	/** Records the area chosen with the colour killer. */
	void commitColorKill(Bitmap selection);

	UndoStatus undo();

	/**
	 * Undoes the automatic cut that undo() only warns about.
	 */
	void undoAutoCut();

	/** The mask with the whole history applied. */
	Bitmap drawRedBitmap();

	void recycleBitmaps();
}
