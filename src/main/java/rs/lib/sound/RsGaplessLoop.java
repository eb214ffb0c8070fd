/*
 * Plays one asset sound as an endless loop through its own SoundPool, following an
 * RsSoundManager's volume. The first run(true) starts an asset load, and the load callback then
 * starts playback. After that, a single stream is paused and resumed rather than replayed. The
 * loop sounds only while it is running, loaded and has its play flag set, and the manager volume
 * is above zero. Pan, own volume and manager volume combine into the left and right stream
 * volumes.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.PathUtil;

public class RsGaplessLoop {
	/**
	 * Passed as the stream priority to SoundPool.play when the loop first starts; later changes do
	 * not reach a stream that is already playing.
	 */
	public int priority = 0; // 0 is the lowest priority
	
	private RsSoundManager 	myManager;
	private SoundPool	myNative;
	private String		myPath;
	
	private int myStreamId = -1;
	private int mySoundId = -1;
	
	private boolean	myIsLoaded = false;
	private boolean myIsRunning = false;
	private boolean myIsPlay = true;
	
	private float myVolume = 1.0f,
				 myPan = 0f,
				 myLeftVolume = 0.5f,
				 myRightVolume = 0.5f;
	
	
	/**
	 * A manager volume of zero pauses the loop through updateSoundPlay; the null check skips all
	 * work once dispose has released the pool.
	 */
	private EventListener onVolumeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myNative != null) {
				updateSoundPlay();
				updateNativeVolume();
			}
		}			
	};
	
	/**
	 * Marks the loop loaded even when loading failed; the stored non-zero status then keeps
	 * playSound from ever calling play.
	 */
	private SoundPool.OnLoadCompleteListener onSoundLoadComplete = new SoundPool.OnLoadCompleteListener() {		
		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			if (status != 0)
				D.severe("sound load error, path=" + myPath);
			myLoadStatus = status;
			myIsLoaded = true;
			updateSoundPlay();
		}
	};
	
	private int myLoadStatus;
	
	public RsGaplessLoop(RsSoundManager manager, String path) {
		myManager = manager;
		myManager.onVolumeChange.add(onVolumeChange);
		
		String ext = PathUtil.getExtension(path);
		if (ext == null)
			path += ".mp3"; // add extension
		myPath = path;
		
		// Runs before the pool exists; it only touches myNative once a stream is playing, so here
		// it just precomputes the channel volumes.
		updateNativeVolume();
		myNative = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		myNative.setOnLoadCompleteListener(onSoundLoadComplete);
	}
	
	public void dispose() {
		myManager.onVolumeChange.remove(onVolumeChange);

		setPlay(false);
	
		myNative.setOnLoadCompleteListener(null);
		myNative.release();
		myNative = null;
		
		myManager = null;
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value)
			return;
		myIsPlay = value;
		updateSoundPlay();
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
	public void run(boolean value) {
		if (myIsRunning == value)
			return;
		myIsRunning = value;
		if (value) {
			// First start: the load callback finishes the job, since myIsRunning is already true
			// when it calls updateSoundPlay.
			if (mySoundId == -1) {
				requestFile();
				return;
			}
		}
		updateSoundPlay();
		updateNativeVolume();
	}
	
	private void updateSoundPlay() {
		boolean isWannaPlay = myIsRunning && myIsLoaded 
									      && myIsPlay 
									      && myManager.getVolume() > 0;
		playSound(isWannaPlay);
	}
	
	private void playSound(boolean value) {
		if (value == false) {
			if (myStreamId != -1) {
				myNative.pause(myStreamId);
			}
		}
		else {
			// A stream id other than -1 means play already succeeded, so that stream is resumed
			// instead of starting a second copy; loop -1 makes SoundPool repeat it forever.
			if (myStreamId != -1) {
				myNative.resume(myStreamId);
			}
			else{
				if (myLoadStatus == 0)
					myStreamId = myNative.play(mySoundId, myLeftVolume, myRightVolume, priority, -1, 1);
			}
		}
	}
	
	/** Start loading asset file */
	public void requestFile() {
		AssetManager am = RsSystemContext.geti().getAssetManager();
		AssetFileDescriptor afd = null;
		try {
			String path = myPath;
			if (myManager.getAssetsPath() != null) {
				path = myManager.getAssetsPath() + "/" + path;
			}
			afd = am.openFd(path);
		} catch (IOException e) { e.printStackTrace();}
	
		mySoundId = myNative.load(afd, 1);
	}
	
	public void setVolume(float value) {
		if (myVolume == value)
			return;
		// The early return compares the raw argument, so setVolume(1.5) stores 1 and a repeated
		// setVolume(1.5) clamps again.
		myVolume = Math.min(1f, Math.max(0f, value));
		updateNativeVolume();
	}
	
	public float getVolume() {
		return myVolume;
	}
	
	public void setPan(float value) {
		if (myPan == value)
			return;
		myPan = Math.min(1f, Math.max(-1f, value));
		updateNativeVolume();
	}
	
	/**
	 * With myPan 0 (centre), myVolume 1 and manager volume 1: left = 1, right = 1.
	 */
	private void updateNativeVolume() {
		// Example: pan 0.5, volume 1, manager 1 gives left = min(1, 0.5) = 0.5 and right = min(1,
		// 1.5) = 1.
		myLeftVolume = Math.max(0, Math.min(1, 1 - myPan) * myVolume)*myManager.getVolume();
		myRightVolume = Math.max(0, Math.min(1, 1 + myPan) * myVolume)*myManager.getVolume();
		
		if (myIsLoaded && myStreamId != -1) {
			myNative.setVolume(myStreamId, myLeftVolume, myRightVolume);
		}
	}
}
