/*
 * A typed event whose target is filled in by the dispatcher. clone() copies only type and target
 * and always returns a plain Event, so a subclass's own fields are not carried over.
 */
package rs.lib.event;

/**
 * A typed event; the dispatcher sets the target before listeners run.
 */
public class Event {
	private String myType;
	private Object myTarget;

	public Event(String type) {
		myType = type;
	}

	public String getType() {
		return myType;
	}

	public void setTarget(Object value) {
		myTarget = value;
	}

	public Object getTarget() {
		return myTarget;
	}

	public Event clone() {
		Event result = new Event(myType);
		result.myTarget = myTarget;
		return result;
	}
}
