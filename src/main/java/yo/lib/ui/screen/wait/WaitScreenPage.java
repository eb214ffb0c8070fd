/*
 * Base of wait-screen pages. attach and detach flip a flag and call hooks, and task changes go
 * straight to doTaskChange. Subclasses override the hooks and isComplete; onCompleteChange is the
 * signal for changes in completeness, and this class never dispatches it.
 */
package yo.lib.ui.screen.wait;

import rs.lib.display.RsBox;
import rs.lib.event.Signal;
import rs.lib.task.Task;

/**
 * A page the wait screen shows. The screen attaches it while the screen is visible and tells it
 * when the screen's task changes; the screen is complete only while its page is.
 */
public abstract class WaitScreenPage extends RsBox {
	public Signal onCompleteChange = new Signal();
	protected WaitScreen myScreen;
	private boolean myIsAttached = false;

	public WaitScreenPage(WaitScreen screen) {
		myScreen = screen;
	}

	public void attach() {
		// The flag is set before doAttach, so the hook already sees isAttached true.
		myIsAttached = true;
		doAttach();
	}

	public void detach() {
		// The flag is cleared before doDetach, so the hook already sees isAttached false.
		myIsAttached = false;
		doDetach();
	}

	public boolean isAttached() {
		return myIsAttached;
	}

	/**
	 * A page that waits for nothing of its own is always complete.
	 */
	public boolean isComplete() {
		return true;
	}

	public void onTaskChange(Task task, Task oldTask) {
		doTaskChange(task, oldTask);
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doTaskChange(Task task, Task oldTask) {
	}
}
