/*
 * Bridges a pick to the fill. It runs ColorKiller.kill on the drawing view's photo on the calling
 * thread and hands the resulting area to the view.
 */
package yo.skyeraser.ui.callback;

import android.graphics.Bitmap;

import yo.skyeraser.OnColorKillListener;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.cv.ColorKiller;

/** Runs the colour killer from the picked pixel and puts the drawing view in area mode with the result. */
public class ColorKillerCallback implements OnColorKillListener {
	private final ColorKiller myColorKiller;
	private final DrawingView myDrawingView;

	public ColorKillerCallback(ColorKiller colorKiller, DrawingView drawingView) {
		myColorKiller = colorKiller;
		myDrawingView = drawingView;
	}

	@Override
	public void onColorKill(int x, int y, Bitmap redMask) {
		myDrawingView.turnIntoColorKillerMode(myColorKiller.kill(myDrawingView.getPhoto(), x, y));
		// The view is invalidated so that the new mode is drawn.
		myDrawingView.invalidate();
	}
}
