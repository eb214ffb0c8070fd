/*
 * Drives an animated horse or cow actor whose display content is a TrackStack built from the given
 * movie clips, with one clip per named animation track. The public fields headDown, firstLeg and
 * bodyScale are shared state that the scripts in the script package read and write. The scripts
 * use this state to choose the start, stop, graze and head tracks. The role only picks a name and
 * is kept for callers, and the two TrackInfo tables give each role's frame count per track name.
 */
package yo.lib.animals.horse;

import rs.lib.actor.Actor2d;
import rs.lib.display.MovieClipPlayer;
import rs.lib.display.TrackScript;
import rs.lib.display.TrackStack;
import rs.lib.pixi.MovieClip;
import rs.lib.pixi.Texture;

import yo.lib.animals.horse.script.HorseStopScript;

public class Horse extends Actor2d {
	public static final float PIXELS_PER_METER = 20f;
	public static final float BODY_WIDTH = 50;
	public static final float BODY_TURN_WIDTH = 50;
	public static final String TURN = "turn";
	public static final String WALK_HEAD_DOWN = "walk_head_down";
	public static final String WALK = "walk";
	public static final String START_WALK_LEFT = "start_walk_left";
	public static final String START_WALK_RIGHT = "start_walk_right";
	public static final String GRAZE_LEFT = "graze_left";
	public static final String GRAZE_RIGHT = "graze_right";
	public static final String HEAD_DOWN = "head_down";
	public static final String START_WALK_HEAD_DOWN_LEFT = "start_walk_head_down_left";
	public static final String START_WALK_HEAD_DOWN_RIGHT = "start_walk_head_down_right";
	public static final String STOP_WALK_LEFT = "stop_walk_left";
	public static final String STOP_WALK_RIGHT = "stop_walk_right";
	public static final String STOP_WALK_HEAD_DOWN_LEFT = "stop_walk_head_down_left";
	public static final String STOP_WALK_HEAD_DOWN_RIGHT = "stop_walk_head_down_right";
	/**
	 * All fourteen track names; HORSE_TRACKS_INFO and COW_TRACKS_INFO each hold the same fourteen
	 * names, in another order.
	 */
	public static final String[] TRACK_NAMES = new String[] {
			WALK,
			WALK_HEAD_DOWN,
			TURN,
			START_WALK_LEFT,
			START_WALK_RIGHT,
			START_WALK_HEAD_DOWN_LEFT,
			START_WALK_HEAD_DOWN_RIGHT,
			STOP_WALK_LEFT,
			STOP_WALK_RIGHT,
			STOP_WALK_HEAD_DOWN_LEFT,
			STOP_WALK_HEAD_DOWN_RIGHT,
			GRAZE_LEFT,
			GRAZE_RIGHT,
			HEAD_DOWN };
	/**
	 * Frame counts of the two walk tracks, shared with the WALK and WALK_HEAD_DOWN entries of the
	 * horse table.
	 */
	public static final int WALK_HEAD_DOWN_FRAME_COUNT = 81;
	public static final int WALK_FRAME_COUNT = 33;
	public static final int ROLE_HORSE = 0;
	public static final int ROLE_COW = 1;
	public static int ROLE_COUNT = 2;
	
	/**
	 * Horse frame counts per track; the cow table below uses other counts for the same names, e.g.
	 * TURN is 161 frames here but 283 for the cow.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = {
			new TrackInfo(GRAZE_LEFT, 81),
			new TrackInfo(GRAZE_RIGHT, 81),
			new TrackInfo(HEAD_DOWN, 21),
			new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 25),
			new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 24),
			new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 25),
			new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 25),
			new TrackInfo(START_WALK_LEFT, 16),
			new TrackInfo(START_WALK_RIGHT, 16),
			new TrackInfo(STOP_WALK_LEFT, 16),
			new TrackInfo(STOP_WALK_RIGHT, 15),
			new TrackInfo(TURN, 161),
			new TrackInfo(WALK, WALK_FRAME_COUNT),
			new TrackInfo(WALK_HEAD_DOWN, WALK_HEAD_DOWN_FRAME_COUNT)};
	
	public static final TrackInfo[] COW_TRACKS_INFO = {
		new TrackInfo(GRAZE_LEFT, 51),
		new TrackInfo(GRAZE_RIGHT, 51),
		new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(START_WALK_LEFT, 15),
		new TrackInfo(START_WALK_RIGHT, 15),
		new TrackInfo(STOP_WALK_LEFT, 29),
		new TrackInfo(STOP_WALK_RIGHT, 29),
		new TrackInfo(TURN, 283),
		new TrackInfo(WALK, 49),
		new TrackInfo(WALK_HEAD_DOWN, 101)};


	public Texture debugTexture;
	private int myRole = ROLE_HORSE;
	/**
	 * Set by HorseHeadScript when it finishes without cancel: true after direction 4, false
	 * otherwise; it selects the head-down variants of the start and stop tracks.
	 */
	public boolean headDown = false;
	/**
	 * 0 means no step is under way; HorseStartScript sets it to 1 when its start track finishes,
	 * and HorseFlyScript sets it back to 0 after a completed stop track; value 1 picks the left
	 * variants of the stop and graze tracks, any other value picks the right ones.
	 */
	public int firstLeg = 0;
	/**
	 * Multiplies the sideways shift applied by HorseStartScript during a start track.
	 */
	public float bodyScale = 1;
	
	
	public Horse(int role, MovieClip[] mcs) {
		// The track stack has to exist before the super call, so it is built in a static helper
		// that needs no instance.
		super(createTrackStack(mcs));
		myRole = role;
	}

	private static TrackStack createTrackStack(MovieClip[] mcs) {
		TrackStack ts = new TrackStack(mcs);
		ts.name = "horse";
		// Selects an initial active track so the stack shows the head-down pose from the start.
		ts.selectTrackByName(HEAD_DOWN);
		return ts;
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		// Frees the track stack and its clips before the actor's children are disposed.
		getTrackStack().dispose();
	}

	public void stop() {
		runScriptSmooth(new HorseStopScript(this));
	}
	
	public TrackStack getTrackStack() {
		return (TrackStack)myContent;
	}
	
	/**
	 * Picks the stop variant from headDown and firstLeg, e.g. headDown true and firstLeg 1 gives
	 * STOP_WALK_HEAD_DOWN_LEFT, firstLeg 0 gives the right variant; selecting it makes it the
	 * active track, and the returned script plays it.
	 */
	public TrackScript createStopTrackScript() {
		String name;
		if (headDown) {
			if (firstLeg == 1) {
				name = STOP_WALK_HEAD_DOWN_LEFT;
			}
			else {
				name = STOP_WALK_HEAD_DOWN_RIGHT;
			}
		}
		else {
			if (firstLeg == 1) {
				name = STOP_WALK_LEFT;
			}
			else {
				name = STOP_WALK_RIGHT;
			}
		}
			MovieClipPlayer mcp = getTrackStack().selectTrackByName(name);
			return new TrackScript(mcp);
	}

	public int getRole() {
		return myRole;
	}

	public static String getRoleName(int role) {
		if (role == ROLE_HORSE) {
			return "horse";
		} else {
			return "cow";
		}
	}

	/**
	 * Pairs a track name with its frame count.
	 */
	public static class TrackInfo {
		public String name;
		public int nframes;

		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}

}
