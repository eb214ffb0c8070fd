/*
 * A task whose work is a callback run at start. Nothing in it finishes the task, so the callback
 * or another caller must.
 */
package rs.lib.task;

public class ManualTask extends Task {
	
	public static interface Callback {
		void run(ManualTask task);
	}
	
	public Callback onStartCallback;
	
	public ManualTask() {
		this(null);
	}
	
	public ManualTask(Callback onStart) {
		onStartCallback = onStart;
	}

	protected void doStart() {
		if (onStartCallback != null) onStartCallback.run(this);
	}
}
