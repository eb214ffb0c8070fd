package yo.lib.radar.tile;

import com.google.android.gms.maps.model.d_2;

/**
 * Class for wrapping TileOverlay class and add some new useful features.
 */
public class TileOverlayWrapper {

    /** Wrapped overlay */
    private d_2 myTileOverlay;

    /** Indicates that rendering process for this overlay requires hard reset */
    private boolean myNeedsReset;

    public TileOverlayWrapper(d_2 tileOverlay) {
        myTileOverlay = tileOverlay;
    }

    public d_2 getTileOverlay() {
        return myTileOverlay;
    }

    /**
     * Changes visibility
     */
    public void setVisible(boolean visible) {
        if (myTileOverlay.c() != visible) {
            myTileOverlay.a(visible);
        }
    }

    public void removeItselfFromMap() {
        myTileOverlay.a();
    }

    public void clearTileCache() {
        myTileOverlay.b();
    }

    public void setNeedsReset(boolean needsReset) {
        myNeedsReset = needsReset;
    }

    public boolean isNeedsReset() {
        return myNeedsReset;
    }

    public boolean isVisible() {
        return myTileOverlay.c();
    }
}
