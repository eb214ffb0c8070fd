/*
 * Checks that RadarTileProvider returns the loading image until TileManager fetches the tile from
 * the in-process server, then returns the fetched tile, and that a period already loaded is not
 * requested again. The tile URL reaches the code through RsSystemContext, initialized with a
 * context wrapper whose Resources answer radar_tile_url with the local server's URL. Native
 * graphics mode lets BitmapFactory decode the returned bytes, so the test can check the real image
 * width.
 */
package yo.lib.radar.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.google.android.gms.maps.model.Tile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.RsSystemContext;
import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.stubs.server.WeatherServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTileProviderTest {
	/**
	 * Placeholder bytes, compared by content only and never decoded.
	 */
	private static final byte[] LOADING = {1, 2, 3};

	@After
	public void tearDown() {
		WeatherServer.stop();
	}

	/** The provider shows the loading image, then the server's tile for x/y/zoom/time, and a loaded tile is not asked for again. */
	@Test
	public void tileComesFromServerAndStaysCached() throws Exception {
		final String url = "http://127.0.0.1:" + WeatherServer.start(0) + "/radar/export";
		final Context app = RuntimeEnvironment.getApplication();
		final Resources res = app.getResources();
		// the radar_tile_url setting pointed at the in-process server
		RsSystemContext.initialize(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.radar_tile_url ? url : super.getString(id);
					}
				};
			}
		});

		TileManager manager = new TileManager();
		manager.setLoadingTileImage(LOADING);
		manager.configureTileCache(6);
		TimePeriod period = new TimePeriod(System.currentTimeMillis());
		RadarTileProvider provider = new RadarTileProvider(period, manager);
		TileParams params = new TileParams(18, 24, 6, period);

		// load returns true when it starts a request for the period.
		assertTrue(manager.load(params));
		// While the request is still pending, the provider hands out the loading bytes.
		assertArrayEquals(LOADING, provider.getTile(18, 24, 6).data);
		long end = System.currentTimeMillis() + 15000;
		// Pumps the main looper until no request is pending or 15 s have passed.
		while (manager.getRequestManager().getRequestCount() > 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(manager.isLoaded(period));
		Tile tile = provider.getTile(18, 24, 6);
		Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		// The fetched tile decodes to an image TILE_SIZE pixels wide, and it is the only tile in
		// the cache.
		assertEquals(Constants.TILE_SIZE, image.getWidth());
		assertEquals(1, manager.getTileCount());

		// A second load for the same params returns false and queues no request.
		assertFalse(manager.load(params));
		assertEquals(0, manager.getRequestManager().getRequestCount());
	}
}
