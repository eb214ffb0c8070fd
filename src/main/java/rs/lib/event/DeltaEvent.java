/*
 * An event that carries, besides its type, the object describing what changed.
 */
package rs.lib.event;

/**
 * Carries what changed (the delta object) along with the event type.
 */
public class DeltaEvent extends Event {
	public Object delta;

	public DeltaEvent(String type, Object delta) {
		super(type);
		this.delta = delta;
	}
}
