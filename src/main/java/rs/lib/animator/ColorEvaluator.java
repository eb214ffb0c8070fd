/*
 * Adapts ColorUtil.tintColor to Android's TypeEvaluator, and alpha bits are dropped. Fraction 0.5
 * from 0x000000 to 0xFF0000 gives 0x800000.
 */
package rs.lib.animator;

import android.animation.TypeEvaluator;

import rs.lib.color.ColorUtil;

/**
 * Blends rgb colors (0xRRGGBB) channel by channel.
 */
public class ColorEvaluator implements TypeEvaluator<Integer> {
	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		return ColorUtil.tintColor(startValue, endValue, fraction);
	}
}
