/*
 * Wraps the platform KeyEvent for Stage.onKey; the time argument is accepted but not stored.
 */
package rs.lib.pixi;

import android.view.KeyEvent;

import rs.lib.event.Event;

/**
 * A key event handed to the stage; a listener sets consumed to stop the host's own handling.
 */
public class RsKeyEvent extends Event {
	public boolean consumed = false;
	private final KeyEvent myKeyEvent;

	public RsKeyEvent(KeyEvent keyEvent, long time) {
		super("key");
		myKeyEvent = keyEvent;
	}

	public KeyEvent getKeyEvent() {
		return myKeyEvent;
	}
}
