/*
 * Keeps a small herd of walking animals in a landscape, built from two movie-clip sources indexed
 * by role 0 and role 1. On attach it takes whatever sources the landscape already has and loads
 * any missing one through a timer-driven request. When a loaded source arrives it is stored and
 * the other role is requested in turn if it is still missing. updateNextSpawn drives a spawn timer
 * that adds a walking-in animal while playing, outside winter, with a source and below the head
 * limit. Each leaving animal reports through onExit, which triggers a new spawn decision.
 */
package yo.lib.stage.landscape.parts.horse;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.display.MovieClipSetSource;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.MovieClip;
import rs.lib.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WalkingHorsesPart extends LandscapePart {
	/**
	 * Delay before the first source request made from doAttach; the constructor replaces it with
	 * 100 ms in debug builds.
	 */
	private static final long FIRST_PRELOAD_IGNITION_DELAY = 4000;
	private static final long SECOND_PRELOAD_IGNITION_DELAY = 1000;
	public ArrayList<HorseWalkingArea> areas;
	private ManualTask myRolesLoadedTask;
	/**
	 * Counts readiness callbacks from the two requests made in doContributePreloadTask and
	 * completes the manual preload task when the second one arrives.
	 */
	private MovieClipSetSource.Callback onRoleLoaded = new MovieClipSetSource.Callback() {
		public void onReady(MovieClipSetSource source) {
			myRoleLoadedCount++;
			if (myRoleLoadedCount == 2) myRolesLoadedTask.done();
		}
	};

	private int myRoleLoadedCount = 0;
	/**
	 * Fired by the preload timer; requests the source for the pending role, and the result comes
	 * back through onMovieClipVectorSourceReady.
	 */
	private EventListener tickIgnitePreload = new EventListener() {

		public void onEvent(Event event) {
			if (myRoleToPreload == -1) {
				D.severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped");
				return;
			}
			myLandscape.requestHorseSource(myRoleToPreload, onMovieClipVectorSourceReady);
		}
	};
	/**
	 * Drops results that arrive after detach. Otherwise it stores the source under the pending
	 * role and clears the pending role. It then chains a request for any role still missing and
	 * re-evaluates spawning.
	 */
	private MovieClipSetSource.Callback onMovieClipVectorSourceReady = new MovieClipSetSource.Callback() {
		public void onReady(MovieClipSetSource source) {
			if (!myIsAttached || source == null) return;
            if(myRoleToPreload == -1) {
                D.severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped");
                return;
            }

			mySources[myRoleToPreload] = source;
			if (myRoleToPreload == 0) {
			}


			myRoleToPreload = -1;
			// Example: role 1 arrives while mySources[0] is null, so role 0 is scheduled with the
			// shorter second delay.
			if (mySources[0] == null) scheduleSecondRolePreload(0);
			else if (mySources[1] == null) scheduleSecondRolePreload(1);
			if (canLive()) {
				updateNextSpawn();
			}
		}
	};
	/**
	 * Each tick walks in one animal and then reschedules, so the herd fills up one animal per
	 * timer cycle.
	 */
	private EventListener tickSpawn = new EventListener() {

		public void onEvent(Event event) {
			if (D.SCREEN_SHOOTING) return;

			spawnEntrance();
			updateNextSpawn();
		}
	};
	public float distanceScale = 1f;
	/**
	 * Indexed by role; haveSource and updateNextSpawn read these entries directly.
	 */
	private MovieClipSetSource[] mySources = new MovieClipSetSource[2];
	/**
	 * -1 means no request is pending; the timer and source callbacks check for it before indexing
	 * mySources.
	 */
	private int myRoleToPreload = -1;
	private int myCowCount = 0;
	private int myHorseCount = 0;
	private Timer myPreloadIgnitionTimer;
	private Timer mySpawnTimer;

	public WalkingHorsesPart (String name) {
		this(name, null);
	}

	public WalkingHorsesPart (String name, String id) {
		super(name, id);
		long ignitePeriod = FIRST_PRELOAD_IGNITION_DELAY;

		if(D.debug) ignitePeriod = 100;

		setDistance(1000);

		// Both timers are later re-armed with setDelay/reset/start; the preload delay starts long
		// and is shortened by scheduleSecondRolePreload.
		myPreloadIgnitionTimer = new Timer(ignitePeriod, 1);
		mySpawnTimer = new Timer(SECOND_PRELOAD_IGNITION_DELAY, 1);
	}

	// ==================================================================
	@Override
	protected void doDispose () {
		// Sources belong to the landscape, so only the references are dropped here.
		mySources = null; // do not dispose sources
	}

	@Override
	protected void doContributePreloadTask (CompositeTask preloadTask, YoStage stage) {
		// Only in screen-shooting mode do both roles load up front, holding the stage preload
		// until both callbacks fire; normally sources arrive lazily after attach.
		if (!D.SCREEN_SHOOTING) return;
		myRolesLoadedTask = new ManualTask();
		getLandscape().requestHorseSource(0, onRoleLoaded);
		getLandscape().requestHorseSource(1, onRoleLoaded);
		preloadTask.add(myRolesLoadedTask);
	}

	@Override
	protected void doAttach () {
		getLandscapeHost();
		// Picks role 0 or role 1 with equal chance to probe first; DEBUG_WALK_IN forces role 1.
		int role = 1;
		if (Math.random() < 0.5) role = 0;
		if (WalkingHorsePart.DEBUG_WALK_IN) role = 1;
		MovieClipSetSource source = myLandscape.getHorseSource(role);
		mySources[role] = source;
		// When the first role was found, `source` is reused for the other role. When it was
		// missing, the missed role is the first one. Either way, a null `source` means missedRole
		// needs loading. Example: role 0 found and role 1 absent loads role 1 after the first
		// delay.
		int missedRole = -1;
		if (source != null) {
			missedRole = role == 0 ? 1 : 0;
			source = myLandscape.getHorseSource(missedRole);
			mySources[missedRole] = source;
		} else {
			missedRole = role;
		}
		if (source == null) {
            if(missedRole == -1) D.severeStackTrace("role is -1");
			myRoleToPreload = missedRole;
			myPreloadIgnitionTimer.onTick.add(tickIgnitePreload);
			myPreloadIgnitionTimer.reset();
			myPreloadIgnitionTimer.start();
		}
		// Starts the scene with one or two animals already walking in, but not in winter or
		// without any source.
		if (canLive() && haveSource()) {
			if (!D.SCREEN_SHOOTING) {
				saturate();
			}
		}
		mySpawnTimer.onTick.add(tickSpawn);
		// Decides whether the spawn timer must run now that the initial animals exist.
		updateNextSpawn();
	}

	@Override
	protected void doDetach () {
		// Detaching releases the animals' sources and stops both timers; late source callbacks are
		// ignored via myIsAttached.
		removeAllChildren();

		myPreloadIgnitionTimer.onTick.remove(tickIgnitePreload);
		myPreloadIgnitionTimer.stop();

		mySpawnTimer.onTick.remove(tickSpawn);
		mySpawnTimer.stop();

	}

	@Override
	protected void doPlay (boolean value) {
		mySpawnTimer.setPlay(value);
		// Resuming play re-evaluates spawning, since the timer state may be stale.
		if (value) updateNextSpawn();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		if (haveSource()) {
			// Only whole-model or day changes matter, because the season (winter check) comes from
			// the day.
			if(delta.all ||delta.day) totalUpdate();
		}
	}

	@Override
	protected boolean doSpecialEvent (String name) {
		// Special event "q" adds a browsing animal at a random position instead of one walking in.
		if ("q".equals(name)) {
			spawn();
			return true;
		}
		return false;
	}


	/**
	 * Disposes the leaving animal first so the following spawn decision sees the reduced child
	 * count.
	 */
	void onExit (WalkingHorsePart horsePart) {
		horsePart.dispose();

		updateNextSpawn();
	}

	/**
	 * Skips when the landscape already holds the role. Otherwise it re-arms the existing preload
	 * timer, whose tick listener was added in doAttach, with the shorter delay.
	 */
	private void scheduleSecondRolePreload (int role) {
        if(role == -1) {
            D.severeStackTrace("scheduleSecondRolePreload() role is -1, skipped");
            return;
        }
		MovieClipSetSource source = myLandscape.getHorseSource(role);
		if (source != null) return;
		myRoleToPreload = role;
		long m = SECOND_PRELOAD_IGNITION_DELAY;
		if(D.debug) m = 100;

		myPreloadIgnitionTimer.setDelay(m);
		myPreloadIgnitionTimer.reset();
		myPreloadIgnitionTimer.start();
	}

	private void totalUpdate () {

		if (!canLive()) {
			removeAllChildren();
		}
		updateNextSpawn();
	}


	/**
	 * Animals live in every season except winter.
	 */
	private boolean canLive () {
		return !RsUtil.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER);
	}

	private void spawnEntrance () {
		addHorsePart().walkIn();
	}

	private void spawn () {
		WalkingHorsePart horse = addHorsePart();
		horse.randomisePositionDirection();
		horse.browse();
	}

	/**
	 * The limit is 2 only with a role 0 source and either several areas or a single area whose two
	 * entrances are the same object; otherwise it is 1. The timer is touched only when the wanted
	 * running state differs from the current one.
	 */
	private void updateNextSpawn () {
		int maxHorses = 1;
		if (mySources[0] != null && (areas.size() != 1 || areas.get(0).leftEntrance == areas.get(0).rightEntrance)) maxHorses = 2;
		boolean mustSpawn = isPlay() && haveSource() && canLive() && myChildren.size() < maxHorses;
		if (mustSpawn != mySpawnTimer.isRunning()) {
			if (!mustSpawn) {
				mySpawnTimer.stop();
			} else {
				long spawnDelay = 1000;
				// The first animal comes after 1 s; later ones wait a random 10 to 60 s, e.g. 35 s
				// becomes 35000 ms.
				if (myChildren.size() > 0) spawnDelay = (long)(RandomUtil.range2(10, 60) * 1000);

				if (!D.SCREEN_SHOOTING) {
					mySpawnTimer.setDelay(spawnDelay);
					mySpawnTimer.reset();
					mySpawnTimer.start();
				}
			}
		}
	}

	private void saturate () {
		// Attach adds one or two animals, limited to one without a role 0 source or with a single
		// area.
		int limit = RandomUtil.rangeInt(1, 2);
		if (WalkingHorsePart.DEBUG_WALK_IN) limit = 1;

		boolean horse = mySources[0] != null ? true : false;
		if (!horse || areas.size() == 1) limit = 1;

		for (int i = 0; i < limit; i++) {
			addHorsePart().walkIn();
		}
		if (D.BENCH_STARTUP) {
		}
	}

	private void removeAllChildren () {
		if (haveSource()) {
			// The loop ends only because dispose takes the part out of myChildren; each part's
			// role source is released before disposal.
			while (myChildren.size() != 0) {
				WalkingHorsePart p = (WalkingHorsePart)myChildren.get(myChildren.size() - 1);
				int role = p.getHorse().getRole();
				mySources[role].release();
				p.dispose();
			}
		}
	}

	/**
	 * Picks a random area but moves to area 0 or 1 when it matches the first child's area. It then
	 * picks a role: with both sources present it is a coin flip. Once one role 1 animal has been
	 * created, role 0 is always chosen while its source exists. The counts only grow.
	 */
	private WalkingHorsePart addHorsePart () {
		HorseWalkingArea currentArea = null;
		if (myChildren.size() != 0) {
			WalkingHorsePart p = (WalkingHorsePart)myChildren.get(0);
			currentArea = p.getArea();
		}
		int areaId = RandomUtil.rangeInt(0, areas.size() - 1);
		HorseWalkingArea area = areas.get(areaId);
		// prefer an area other than the one already occupied
		if (currentArea != null && area == currentArea && areas.size() > 1) {
			areaId = areaId == 0 ? 1 : 0;
			area = areas.get(areaId);
		}
		boolean hasHorse = mySources[0] != null;
		boolean hasCow = mySources[1] != null;
		if (myCowCount == 1) hasCow = false;

		int role = 0;
		if (!hasHorse) {
			role = 1;
		}
		if (hasHorse && (Math.random() >= 0.5 || !hasCow)) {
			myHorseCount++;
		} else {
			myCowCount++;
			role = 1;
		}
		WalkingHorsePart p = createHorsePart(role, area);

		add(p);

		// The default colour is kept for role 1. Role 0 varies its name and colour by how many
		// role 0 animals have been made, by a 5% chance and by weekends, with the weekend rule
		// applied last.
		int color = 0xffffff;
		if (role == 0) {
			p.setName("Millie");
			if (myHorseCount == 2) {
				p.setName("Franky");
				color = 0xe5e4e4;
			}
			if (Math.random() < 0.05f) {
				p.setName("Oilly");
				color = 0x555555;
			}
			if (stageModel.momentModel.day.isWeekend()) {
				p.setName("Billy");
				color = 0xbf9260;
				if (myHorseCount == 2) {
					p.setName("Washy");
					color = 0xedbe8a;
				}

			}
		} else if (role == 1) {
			p.setName("Marfa");
		}

		p.setColor(color);
		return p;
	}

	/**
	 * Takes a movie-clip set from the role's source, matched by release in removeAllChildren. It
	 * compensates the distance scale for texture density relative to dpi id 1. Example: dpi scale
	 * 2 with distanceScale 1 gives 0.5.
	 */
	public WalkingHorsePart createHorsePart (int type, HorseWalkingArea area) {

		WalkingHorsePart p = null;

		if (!haveSource()) {
			D.severe("WalkingHorsesPart.addHorsePart(), source missing, skipped");
			return p;
		}

		MovieClipSetSource source = mySources[type];
		MovieClip[] mcSet = source.request();
		if (mcSet == null) throw new RuntimeException("mcSet is null");

		// The child count gives the name, so the first animal is "horse1".
		int index = myChildren.size();
		p = new WalkingHorsePart(this, area, type, mcSet, "horse" + (index + 1));

		p.setDistance(myDistance);
		int dpiId = mcSet[0].getTextures()[0].getBaseTexture().dpiId;
		float dpiScale = 1;
		if (dpiId != -1) dpiScale = DeviceProfile.getScaleForDpiId(dpiId) / DeviceProfile.getScaleForDpiId(1);

		Horse horse = p.getHorse();

		p.setDistanceScale(distanceScale / dpiScale);

		// The area's y is stored in vector units and scaled to stage units here.
		float y = getVectorScale() * area.y;
		horse.setY(y);

		if (area.locationTransform != null) horse.setLocationTransform(area.locationTransform);

		return p;
	}

	private boolean haveSource () {
		return mySources[0] != null || mySources[1] != null;
	}
}
