/*
 * Maps 3D points to 2D screen coordinates with a perspective model built from a focal length and
 * an eye height, and maps screen values back to world values or depth. A non-NaN constant z scale
 * replaces the perspective in every projection and in getZScale. Each axis can be switched off so
 * its value passes through unchanged.
 */
package rs.lib;

/**
 * Class that projects 3D point into 2D screen
 */

public class Projector2d {

    private float myConstantZScale = Float.NaN;
    private float myFocalLength = 0;
    private float myEyeY = 0;
    private float myIdentityScaleZ = 0;
    private boolean myIsXProjectionEnabled = true;
    private boolean myIsYProjectionEnabled = true;

    public static Projector2d fromYZLine(float y0, float z0, float y1, float z1) {
        // Fits the focal length and eye height so that getZForScreenY maps screen y0 to z0 and y1
        // to z1. For the points (1, 1) and (2, 2), this gives f = 2/3 and eyeY = 3, so
        // getZForScreenY(1) = 1 and getZForScreenY(2) = 2.
        float f = z0 * z1 * (y1 - y0) / (z1 * y1 - z0 * y0);
        Projector2d projector2d = new Projector2d();
        float eyeYI = (z0 * y0) / (z0 - f);
        projector2d.myEyeY = eyeYI;
        projector2d.myFocalLength = f;
        return projector2d;
    }

    /**
     * Projects point x coordinate to screen
     */
    public float projectX(float x, float z) {
        if (myIsXProjectionEnabled) {
            if (!Float.isNaN(myConstantZScale)) {
                x *= myConstantZScale;
            } else {
                x = myFocalLength * x / z;
            }
        }
        return x;
    }

    /**
     * Projects point y coordinate to screen
     */
    public float projectY(float y, float z) {
        if (myIsYProjectionEnabled) {
            if (!Float.isNaN(myConstantZScale)) {
                y *= myConstantZScale;
            } else if (z != 0) {
                // Pulls y toward the eye height by the fraction (z - f) / z. y is unchanged at z =
                // f and nears eyeY as z grows; with f = 2/3, eyeY = 3, y = 1 and z = 1, the result
                // is 5/3.
                y = y + (myEyeY - y) * (z - myFocalLength) / z;
            }
        }
        return y;
    }

    public float getXForScreenX(float screenX, float z) {
        if (myIsXProjectionEnabled) {
            if (!Float.isNaN(myConstantZScale)) {
                screenX /= myConstantZScale;
            } else {
                screenX = screenX * z / myFocalLength;
            }
        }
        return screenX;
    }

    public float getYForScreenYAndZ(float screenY, float z) {
        if (myIsYProjectionEnabled) {
            if (!Float.isNaN(myConstantZScale)) {
                screenY /= myConstantZScale;
            } else if (!Float.isNaN(myFocalLength)) {
                float factor = (z - myFocalLength) / z; //factor of reduced y change
                // Inverts projectY: screenY = y * (1 - factor) + eyeY * factor, solved for y.
                float y = (screenY - myEyeY * factor) / (1 - factor);
                screenY = y;
            }
        }
        return screenY;
    }

    public float getZForScreenY(float screenY) {
        return myFocalLength / (1 - screenY / myEyeY);
    }

    public void setConstantZScale(float constantZScale) {
        this.myConstantZScale = constantZScale;
    }

    /**
     * Returns multiplier to apply to sprite scale to keep it's visual size const while it moves in z axis.
     *
     * @param z object's z
     * @return z scale multiplier
     */
    public float getZScale(float z) {
        // With an identity z of 10, an object at z 20 gets scale 0.5; a zero identity z or a zero
        // z gives 1.
        return !Float.isNaN(myConstantZScale) ? myConstantZScale :
                myIdentityScaleZ != 0 && z != 0 ? myIdentityScaleZ / z : 1;
    }

    public void setXProjectionEnabled(boolean enabled) {
        myIsXProjectionEnabled = enabled;
    }

    public void setYProjectionEnabled(boolean enabled) {
        myIsYProjectionEnabled = enabled;
    }

    public float getIdentityScaleZ() {
        return myIdentityScaleZ;
    }

    /**
     * Sets z coordinate when Sprite zScale = 1.
     * Used by {@link #getZScale(float)}.
     */
    public void setIdentityScaleZ(float identityScaleZ) {
        this.myIdentityScaleZ = identityScaleZ;
    }

    public void setFocalLength(float focalLength) {
        this.myFocalLength = focalLength;
    }
}
