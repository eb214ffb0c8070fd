package rs.lib.task;

import rs.lib.event.Event;

/**
 * Tells that a task has been launched; listeners may follow it.
 */
public class NewTaskEvent extends Event {
	private Task myTask;

	public NewTaskEvent(Task task) {
		super("newTask");
		myTask = task;
	}

	public Task getTask() {
		return myTask;
	}
}
