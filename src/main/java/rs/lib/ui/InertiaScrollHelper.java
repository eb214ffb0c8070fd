/*
 * Turns the last moments of a touch drag into a fling velocity, then decays that velocity on a
 * repeating timer and dispatches the distance for each step. touchBegin starts a fresh sample
 * list, and touchDrag appends each move with its offset and time gap from the previous sample.
 * start derives the initial velocity and runs the timer. Each tick emits an InertiaEvent on onStep
 * until the velocity, multiplied by 0.92 per tick, drops below 0.1. For vertical orientation the
 * coordinates are swapped, so the point's x is the scroll axis.
 */
package rs.lib.ui;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.Point;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

public class InertiaScrollHelper {

    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event event) {
            long ms = System.currentTimeMillis();
            long dt = ms - myLastScrollMs;
            myLastScrollMs = ms;
            // Velocity is in units per millisecond and is multiplied by the real elapsed time, so
            // a late tick moves farther; vx 2 with dt 16 gives dx 32.
            float dx = dt * 1f * myInertiaVx;
            // The decay is per tick and does not depend on dt.
            myInertiaVx *= 0.92f;
            // The check runs before dispatch, so the step that falls below the threshold is not
            // emitted.
            if(Math.abs(myInertiaVx) < 0.1) {
                myInertiaTimer.stop();
                return;
            }
            InertiaEvent ev = new InertiaEvent(dx);
            onStep.dispatch(ev);
        }
    };

    public Signal onStep = new Signal();
    private float myInertiaVx = 0;
    private long myLastScrollMs = -1;
    private ArrayList<Drag> myDragQueue;
    private String myOrientation = "horizontal";
    private boolean myIsHorizontal = true;
    private Timer myInertiaTimer = new Timer(16);


    public InertiaScrollHelper() {
        myInertiaTimer.onTick.add(tick);
    }

    public void dispose() {
        myInertiaTimer.onTick.remove(tick);
        myInertiaTimer.stop();
        // start and stop use the timer, so neither may be called after dispose.
        myInertiaTimer = null;
    }

    public void touchBegin(MotionEvent e) {
        myDragQueue = new ArrayList<Drag>();
        Point p = new Point(myIsHorizontal ? e.getX() : e.getY(), myIsHorizontal ? e.getY() : e.getX());
        long ms = System.currentTimeMillis();
        Drag drag = new Drag(ms, p);
        myDragQueue.add(drag);
    }

    public void touchDrag(MotionEvent e) {
        if(myDragQueue == null)
            return;

        long ms = System.currentTimeMillis();
        Point p = new Point(myIsHorizontal ? e.getX() : e.getY(), myIsHorizontal ? e.getY() : e.getX());
        Drag drag = new Drag(ms, p);
        // The list holds at least the sample from touchBegin, so the last element exists.
        Drag prevDrag = myDragQueue.get(myDragQueue.size() - 1);
        if(prevDrag == null) {
            return;
        }

        drag.dx = p.x - prevDrag.point.x;
        drag.dt = ms - prevDrag.ms;
        myDragQueue.add(drag);
    }

    public float findSwipeVx() {
        float sw = 0;
        float vx = 0;
        long ms = System.currentTimeMillis();
        // Samples older than 150 ms, measured from now, are dropped, so a pause before release
        // gives zero velocity.
        while(myDragQueue.size() != 0 && ms - myDragQueue.get(0).ms >= 150) {
            myDragQueue.remove(0);
        }
        if(myDragQueue.size() == 0) {
            vx = 0;
        }
        else {
            long cums = 0;
            long dt = 0;
            for(int i = 0; i < myDragQueue.size(); ++i) {
                Drag drag = myDragQueue.get(i);
                cums += drag.dx;
                dt += drag.dt;
            }
            // Under 20 ms of sampled motion is too short to judge and counts as no swipe.
            if(dt < 20)
                sw = 0;
            else {
                sw = (float) cums / dt;
                float sign = sw > 0 ? 1 : -1;
                // Average speed is squared and halved, keeping its sign. 60 units over 30 ms gives
                // 2, then 2·2/2 = 2. 30 units over 30 ms gives 1, then 0.5.
                sw = sign * (sw * sw / 2);
            }
            vx = sw;
        }

        return vx;
    }

    public void start() {
        // Without a prior touchBegin this does nothing.
        if(myDragQueue == null)
            return;

        myInertiaVx = findSwipeVx();
        myLastScrollMs = System.currentTimeMillis();
        myInertiaTimer.start();
    }

    public void stop() {
        myInertiaVx = 0;
        myInertiaTimer.stop();
    }

    public void setOrientation(String orientation) {
        if(!RsUtil.equal(myOrientation, orientation)) {
            myOrientation = orientation;
            myIsHorizontal = !RsUtil.equal(myOrientation, "vertical");
        }
    }

    public static class InertiaEvent extends Event {

        public InertiaEvent(float dx) {
            super("inertia");
            this.dx = dx;
        }

        public float dx;
    }
}
