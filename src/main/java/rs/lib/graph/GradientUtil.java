/*
 * Works out the color and alpha at a position along a gradient that is defined by a list of
 * control points. It finds the two points on either side of the position and blends between them.
 * The lookup scans forward and stops at the first point whose ratio is at or past the requested
 * one, so the list must be in ascending ratio order; sortControlPoints puts it in that order.
 */
package rs.lib.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rs.lib.D;
import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;
import rs.lib.util.RsUtil;

public class GradientUtil {

	public static String INTERPOLATION_METHOD_RGB = "RGB";
	public static String INTERPOLATION_METHOD_LINEAR_RGB = "linearRGB";

	public static AlphaColor getLinearAlphaColor(
			ArrayList<GradientControlPoint> cpa, float ratio) {
		return getLinearAlphaColor(cpa, ratio, null);
	}

	/**
	 * Writes the result into alphaColor when one is given and otherwise allocates a new one.
	 * Returns null when the list is null, when it is empty, or when the ratio lies past the last
	 * control point.
	 */
	public static AlphaColor getLinearAlphaColor(
			ArrayList<GradientControlPoint> cpa, float ratio,
			AlphaColor alphaColor) {
		AlphaColor alphaColorOut = alphaColor;

		if (cpa == null) {
			D.severe("GradientUtil.getLinearAlphaColor(), cpa==null");
			D.severeStackTrace();
			return null;
		}

		// The ratio is clamped to the range 0..255 after logging, so 300 becomes 255 and -5
		// becomes 0.
		if (ratio < 0 | ratio > 255) {
			D.severe("GradientUtil.getLinearValue(), ratio instanceof out of range, ratio="
					+ ratio);
			if (ratio < 0)
				ratio = 0;
			if (ratio > 255)
				ratio = 255;
		}

		if (cpa.size() == 0) {
			D.severe("GradientUtil.getLinearAlphaColor(), cpa.size=0");
			D.severeStackTrace();
			alphaColorOut = null;
		} else {
			GradientControlPoint p1 = cpa.get(0);
			GradientControlPoint p2 = null;

			if (alphaColorOut == null)
				alphaColorOut = new AlphaColor();

			// Positions before the first control point take that point's color and alpha
			// unchanged, with no blending.
			if (ratio < p1.ratio) {
				alphaColorOut.color = cpa.get(0).color;
				alphaColorOut.alpha = cpa.get(0).alpha;
			} else if (cpa.size() == 1) {
				alphaColorOut.color = cpa.get(0).color;
				alphaColorOut.alpha = cpa.get(0).alpha;
			} else {
				// p1 trails p2 by one index on each step. With points at 0, 128 and 255 and a
				// ratio of 64, the loop breaks at i=1 with p1 at 0 and p2 at 128, which gives an
				// alphaRatio of 0.5.
				int i = 1;
				for (; i < cpa.size(); i++, p1 = p2) {
					p2 = cpa.get(i);
					if (p2.ratio >= ratio)
						break;
				}
				// no control point at or beyond the ratio
				if (i >= cpa.size())
					p2 = null;

				if (p2 == null) {
					D.severe("GradientUtil.getLinearAlphaColor(), p2=0");
					D.severeStackTrace();
					return null;
				}

				float alphaRatio = (ratio - p1.ratio)
						/ (p2.ratio - p1.ratio);

				// Color and alpha use the same fraction: color is blended through
				// ColorUtil.tintColor, and alpha is interpolated linearly.
				alphaColorOut.color = ColorUtil.tintColor(p1.color, p2.color,
						alphaRatio);
				alphaColorOut.alpha = p1.alpha + (p2.alpha - p1.alpha)
						* alphaRatio;
			}
		}

		return alphaColorOut;
	}

	public static void sortControlPoints(ArrayList<GradientControlPoint> p) {
		// Sorts the list in place by ascending ratio, which getLinearAlphaColor depends on.
		Collections.sort(p, new Comparator<GradientControlPoint>() {
			@Override
			public int compare(GradientControlPoint p1, GradientControlPoint p2) {
				return RsUtil.compareFloats(p1.ratio, p2.ratio);
			}
		});
	}

}
