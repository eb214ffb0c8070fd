/*
 * Fakes a door swinging on a vertical axis by scaling a display object horizontally through its
 * custom transform. Angle 0 draws it at full width, 90 collapses it to nothing and 180 draws it
 * mirrored. open() and close() set a target angle and start a 33 ms timer, whose tick steps
 * myAngle toward the target and redraws through update(). The instant methods jump straight to an
 * end angle. The object's position and size are recorded when it is selected and put back when it
 * is replaced.
 */
package yo.lib.town.house;

import rs.lib.display.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.MatrixUtil;
import rs.lib.pixi.Point;
import rs.lib.pixi.Util;
import rs.lib.util.Timer;

public class SlidingDoor {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    private DisplayObject myDob;
    private Point myLocation;
    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // The step per tick is the delay times degrees per second over 1000. At 33 ms and
            // 540°/s that is 17.82°, so a full 0 to 180 swing takes about 11 ticks. Overshoot is
            // clamped to the target and the timer is stopped.
            float f = myTimer.getDelay() * mySpeedAnglePerSecond / 1000;
            if (myTargetAngle > myAngle) {
                myAngle += f;
                if (myAngle > myTargetAngle) {
                    myTimer.stop();
                    myAngle = myTargetAngle;
                }
            } else if (myTargetAngle < myAngle) {
                myAngle -= f;
                if (myAngle < myTargetAngle) {
                    myTimer.stop();
                    myAngle = myTargetAngle;
                }
            } else {
                myTimer.stop();
            }
            update();
        }
    };
    private int myPivotAxis = LEFT;
    private float myAngle = 0;
    private float myTargetAngle = 0;
    private float myMinAngle = 0;
    private float myMaxAngle = 180;
    private float mySpeedAnglePerSecond = 540;
    private Point mySize = new Point();
    private Timer myTimer;

    public SlidingDoor() {
        this(null);
    }

    public SlidingDoor(DisplayObject dob) {
        // No update() runs here, so the transform is first applied by a later setter or tick.
        selectDob(dob);
        myTimer = new Timer(33);
        myTimer.onTick.add(tick);
    }

    public void dispose() {
        myTimer.onTick.remove(tick);
        myTimer.stop();
    }

    public void setPivotAxis(int pivotAxis) {
        if (myPivotAxis == pivotAxis) return;
        myPivotAxis = pivotAxis;
        if (myDob == null) return;
        update();
    }

    public void setDob(DisplayObject dob) {
        if (myDob == dob) return;
        selectDob(dob);
        update();
    }

    private void selectDob(DisplayObject dob) {
        if (myDob == dob) return;
        if (myDob != null) {
            // The outgoing object gets its recorded location and size back before it is released.
            myDob.setX(myLocation.x);
            myDob.setY(myLocation.y);
            rs.lib.display.DisplayUtil.hackSetWidth(myDob, mySize.x);
            rs.lib.display.DisplayUtil.hackSetHeight(myDob, mySize.y);
        }
        myDob = dob;
        if (myDob != null) {
            myDob.setCustomTransform(Util.createMat3x3());
            myLocation = new Point(myDob.getX(), myDob.getY());
            rs.lib.display.DisplayUtil.findSize(myDob, mySize);
        }
    }

    public void setPlay(boolean value) {
        myTimer.setPlay(value);
    }

    public void setMinAngle(float angle) {
        if (myMinAngle == angle) return;
        myMinAngle = angle;
        update();
    }

    public void setMaxAngle(float angle) {
        if (myMaxAngle == angle) return;
        myMaxAngle = angle;
        update();
    }

    public void setSpeedAnglePerSecond(float value) {
        if (mySpeedAnglePerSecond == value) return;
        mySpeedAnglePerSecond = value;
    }

    public void open() {
        // Returns early when already at or past the end. Changing the target mid-swing reverses
        // direction from the current angle.
        if (myAngle >= myMaxAngle) return;
        myTargetAngle = myMaxAngle;
        myTimer.start();
    }

    public void close() {
        if (myAngle <= myMinAngle) return;
        myTargetAngle = myMinAngle;
        myTimer.start();
    }

    public void instantOpen() {
        if (myAngle == myMaxAngle) return;
        // Only the angle changes. The timer is left as it is, so a running swing continues from
        // here toward its target.
        myAngle = myMaxAngle;
        update();
    }

    public void instantClose() {
        if (myAngle == myMinAngle) return;
        myAngle = myMinAngle;
        update();
    }

    public boolean isOpen() {
        // Any angle above the minimum counts as open, including part-way.
        return myAngle > myMinAngle;
    }

    private void update() {
        if (myDob == null) return;
        float[] m = myDob.getCustomTransform();
        if (myPivotAxis == LEFT) {
            MatrixUtil.identity(m);
            MatrixUtil.translate(m, 0, 0);
            // Scale x is (90 - angle) / 90, so 45° gives 0.5 and 135° gives -0.5. With the LEFT
            // axis the left edge stays at the recorded location.
            MatrixUtil.scale(m, -((myAngle - 90) / 90), 1);
            MatrixUtil.translate(m, myLocation.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
        } else if (myPivotAxis == RIGHT) {
            MatrixUtil.identity(m);
            // For the RIGHT axis the object is shifted left by its width before scaling and moved
            // back after, so its right edge stays fixed.
            MatrixUtil.translate(m, -mySize.x, 0);
            MatrixUtil.scale(m, -((myAngle - 90) / 90), 1);
            MatrixUtil.translate(m, myLocation.x + mySize.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
        }
        myDob.customTransformUpdated();
    }
}
