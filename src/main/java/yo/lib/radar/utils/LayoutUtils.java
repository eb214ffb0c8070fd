/*
 * Helpers for layout direction: whether a view is right-to-left, and a sum that flips sign in that
 * case.
 */
package yo.lib.radar.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;

public class LayoutUtils
{
	public static boolean isRtl( View view )
	{
		return ViewCompat.getLayoutDirection( view ) == ViewCompat.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * The sum of the values, negated in right-to-left layouts, where offsets run from the right edge.
	 */
	public static int performRtlDependantAddition( boolean isRtl, int... values )
	{
		int sum = 0;
		for ( int value : values )
		{
			sum += value;
		}
		// E.g. values 10 and 5 give 15, or -15 when isRtl is true.
		return isRtl ? -sum : sum;
	}
}
