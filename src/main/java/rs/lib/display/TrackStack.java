/*
 * Holds MovieClipPlayer tracks keyed by name and shows at most one of them, because only the
 * selected track's clip is a child of this container. Selecting a new name pauses and detaches the
 * old track, then attaches the new one. A track added under the name that is already selected is
 * attached at once. Disposal detaches the current clip, disposes every track and drops the map.
 */
package rs.lib.display;

import java.util.HashMap;

import rs.lib.D;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.MovieClip;
import rs.lib.util.RsUtil;

public class TrackStack extends DisplayObjectContainer {

	private HashMap<String,MovieClipPlayer> myNameToTrack = new HashMap<String,MovieClipPlayer>();
	private String myCurrentTrackName;
	private boolean myIsDisposed = false;
	
	/**
	 * A null array leaves the stack empty, and clips can still be added later.
	 */
	public TrackStack(MovieClip[] clips) {
		super();
		if (clips != null)
			addAllClips(clips);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		removeAll();
	}

	public void addAllClips(MovieClip[] clips) {
		for (int i=0; i < clips.length; i++) {
			MovieClip mc = clips[i];
			add(new MovieClipPlayer(mc));
		}
	}
	
	/**
	 * A null track, a track with no name and a name already present are each logged and rejected,
	 * so the first track under a name wins.
	 */
	public void add(MovieClipPlayer track) {
		if (track == null)
			D.severe("TrackStack.add(), track missing");
		else {
			String name = track.getName();
			if (name == null)
				D.severe("TrackStack.add(), name missing, track.mc="+track.getMc());
			else if (myNameToTrack.get(name) != null)
				D.severe("TrackStack.add(), track is already added, name="+name);
			else { 
				myNameToTrack.put(name, track);
				// If this name was selected before its track existed, the clip is shown now, so
				// selecting first and adding later both work.
				if (RsUtil.equal(myCurrentTrackName, name))
					this.addChild(track.getMc());
			}
		}	
	}
	
	public void removeAll() {

		if (myNameToTrack == null) {
			D.severe("TrackStack.removeAll(), myNameToTrack==null");
			return;
		}
		// The visible clip is detached before the tracks are disposed.
		MovieClipPlayer track = this.getCurrentTrack();
		if (track != null)
			this.removeChild(track.getMc());
		
		for (String key : myNameToTrack.keySet()) {
			track = myNameToTrack.get(key);
			if (track != null) {
				MovieClip mc = track.getMc();
				track.dispose();
				mc.thread = this.thread;
			}
		}
		
		myNameToTrack.clear();
		// Nulling the map makes a second call log and return early instead of disposing again.
		myNameToTrack = null;
	}
	
	public void selectTrack(MovieClipPlayer track) {
		
		selectTrackByName(track.getName());
	}
	
	/**
	 * Returns the selected track, or null when the name is null or has no track. The name is
	 * remembered either way, so a later add() under it shows the clip. Selecting the current name
	 * again returns its track without touching playback.
	 */
	public MovieClipPlayer selectTrackByName(String name) {
		
		if (myIsDisposed)
			return null;
		
		if (RsUtil.equal(myCurrentTrackName,name))
			return myNameToTrack.get(myCurrentTrackName);
	
		if (myCurrentTrackName != null) {
			MovieClipPlayer track = myNameToTrack.get(myCurrentTrackName);
			if (track == null) {
				D.severe("TrackStack.selectTrackByName(), not found, name="+myCurrentTrackName);
			} else {
				// The old track is paused as well as detached, so it is not left playing while
				// hidden.
				track.setPlay(false);
				this.removeChild(track.getMc());
			}
		}
		myCurrentTrackName = name;
		
		if (myCurrentTrackName == null)
			return null;
		
		MovieClipPlayer track = myNameToTrack.get(myCurrentTrackName);
		if (track == null)
			return null;
		
		this.addChild(track.getMc());
		return track;
	}
	
	public MovieClipPlayer getCurrentTrack() {

		return myCurrentTrackName == null ? null : myNameToTrack.get(myCurrentTrackName);
	}
	
	public MovieClipPlayer getTrackByName(String name_) {
		
		return myNameToTrack.get(name_);
	}
}
