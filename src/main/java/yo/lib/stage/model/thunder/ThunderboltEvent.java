/*
 * An event that carries a single bolt; ThunderModel sends it with the types start, flashStart,
 * flashEnd and finish.
 */
package yo.lib.stage.model.thunder;

import rs.lib.event.Event;

public class ThunderboltEvent extends Event {
	private Thunderbolt myBolt;

	public ThunderboltEvent(String type, Thunderbolt bolt) {
		super(type);
		myBolt = bolt;
	}

	public Thunderbolt getBolt() {
		return myBolt;
	}
}
