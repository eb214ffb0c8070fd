/*
 * Lets the caller choose how an actor's position is projected onto the screen.
 */
package rs.lib.actor;

/**
 * Maps an actor's logical x, y, z to the position of its display object (see Actor2d.setDobX/Y).
 */
public interface Actor2dLocationTransform {
	void updateDisplayObjectLocation(Actor2d actor);
}
