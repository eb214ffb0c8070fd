/*
 * Looks up a value for x among sample points stored as parallel x and y lists, clamping outside
 * the sampled range and passing the bracketing pair to doInterpolate, which returns null here. A
 * cached index lets nearby successive lookups resume their search.
 */
package rs.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import rs.lib.util.RsUtil;

public class FastInterpolator {

    protected ArrayList<Float> myXVector;
    protected ArrayList<Object> myYVector;
    protected int myIndex;

    public FastInterpolator(InterpolatorPoint[] input) {
        if (input != null) {
            setInput(input);
        }
    }

    public final void setInput(InterpolatorPoint[] input) {
        myXVector = new ArrayList<Float>();
        myYVector = new ArrayList<Object>();
        InterpolatorPoint ip;
        for (int i = 0; i < input.length; i++) {
            ip = input[i];
            myXVector.add(Float.valueOf(ip.x));
            myYVector.add(ip.y);
        }
        myIndex = myXVector.size() / 2;
    }

    public final Object get(float x) {
        int i0 = this.myIndex;
        float x0 = myXVector.get(i0).floatValue();

        // Walks down while x lies below the current sample; x below the lowest x returns the first
        // y.
        while (x < x0) {
            if (i0 == 0) return myYVector.get(i0);
            i0--;
            this.myIndex = i0;
            x0 = myXVector.get(i0).floatValue();
        }

        // search upwards
        int vl = myXVector.size();
        // Walks up to the first sample above x, caching the lower bracket. With x values 0, 10, 20
        // and x = 15, the search stops at index 2, caches 1 and passes t = 0.5 to doInterpolate.
        // An x at or past the last sample returns the last y.
        while (x >= x0) {
            i0++;
            if (i0 == vl) return myYVector.get(vl - 1);
            x0 = myXVector.get(i0).floatValue();
            this.myIndex = (i0 - 1);
        }

        float x_1 = myXVector.get(i0 - 1).floatValue();
        return doInterpolate((x - x_1) / (x0 - x_1), myYVector.get(i0 - 1), myYVector.get(i0));
    }

    protected Object doInterpolate(float t01, Object y0, Object y1) {
        return null;
    }

    public final ArrayList<Float> getXVector() {
        return myXVector;
    }

    public final ArrayList<Object> getYVector() {
        return myYVector;
    }

    public static void sort(ArrayList<Float> vector) {
        Collections.sort(vector, new Comparator<Float>() {
            @Override
            public int compare(Float l, Float r) {
                return RsUtil.compareFloats(l, r);
            }
        });
    }
}
