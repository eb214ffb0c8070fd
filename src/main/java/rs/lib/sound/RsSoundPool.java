/*
 * Plays short asset sounds on one shared SoundPool, loading each path once and caching it as a
 * Sound. startSound loads a sound on first use and, while the load is pending, records the request
 * in startRequested. The load callback then plays the sound if its status is 0. mySounds finds
 * sounds by path, and mySoundIdToSound finds them by the id SoundPool reports. The play flag and
 * manager volume pause or resume every stream at once. Public methods and the load callback lock
 * the pool instance, so the maps and flags change under one lock.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.PathUtil;

public class RsSoundPool {
	/**
	 * Read by Sound.start to decide whether manager volume applies; only STREAM_MUSIC is scaled by
	 * it.
	 */
	private int						myStreamType = AudioManager.STREAM_MUSIC;
	private Map<String,Sound>	 	mySounds   = new HashMap<String, Sound>();
	/**
	 * Filled alongside mySounds so onLoadComplete, which receives only the SoundPool sample id,
	 * can reach the Sound.
	 */
	private SparseArray<Sound>		mySoundIdToSound = new SparseArray<RsSoundPool.Sound>(); // id to sound
	
	private boolean						myIsPlay = true;
	
	private RsSoundManager 				myManager;
	private SoundPool					myNative;
	
	private EventListener onVolumeChange = new EventListener() {
		public void onEvent(Event event) {
			if (myNative != null) {
				updateSoundPlay();
			}
		}			
	};
	
	private SoundPool.OnLoadCompleteListener onSoundLoadComplete = new SoundPool.OnLoadCompleteListener() {
		
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			synchronized (RsSoundPool.this) {
				// An id missing from the map, for example after dispose cleared it, is logged and
				// ignored.
				Sound sound = mySoundIdToSound.get(sampleId);
				if (sound == null) {
					D.severe("sound not found in map, skipped, myNative=" + myNative);
					return;
				}
				
				if (status != 0)
					D.severe("sound load error, path=" + (sound != null ? sound.path : "?"));
				sound.status = status;
				sound.loading = false;
				// A start asked for during loading is played now, but only after a successful
				// load; the flag is cleared either way.
				if (sound.startRequested) {
					if (status == 0) 
						sound.start();
					sound.startRequested = false;
				}
			}
		}
	};
	
	public class Sound {
		public Sound(int soundId) {
			mySoundId = soundId;
		}
		public String 	path;
		public float 	pan 	 	= 0f;
		public float 	volume 	 	= 1f;
		public int 	 	priority 	= 0;
		public int 		loop 	 	= 0;
		public float 	rate 	 	= 1f; /** [0.5,2] */
		public boolean	loading = false;
		public int		status = -1; /* =0, if Ok, loaded */
		public boolean	startRequested = false;
		/** The id received from soundPool.load() */
		private int mySoundId = -1;
	
		public synchronized void start() {
			if (myNative == null)
				return; /*disposed*/
			float manVolume = 1;
			// Other stream types ignore the manager volume, so a value of 1 is used for them.
			if (myStreamType == AudioManager.STREAM_MUSIC)
				manVolume = myManager.getVolume();
			// With silent manager volume the start is dropped, not deferred: startRequested stays
			// unset.
			if (manVolume == 0)
				return;
			
			if (loading) {
				startRequested = true;
				return;
			}
			
			// Example: pan 0, volume 1, manager volume 1 gives (1/2)*1*2 = 1 on both sides.
			float leftVolume = Math.max(0, (1 - pan)/2 * volume)*2*manVolume;
			float rightVolume = Math.max(0, (1 + pan)/2 * volume)*2*manVolume;
			myNative.play(mySoundId, leftVolume, rightVolume, priority, loop, rate);
		}
	}
	
	public RsSoundPool(RsSoundManager manager) {
		this(manager, AudioManager.STREAM_MUSIC); 
	}
	
	public RsSoundPool(RsSoundManager manager, int audioStreamType) {
		myManager = manager;
		myStreamType = audioStreamType;
		myManager.onVolumeChange.add(onVolumeChange);

		// At most 8 streams of this pool play at the same time.
		myNative = new SoundPool(8, audioStreamType, 0);
		myNative.setOnLoadCompleteListener(onSoundLoadComplete);
	}
	
	synchronized public void dispose() {
		// Pauses all streams before the pool is released; the manager listener is removed last.
		setPlay(false);
		myNative.setOnLoadCompleteListener(null);
		myNative.release();
		myNative = null;
		mySoundIdToSound.clear();
		mySounds.clear();
		myManager.onVolumeChange.remove(onVolumeChange);
		myManager = null;
	}
	
	synchronized public void setPlay(boolean value) {
		if (myIsPlay == value)
			return;
		myIsPlay = value;
		updateSoundPlay();
	}
	
	private void updateSoundPlay() {
		boolean wannaPlay = myIsPlay && myManager.getVolume() > 0;
		// autoResume and autoPause act on every stream of the pool, not on a single sound.
		if (wannaPlay)
			myNative.autoResume();
		else
			myNative.autoPause();
	}
	
	synchronized public boolean isPlay() {
		return myIsPlay;
	}
	
	synchronized public void startSound(String path) {
		// When play is off the call is ignored entirely, so nothing is loaded or queued for later.
		if (!myIsPlay)
			return;
		
		// The lookup uses the path as given; a path without extension misses here, and
		// requestSound then finds or creates the entry under the path with .mp3 added.
		Sound sound = mySounds.get(path);
		if (sound == null) 
			sound = requestSound(path);
		
		if (sound.loading) 
			sound.startRequested = true;
		else if (sound.status == 0)
			sound.start();
	}
	
	synchronized public Sound requestSound(String path) {
		if (path == null)
			return null;

		String ext = PathUtil.getExtension(path);
		if (ext == null)
			path += ".mp3";
		
		Sound sound = mySounds.get(path);
		if (sound != null)
			return sound;
		
		AssetManager am = RsSystemContext.geti().getAssetManager();
		AssetFileDescriptor afd = null;
		String reqPath = path;
		try {
			if (myManager.getAssetsPath() != null) {
				reqPath = myManager.getAssetsPath() + "/" + reqPath;
			}
			afd = am.openFd(reqPath);
		} catch (IOException e) { e.printStackTrace();}
	
		int soundId = myNative.load(afd, 1);
		sound = new Sound(soundId);
		// Holds the full asset path used to open the file, while the map key leaves out the assets
		// folder.
		sound.path = reqPath;
		sound.loading = true;
		// cached under the same key that is looked up above
		mySounds.put(path, sound);
		mySoundIdToSound.put(soundId, sound);
		return sound;
	}
}
