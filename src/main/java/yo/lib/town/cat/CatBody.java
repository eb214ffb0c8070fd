/*
 * Tints cat armatures from a color pair. randomise or setStyle copies a body color and a stripe
 * color from a static table of five styles into the instance. buildArmature then builds an
 * armature, mirrors it horizontally and applies those colors. The walking Profile armature is
 * tinted joint by joint, and the SitUp and SitDown poses through their body and stripe bones.
 * Colors are read only when an armature is built, so a style must be chosen before building for it
 * to show.
 */
package yo.lib.town.cat;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import rs.lib.D;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.town.creature.ArmatureBody;

public class CatBody extends ArmatureBody {
    public static final String SITDOWN = "SitDown";
    public static final String SITUP = "SitUp";
    /**
     * Shared by every CatBody and filled in by the first constructor call, indexed by the style
     * constants below.
     */
    private static CatStyle[] ourStyles;
    public static final String[] ARMATURE_NAMES = new String[]{
            "Profile", SITUP, SITDOWN
    };
    /**
     * Static fields initialize in textual order, so the post-increments give RED=0, GRAY=1,
     * LIGHT_GRAY=2, WHITE=3 and BLACK=4. STYLE_COUNT ends at 5, which sizes the table.
     */
    private static int STYLE_COUNT = 0;
    private static final int RED = STYLE_COUNT++;
    public static final int GRAY = STYLE_COUNT++;
    private static final int LIGHT_GRAY = STYLE_COUNT++;
    private static final int WHITE = STYLE_COUNT++;
    private static final int BLACK = STYLE_COUNT++;
    /**
     * Both stay 0 until randomise or setStyle runs. A stripeColor of -1 hides the stripe parts.
     */
    private int color = 0;
    private int stripeColor = 0;

    public CatBody(Cat cat, ArmatureFactory factory) {
        super(cat, factory);
        // The null check builds the table only once. Later instances reuse the same CatStyle
        // objects.
        if(ourStyles == null) {
            ourStyles = new CatStyle[STYLE_COUNT];
            ourStyles[RED] = new CatStyle(13998678, 13203245);
            ourStyles[GRAY] = new CatStyle(9079434, 7368816);
            ourStyles[LIGHT_GRAY] = new CatStyle(14540253, 11184810);
            ourStyles[WHITE] = new CatStyle(15658734);
            ourStyles[BLACK] = new CatStyle(3158064);
        }

    }

    public Armature buildArmature(String armatureName) {
        Armature armature = myArmatureFactory.buildArmature(armatureName);
        DisplayObjectContainer display = armature.getDisplay();
        // Negating scaleX flips the armature horizontally. A scale of 1 becomes -1, and an already
        // mirrored -1 becomes 1.
        display.setScaleX(display.getScaleX() * -1.0F);
        // Armature names other than these three are returned mirrored but untinted.
        if(RsUtil.equal(armatureName, "Profile")) {
            this.updateProfile(armature);
        } else if(RsUtil.equal(armatureName, "SitUp") || RsUtil.equal(armatureName, "SitDown")) {
            this.updateStaticPose(armature);
        }

        return armature;
    }

    private void updateProfile(Armature armature) {
        this.updateProfileJoint(armature, "Head");
        this.updateProfileJoint(armature, "Body");
        this.updateProfileJoint(armature, "Tail");
        this.updateProfileJoint(armature, "L11");
        this.updateProfileJoint(armature, "L12");
        this.updateProfileJoint(armature, "L13");
        this.updateProfileJoint(armature, "L14");
        this.updateProfileJoint(armature, "L21");
        this.updateProfileJoint(armature, "L22");
        this.updateProfileJoint(armature, "L23");
        this.updateProfileJoint(armature, "L24");
        this.updateProfileJoint(armature, "L31");
        this.updateProfileJoint(armature, "L32");
        this.updateProfileJoint(armature, "L33");
        this.updateProfileJoint(armature, "L41");
        this.updateProfileJoint(armature, "L42");
        this.updateProfileJoint(armature, "L43");
    }

    /**
     * If the bone's display is a container, its child "body" takes the body color, falling back to
     * the container itself, and an optional "stripe" child is shown or hidden. Any other display
     * object is tinted directly.
     */
    private void updateProfileJoint(Armature armature, String boneName) {
        Bone bone = armature.findBone(boneName);
        if(bone == null) {
            D.severe("bone not found, name=" + boneName);
        }

        DisplayObject display = (DisplayObject)bone.getDisplay();
        DisplayObject dob;
        if(display instanceof DisplayObjectContainer) {
            DisplayObjectContainer jointContainer = (DisplayObjectContainer) display;
            dob = jointContainer.getChildByName("body");
            if(dob == null) {
                dob = display;
            }

            DisplayObject _stripe = (jointContainer).getChildByName("stripe");
            if(_stripe != null) {
                // The stripe is visible only when stripeColor is not -1, and only a visible stripe
                // is recolored.
                _stripe.setVisible(this.stripeColor != -1);
                if(_stripe.isVisible()) {
                    _stripe.setColor(this.stripeColor);
                }
            }
        } else {
            dob = display;
        }

        dob.setColor(this.color);
    }

    private void updateStaticPose(Armature armature) {
        // Sitting poses keep their parts on bones literally named "body" and "stripe". Visibility
        // is toggled on the stripe Bone, while the color goes on its display object.
        DisplayObject bodyDob = (DisplayObject)armature.findBone("body").getDisplay();
        Bone stripeItem = armature.findBone("stripe");
        DisplayObject stripeDob = (DisplayObject)stripeItem.getDisplay();
        bodyDob.setColor(this.color);
        stripeItem.setVisible(this.stripeColor != -1);
        if(stripeItem.isVisible()) {
            stripeDob.setColor(this.stripeColor);
        }

    }

    public void randomise() {
        // Each of the five styles is equally likely, and both colors come from the same style so
        // they stay a matched pair.
        CatStyle style = RandomUtil.arrayValue(ourStyles);
        this.color = style.color;
        this.stripeColor = style.stripeColor;
    }

    /**
     * i is one of the style constants, for example GRAY = 1. An index outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setStyle(int i) {
        CatStyle style = ourStyles[i];
        this.color = style.color;
        this.stripeColor = style.stripeColor;
    }
}
