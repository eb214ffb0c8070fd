/*
 * The display box of a window's lit view; attach, detach and tap handling do nothing here and can
 * be overridden.
 */
package yo.lib.town.house.window;

import rs.lib.display.RsBox;

/**
 * What is seen through a lit window, laid over its back night picture.
 */
public class WindowBox extends RsBox {
	protected Window myWindow;

	public WindowBox(Window window) {
		myWindow = window;
	}

	public void attach() {
	}

	public void detach() {
	}

	/**
	 * Returns true when the box takes the tap itself, so the light is not switched.
	 */
	public boolean handleWindowTap(boolean longOnly) {
		// The base box never takes a tap.
		return false;
	}

	public Window getWindow() {
		return myWindow;
	}
}
