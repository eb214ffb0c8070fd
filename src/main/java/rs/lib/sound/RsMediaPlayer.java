/*
 * Streams one asset sound through a MediaPlayer, combining volume and pan with an RsSoundManager's
 * volume. The first run(true) opens the asset and prepares it asynchronously. onPrepared then
 * marks it loaded, applies the volumes and starts playback if it is still wanted. The sound plays
 * only while it is running, loaded and has its play flag set, and the manager volume is above
 * zero. myIsSoundPlay remembers the last decision, so start and pause are only issued on a change.
 */
package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.PathUtil;

public class RsMediaPlayer {
	private RsSoundManager 	myManager;
	private MediaPlayer		myNative;
	private String 			myPath = null;
	/**
	 * Set on the first requestFile call and never cleared, so the asset is opened and prepared at
	 * most once per instance, even when that attempt fails.
	 */
	private boolean			myIsLoadRequested = false;
	
	private boolean	myIsLoaded = false;
	private boolean myIsRunning = false;
	private boolean myIsPlay = true;
	/**
	 * Last state handed to playSound; it can only become true once loaded, because updateSoundPlay
	 * requires myIsLoaded.
	 */
	private boolean myIsSoundPlay = false;
	
	private float myVolume = 1.0f,
				 myPan = 0f,
				 myLeftVolume = 0.5f,
				 myRightVolume = 0.5f;
	
	private EventListener onVolumeChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myManager != null) {
				updateSoundPlay();
				updateNativeVolume();
			}
		}			
	};
	
	MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {		
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Until this point start, pause and setVolume are kept away from the player, which is
			// still preparing.
			myIsLoaded = true;
			updateNativeVolume();
			updateSoundPlay();
		}
	};  
	
	private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
		 @Override
		 public boolean onError(MediaPlayer mp, int what, int extra) {
			 D.severe("MediaPlayer error, what=" + what + ", extra=" + extra);
			 // Returning false leaves the error unhandled, so MediaPlayer goes on to its
			 // completion listener, of which none is set here.
			 return false;
		 }
		 
	};
	
	public RsMediaPlayer(RsSoundManager manager, String path) {
		myManager = manager;
		myManager.onVolumeChange.add(onVolumeChange);
		
		String ext = PathUtil.getExtension(path);
		if (ext == null)
			path += ".mp3"; // add extension
		myPath = path;
		
		myNative = new MediaPlayer();
		myNative.setAudioStreamType(AudioManager.STREAM_MUSIC);
		myNative.setOnErrorListener(onError);
		// Computes the channel volumes only; the player is not given them until onPrepared.
		updateNativeVolume();
	}
	
	public void dispose() {
		myNative.setOnPreparedListener(null);
		myNative.setOnErrorListener(null);
		myNative.release();
		myNative = null;
		
		myManager.onVolumeChange.remove(onVolumeChange);
		myManager = null;
	}
	
	public void run(boolean value) {
		if (myIsRunning == value) {
			return;
		}
		
		if (!value) {
			myIsRunning = false;
			updateSoundPlay();
		}
		else {
			// The file is requested before myIsRunning becomes true; because prepareAsync answers
			// later through onPrepared, updateSoundPlay below starts nothing until that callback
			// arrives.
			if (myPath != null)
				requestFile();
			myIsRunning = true;
			updateSoundPlay();
		}
	}
	
	public boolean isRunning() {
		return myIsRunning;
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
	
	private void updateSoundPlay() {
		boolean wannaPlay = myIsRunning && myIsLoaded
									    && myIsPlay
									    && myManager.getVolume() > 0;
		playSound(wannaPlay);
	}
	
	private void playSound(boolean value) {
		// Repeated identical decisions are dropped, so volume events that keep play on do not call
		// start again.
		if (value == myIsSoundPlay) {
			return;
		}
		myIsSoundPlay = value;
		if (!value) {
			if (myIsLoaded)
				myNative.pause();
		}
		else {
			if (myIsLoaded)
				myNative.start();
		}
		
	}
	
	public void requestFile() {
		if (myPath == null || myIsLoadRequested)
			return;
		myIsLoadRequested = true;

		AssetManager am = RsSystemContext.geti().getAssetManager();
		AssetFileDescriptor afd;
		try {
			String path = myPath;
			if (myManager.getAssetsPath() != null) {
				path = myManager.getAssetsPath() + "/" + path;
			}
			afd = am.openFd(path);
			myNative.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} catch (IllegalArgumentException e) {
			D.severe(e);
			return;
		} catch (IllegalStateException e) {
			D.severe(e);
			return;
		} catch (IOException e) {
			D.severe(e);
			return;
		}
		
		// The prepared listener is attached only after the data source is set, and removed if
		// prepareAsync throws, so onPrepared can only follow a successful prepare.
		myNative.setOnPreparedListener(onPrepared);
		try {
			myNative.prepareAsync();
		}
		catch (Exception e) {
			D.severe("myNative.prepareAsync()", e);
			myNative.setOnPreparedListener(null);
		}
	}
	
	public void setVolume(float value) {
		if (myVolume == value)
			return;
		myVolume = Math.min(1f, Math.max(0f, value));
		updateNativeVolume();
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
		myLeftVolume = Math.max(0, Math.min(1, 1 - myPan) * myVolume)*myManager.getVolume();
		myRightVolume = Math.max(0, Math.min(1, 1 + myPan) * myVolume)*myManager.getVolume();
		
		// The player is only given volumes once prepared; an IllegalStateException is logged
		// rather than thrown.
		if (myIsLoaded) {
			try {
				myNative.setVolume(myLeftVolume, myRightVolume);
			} catch (IllegalStateException e) {
				D.severe(e);
			}
		}
	}

	/**
	 * Delegates straight to MediaPlayer without checking the load state; looping makes a started
	 * sound repeat instead of stopping at its end.
	 */
	public void setLooping(boolean isLooping) {
		myNative.setLooping(isLooping);
	}
}
