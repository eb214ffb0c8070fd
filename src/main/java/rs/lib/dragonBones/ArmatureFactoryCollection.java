/*
 * Keeps armature factories by name and gives each one the same display provider. That provider
 * builds bone displays from whatever sprite tree is set when a display is built, so
 * setSpriteTree() may come before or after add(). dispose() disposes every factory, then drops the
 * map and the tree.
 */
package rs.lib.dragonBones;

import java.util.HashMap;

import dragonBones.ArmatureFactory;
import rs.lib.pixi.DisplayObject;
import rs.lib.texture.SpriteTree;

/**
 * Armature factories by skeleton name; bone displays are built from the current sprite tree.
 */
public class ArmatureFactoryCollection {
	private HashMap<String, ArmatureFactory> myFactories = new HashMap<String, ArmatureFactory>();
	private SpriteTree mySpriteTree;
	private ArmatureFactory.DisplayProvider myDisplayProvider = new ArmatureFactory.DisplayProvider() {
		@Override
		public DisplayObject build(String displayName) {
			// The tree is read at build time, so a tree set later still applies. With none set,
			// bones get null displays.
			return mySpriteTree != null ? mySpriteTree.buildDobForKey(displayName) : null;
		}
	};

	public void add(String name, ArmatureFactory factory) {
		factory.setDisplayProvider(myDisplayProvider);
		// A second add under the same name replaces the entry.
		myFactories.put(name, factory);
	}

	/**
	 * Throws for an unknown name, as the skeleton must have been loaded.
	 */
	public ArmatureFactory requestArmatureFactory(String name) {
		ArmatureFactory f = myFactories.get(name);
		if (f == null) throw new RuntimeException("ArmatureFactory not found, name=" + name);
		return f;
	}

	public void setSpriteTree(SpriteTree value) {
		mySpriteTree = value;
	}

	public void dispose() {
		for (ArmatureFactory f : myFactories.values()) f.dispose();
		myFactories.clear();
		mySpriteTree = null;
	}
}
