/*
 * Loads each native landscape by id onto a YoStage for New York and checks its summer and winter
 * season textures, a named part, and a light that burns only at night. The village also gets its
 * horse check and the seaside its pumpkin. setUpStage starts the weather server stub, loads
 * location info, builds the moment model and stage, and waits for core textures before calling
 * init. Every time change then goes through goTo on the GL thread. Each case ends by deselecting
 * and disposing its landscape before the next one loads.
 */
package yo.lib.landscape;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Range;
import rs.lib.RsSystemContext;
import rs.lib.display.MovieClipSetSource;
import rs.lib.gl.GLTestView;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Texture;
import rs.lib.sound.RsSoundManager;
import rs.lib.task.Task;
import yo.lib.effects.halloween.Pumpkin;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.parts.SeasonBook;
import yo.stubs.server.WeatherServer;

import static org.junit.Assert.*;

/**
 * The native landscapes on a stage for New York, through LandscapeLoadTask.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLandscapesTest {
	/** Landscape id, a part's dob and the light in it that burns at night only (null: none). */
	private static final String[][] CASES = {
		{NativeLandscapes.ID_LANDSCAPE_VALLEY, "windMill_mc", null},
		{NativeLandscapes.ID_LANDSCAPE_VILLAGE, "house_mc", "lights_mc"},
		{NativeLandscapes.ID_LANDSCAPE_SEASIDE, "house1_mc", "light_mc"},
		{NativeLandscapes.ID_LANDSCAPE_AIRPORT, "terminal_mc", "lights_mc"},
		{NativeLandscapes.ID_LANDSCAPE_ORIENTAL, "lantern1_mc", "light_mc"},
	};
	/**
	 * Location id sent to the stub server and set on the test location.
	 */
	private static final String NEW_YORK = "5128581";
	private GLTestView myGl;
	private MomentModel myMomentModel;
	private YoStage myStage;

	@Test
	public void landscapesLoadByIdLightUpAtNightAndFollowTheSeason() throws Exception {
		setUpStage();
		for (String[] c : CASES) {
			final LandscapeLoadTask[] task = new LandscapeLoadTask[1];
			myGl.runUntil(() -> {
				// The deprecated Date constructor counts years from 1900 and months from 0, so
				// month 6 is midsummer here and the summer texture is expected.
				goTo(new Date(127, 6, 15, 12, 0));
				task[0] = new LandscapeLoadTask(myStage, c[0]);
				task[0].start();
			}, () -> task[0] != null && task[0].isFinished());
			assertNull(c[0], task[0].getError());
			Landscape landscape = task[0].landscape;
			boolean village = c[0].equals(NativeLandscapes.ID_LANDSCAPE_VILLAGE);
			if (village) loadHorses(landscape);
			onGl(() -> myStage.selectLandscape(landscape));
			if (village) {
				// with both atlases loaded the meadow fills on attach, and the horse walks in
				DisplayObject horse = find(landscape.getLand().getContentDob(), "horse");
				float x = horse.getX();
				// Loops the GL thread until the horse's x differs from its x at selection, meaning
				// it has moved.
				myGl.runUntil(() -> {}, () -> horse.getX() != x);
			}
			// The cast fails unless the land's first child is a SeasonBook.
			SeasonBook book = (SeasonBook) landscape.getLand().getChildren().get(0);
			assertTrue(c[0], book.getSeasonSpriteTree().getBaseTexture().getPath().endsWith("/summer.png"));
			DisplayObjectContainer part = (DisplayObjectContainer) find(book.getContentDob(), c[1]);
			assertNotNull(c[0], part);
			if (c[2] != null) {
				// At noon the light is hidden; once the clock moves to 22:00 it must show.
				assertFalse(c[0], part.getChildByName(c[2]).isVisible());
				onGl(() -> goTo(new Date(127, 6, 15, 22, 0)));
				assertTrue(c[0], part.getChildByName(c[2]).isVisible());
			}

			// January is winter in New York; the seaside knows no snow and shows its bare season.
			String season = c[0].equals(NativeLandscapes.ID_LANDSCAPE_SEASIDE) ? "/naked.png" : "/winter.png";
			// Waits until season loading has stopped and the book's texture path ends in the
			// expected season.
			myGl.runUntil(() -> goTo(new Date(127, 0, 15, 12, 0)), () -> !landscape.isSeasonLoading()
					&& book.getSeasonSpriteTree().getBaseTexture().getPath().endsWith(season));
			// The same part must be found again in the winter content.
			assertNotNull(c[0], find(book.getContentDob(), c[1]));
			if (c[0].equals(NativeLandscapes.ID_LANDSCAPE_SEASIDE)) {
				// on Halloween the pumpkin comes, measured once its images are in: not 0 by 0
				myGl.runUntil(() -> goTo(new Date(127, 9, 31, 12, 0)), () -> !landscape.isSeasonLoading()
						&& book.getSeasonSpriteTree().getBaseTexture().getPath().endsWith("/autumn.png"));
				// the part's spot is named "pumpkin" too; the pumpkin is in it
				Pumpkin pumpkin = (Pumpkin) ((DisplayObjectContainer) find(book.getContentDob(), "pumpkin")).getChildAt(0);
				assertTrue(pumpkin.getWidth() > 0 && pumpkin.getHeight() > 0);
			}
			// disposed at night: the garlands let go of their New Year monitor in the dark
			onGl(() -> goTo(new Date(127, 0, 15, 22, 0)));
			onGl(() -> {
				myStage.selectLandscape(null);
				landscape.dispose();
			});
		}
	}

	/**
	 * Loads the horse and cow atlases as the horses part asks for them; every frame the clips name is there.
	 */
	private void loadHorses(Landscape landscape) throws Exception {
		// One source per role index, 0 and 1.
		MovieClipSetSource[] sources = new MovieClipSetSource[2];
		for (int role = 0; role < 2; role++) {
			final int r = role;
			// The source arrives through the callback, so the GL thread loops until it is stored.
			myGl.runUntil(() -> landscape.requestHorseSource(r, s -> sources[r] = s), () -> sources[r] != null);
			for (MovieClip mc : sources[r].request()) {
				for (Texture t : mc.getTextures()) assertNotNull(mc.name, t);
			}
			// Each request is followed by release.
			sources[r].release();
		}
	}

	private void setUpStage() throws Exception {
		// The system context and server are set up once in the JVM; later calls find them already
		// there.
		if (!RsSystemContext.isInitialized()) RsSystemContext.initialize(RuntimeEnvironment.getApplication());
		// Port 0 lets the stub choose a port, and the server address uses the port it returns.
		if (YoServer.geti() == null) YoServer.instantiate("http://127.0.0.1:" + WeatherServer.start(0));
		myGl = new GLTestView();
		ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(NEW_YORK));
		final Task[] core = new Task[1];
		info.start();
		myGl.runUntil(() -> {}, info::isFinished);
		myGl.runUntil(() -> {
			Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
			location.setLocationId(NEW_YORK);
			myMomentModel = new MomentModel(location, "test");
			myStage = new YoStage(myMomentModel, myGl.renderer, new Range(480, 1920),
					new RsSoundManager(RuntimeEnvironment.getApplication(), "sound"));
			// Core textures are requested after the stage is built, and init waits until they have
			// finished.
			core[0] = myStage.getCoreTextures().requestLoadTask();
			core[0].start();
		}, () -> core[0] != null && core[0].isFinished());
		onGl(() -> {
			myStage.init();
			myGl.renderer.stage.addChild(myStage);
		});
	}

	private void onGl(Runnable work) throws Exception {
		final boolean[] done = new boolean[1];
		myGl.runUntil(() -> {
			work.run();
			done[0] = true;
		}, () -> done[0]);
	}

	private void goTo(Date local) {
		myMomentModel.moment.setLocalTime(local);
		// The moment applies first, then the moment model, then the stage model, so each reads the
		// state the one before it has just set.
		myMomentModel.moment.apply();
		myMomentModel.apply();
		myStage.getModel().apply();
	}

	/**
	 * Depth-first in child order. It returns the first object with that name at any depth, or
	 * null.
	 */
	private static DisplayObject find(DisplayObjectContainer c, String name) {
		for (int i = 0; i < c.children.size(); i++) {
			DisplayObject d = c.getChildAt(i);
			if (name.equals(d.name)) return d;
			if (d instanceof DisplayObjectContainer) {
				DisplayObject found = find((DisplayObjectContainer) d, name);
				if (found != null) return found;
			}
		}
		return null;
	}
}
