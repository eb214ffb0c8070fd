/*
 * Holds the finger graphic's name and pivot, and its scale: 0.7 on phones and 1.05 on tablets (0.7
 * × 1.5).
 */
package yo.app.activity.guide;

import rs.lib.DeviceProfile;

public class Finger {
    public static final String NAME = "finger";
    public static final float PIVOT_X = 72;

    public static float getDefaultScale() {
        float screenRatio = DeviceProfile.isTablet ? 1.5f : 1;
        float scale = 0.7f * screenRatio;

        return scale;
    }
}
