/*
 * Subclasses assign mySpriteTree, which getSpriteTree() returns.
 */
package rs.lib.texture;

import rs.lib.task.CompositeTask;

/**
 * A task whose result is a SpriteTree; null until the task has finished successfully.
 */
public abstract class SpriteTreeLoadTask extends CompositeTask {
	protected SpriteTree mySpriteTree;

	public SpriteTree getSpriteTree() {
		return mySpriteTree;
	}
}
