/*
 * Carries a task's start, finish, error, progress or label-change notice: its type, its units, a
 * callback for choosing whether to retry after an error, and a hold flag with which a listener
 * asks the dispatcher to postpone finishing.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class TaskEvent extends Event {
	
	public final static String START = "start";
	public final static String FINISH = "finish";
	public final static String ERROR = "error";
	public final static String PROGRESS = "progress";
	public final static String LABEL_CHANGE = "labelChange";
	
	public int units = 0;
	public int totalUnits = 0;

	public interface ErrorCallBack {
		abstract void call(Exception e, boolean isContinued);
	}
	public ErrorCallBack errorCallback = null;
	private boolean myIsHoldRequest = false;
	private Object myTarget;

	public TaskEvent(String par1) {
		super(par1);
	}
	
	/**
	 * The copy keeps the type, the units and the callback, but not the hold flag or the explicit
	 * target.
	 */
	public Event clone() {
		TaskEvent result = new TaskEvent(getType());

		if (units != 0) result.units = units;
		if (totalUnits != 0) result.totalUnits = totalUnits;
		if (errorCallback != null) result.errorCallback = errorCallback;

		return result;
	}
	
	public Task getTask() {
		return (Task)getTarget(); 
	}
	
	public void hold() {
		// Checked by the dispatcher after dispatch. In Task.processError and CompositeTask's child
		// error handler, it postpones finishing until errorCallback is called.
		myIsHoldRequest = true;
	}
	
	public boolean isHoldRequest() {
		return myIsHoldRequest;
	}
	
	public void setTarget(Object value) {
		myTarget = value;
	}

	public Object getTarget() {
		// Falls back to the base Event's target when setTarget was never called.
		return myTarget == null ? super.getTarget() : myTarget;
	}
}
