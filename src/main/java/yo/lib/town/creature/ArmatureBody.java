/*
 * Armature-backed display body for a creature. The constructor hands the host creature's container
 * to the ArmatureContainer base, renames it "body" and stores the armature factory. The static
 * helpers let subclasses keep or drop named parts of a container, and tint the parts they keep.
 * Each helper looks up the child by name and does nothing when no child has that name.
 */
package yo.lib.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.color.HslColor;
import rs.lib.dragonBones.ArmatureContainer;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;

public class ArmatureBody extends ArmatureContainer {
	public final static String BACK = "Back";
	public static final String FRONT = "Front";
	public final static String PROFILE = "Profile";
	public final static String DEFAULT_ANIMATION = "default";
    public final static String WALK_ANIMATION = "walk";

    /**
     * A kept child is left exactly as it is, and a dropped child is removed from its parent.
     */
    protected static void updateChild(final boolean keep, final DisplayObjectContainer parent, final String childName) {
		DisplayObject child = parent.getChildByName(childName);
		if (child != null) {
			if (!keep) {
				parent.removeChild(child);
			}
		}
	}

    /**
     * A kept child gets a plain color through setColor, and a dropped one is removed.
     */
    protected static void childWithColor (final boolean keep, final DisplayObjectContainer parent, final String childName, final int color) {
        DisplayObject child = parent.getChildByName(childName);
        if (child != null) {
            if (keep) child.setColor(color); else parent.removeChild(child);
        }
    }

    /**
     * Works like childWithColor, but a kept child is tinted through setColorLight instead.
     */
    protected static void childWithLight (final boolean keep, final DisplayObjectContainer parent, final String childName, final int color) {
		final DisplayObject child = parent.getChildByName(childName);
		if (child != null) {
			if (keep) {
				child.setColorLight(color);
			} else {
				parent.removeChild(child);
			}
		}
	}

    public final static int SKIN = 2;
    public final static int UNDEF = -1;
    public final static int NO = 0;
    public final static int YES = 1;
    public String skin = null;
    protected HslColor myTempHsl = new HslColor();
	
	/**
	 * The container passed to super is the same one renamed here, so the body draws into the
	 * host's own container.
	 */
	public ArmatureBody (Creature host, ArmatureFactory factory) {
		super(host.getContainer());
		DisplayObjectContainer c = host.getContainer();
		c.name = "body";
		myArmatureFactory = factory;
    }

}
