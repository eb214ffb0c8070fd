/*
 * Map tile provider that forwards each tile request, together with the time period given at
 * construction, to a replaceable TileAdapter. It returns null when no adapter is set or when the
 * adapter throws; the exception is logged and swallowed.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RadarTileProvider implements TileProvider {

	private static final String LOG_TAG = Constants.LOG_TAG + "::RadarTileProvider";

	public static final String CACHE_KEY_FORMAT = "%d_%d";

	private TimePeriod myCurrentTimePeriod;
	private TileAdapter myTileAdapter;

	public interface TileAdapter {
		Tile getTile(TileParams tileParams);
	}

	public RadarTileProvider(TimePeriod timePeriod, TileAdapter tileAdapter) {
		myCurrentTimePeriod = timePeriod;
		myTileAdapter = tileAdapter;
	}

	@Override
	public Tile getTile(int tileX, int tileY, int zoom) {
		Logger.v(LOG_TAG, "getTile: x=%d, y=%d, myZoom=%d, myTileAdapter=%s", tileX, tileY, zoom, myTileAdapter);

		Tile tile = null;
		if (myTileAdapter != null) {
			try {
				// The period is fixed by the constructor with no setter, so tiles for another
				// period need another provider.
				tile = myTileAdapter.getTile(new TileParams(tileX, tileY, zoom, myCurrentTimePeriod));
			} catch (Exception e){
				Logger.v(LOG_TAG, "getTile: exception!!! %s", e);
				e.printStackTrace();
			}
		}

		return tile;
	}

	public void setTileAdapter(TileAdapter tileAdapter) {
		myTileAdapter = tileAdapter;
	}

}
