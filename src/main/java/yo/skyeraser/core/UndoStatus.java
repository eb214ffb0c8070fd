/*
 * The outcome of an undo request, as returned by the holders' undo methods.
 */
package yo.skyeraser.core;

public enum UndoStatus {
	/** Nothing was left to undo. */
	NOTHING,
	DONE,
	/** The next step back is the automatic cut; it is only undone after the user agrees. */
	WARNING_UNDO_AUTO
}
