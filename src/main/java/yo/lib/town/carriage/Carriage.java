/*
 * Builds a small vehicle from CarriageSymbol at 0.35 of the landscape's vector scale, with a
 * random CarColor.CUTE color. On init, each of its two wheels gets a random starting angle. Each
 * tick advances motion only in state 1. A tap increments a counter, and touches play a numbered
 * "baby-" horn clip.
 */
package yo.lib.town.carriage;

import rs.lib.pixi.RsMotionEvent;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;
import rs.lib.util.StringUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.Vehicle;
import yo.lib.town.car.CarColor;
import yo.lib.town.car.CarSound;
import yo.lib.town.street.StreetLife;

public class Carriage extends Vehicle {
    private final static float WHEEL_RADIUS = 11.975F;
    private int myTapCount = 0;

    public Carriage(StreetLife streetLife) {
        super(streetLife, "CarriageSymbol");
        Landscape landscape = streetLife.getLandscape();
        SpriteTree spriteTree = landscape.getLand().spriteTree;
        // The carriage is drawn at 0.35 of the vector scale, so the 85-unit width becomes 29.75 at
        // vector scale 1.
        float scale = landscape.getVectorScale() * 0.35F;
        myIdentityWidth = 85.0F * scale;
        this.setWheelRadius(WHEEL_RADIUS * scale);
        int color = RandomUtil.intArrayValue(CarColor.CUTE);
        this.setColor(color);
        hornSoundNames = CarSound.CUTE;
    }

    public void doDispose() {
        super.doDispose();
    }

    protected void doInitVehicle() {
        super.doInitVehicle();
        // Math.random() * 360 degrees converted to radians gives an angle in [0, 2π), set
        // independently for each wheel.
        this.myWheel1.setRotation((float)(Math.random() * 360.0D * 3.141592653589793D / 180.0D));
        this.myWheel2.setRotation((float)(Math.random() * 360.0D * 3.141592653589793D / 180.0D));
    }

    public void tick(float dt) {
        super.tick(dt);
        // tickMotion runs only while myState is 1; in every other state the base tick alone runs.
        switch(this.myState) {
            case 1:
                this.tickMotion(dt);
            default:
        }
    }

    public void randomise() {
        super.randomise();
    }

    protected void onTap(RsMotionEvent e) {
        super.onTap(e);
        ++this.myTapCount;
    }

    protected void doTouchSound() {
        // Builds a clip name from "baby-" plus a zero-padded random number from
        // RandomUtil.rangeInt(1, 10). The clip is passed straight to startHornSound rather than
        // chosen from hornSoundNames.
        this.startHornSound("baby-" + StringUtil.zeroPad(RandomUtil.rangeInt(1, 10)));
    }
}
