/*
 * Adds nothing to View; its two-argument constructor lets it be inflated from layout XML.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Panel of the colour killer's area mode; DrawingView shows it only while that mode is on. */
public class ColorsView extends View {
	public ColorsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
