/*
 * Tracks which controls can take focus and which one holds it now. Controls register through
 * onFocusableControl and report focus through focusChange. Listeners get onFocusChange and
 * onRequestFocusLeft.
 */
package rs.lib.controls;

import java.util.ArrayList;

import rs.lib.event.Signal;

/**
 * Keeps the focusable controls of a stage and the one that has the focus.
 */
public class UiFocusManager {
	public Signal onFocusChange = new Signal();
	public Signal onRequestFocusLeft = new Signal();
	private UiManager myUiManager;
	private ArrayList<RsControl> myFocusables = new ArrayList<RsControl>();
	private RsControl myFocus;

	public UiFocusManager(UiManager uiManager) {
		myUiManager = uiManager;
	}

	public void dispose() {
		myFocusables.clear();
		myFocus = null;
		myUiManager = null;
	}

	public void onFocusableControl(RsControl control, boolean isFocusable) {
		if (isFocusable) {
			// Registering a control twice keeps a single entry.
			if (!myFocusables.contains(control)) myFocusables.add(control);
			return;
		}
		myFocusables.remove(control);
		// Dropping the focused control clears the focus without dispatching onFocusChange.
		if (myFocus == control) myFocus = null;
	}

	/**
	 * The previously focused control is unfocused, so at most one control is focused.
	 */
	public void focusChange(RsControl control) {
		if (myFocus == control) return;
		RsControl old = myFocus;
		// The focus is cleared before the old control is unfocused, so a re-entrant focusChange
		// during setFocused(false) finds no current focus. Only the old control is told. The new
		// one is just recorded.
		myFocus = null;
		if (old != null && old.isFocused()) old.setFocused(false);
		myFocus = control;
		onFocusChange.dispatch(null);
	}

	/**
	 * A focused control asks to move the focus out to the left of the stage (e.g. to a side menu).
	 */
	public void requestFocusLeft() {
		onRequestFocusLeft.dispatch(null);
	}

	public RsControl getFocus() {
		return myFocus;
	}
}
