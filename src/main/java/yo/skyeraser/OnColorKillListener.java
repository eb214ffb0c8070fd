/*
 * A callback between the colour killer's pick and whatever acts on that pick.
 */
package yo.skyeraser;

import android.graphics.Bitmap;

/** Told the photo pixel the user picked with the colour killer, with the current red mask. */
public interface OnColorKillListener {
	void onColorKill(int x, int y, Bitmap redMask);
}
