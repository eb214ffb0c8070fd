package yo.lib.radar.tile;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * Class for wrapping TileOverlay class and add some new useful features.
 */
public class TileOverlayWrapper {

    /** Wrapped overlay */
    private TileOverlay myTileOverlay;

    /** Indicates that rendering process for this overlay requires hard reset */
    private boolean myNeedsReset;

    public TileOverlayWrapper(TileOverlay tileOverlay) {
        myTileOverlay = tileOverlay;
    }

    public TileOverlay getTileOverlay() {
        return myTileOverlay;
    }

    /**
     * Changes visibility
     */
    public void setVisible(boolean visible) {
        if (myTileOverlay.isVisible() != visible) {
            myTileOverlay.setVisible(visible);
        }
    }

    public void removeItselfFromMap() {
        myTileOverlay.remove();
    }

    public void clearTileCache() {
        myTileOverlay.clearTileCache();
    }

    public void setNeedsReset(boolean needsReset) {
        myNeedsReset = needsReset;
    }

    public boolean isNeedsReset() {
        return myNeedsReset;
    }

    public boolean isVisible() {
        return myTileOverlay.isVisible();
    }
}
