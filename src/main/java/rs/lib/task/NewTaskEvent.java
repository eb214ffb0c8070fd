/*
 * The task travels only as the event target, and listeners read it from there.
 */
package rs.lib.task;

/**
 * Tells that a task has been launched; listeners may follow it. A TaskEvent whose target is the task.
 */
public class NewTaskEvent extends TaskEvent {

	public NewTaskEvent(Task task) {
		super("newTask");
		setTarget(task);
	}
}
