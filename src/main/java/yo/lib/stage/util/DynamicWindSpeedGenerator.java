/*
 * Produces a value that keeps gliding between random targets inside a band around a base value for
 * as long as its timer plays. Each timer tick either starts a new leg from the base, after some
 * setting marked the current leg stale, or moves along the current leg by the distance the
 * interpolation functor gives for the elapsed time, snapping to the target and picking a new one
 * once it is reached. Listeners on onChange hear every moved value; setters only mark the leg
 * stale, so new settings take effect on the next tick.
 */
package yo.lib.stage.util;

import java.util.Date;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

public class DynamicWindSpeedGenerator {

    private EventListener interpolationTick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if(myIsDebug)
            {
                debugInterpolationTick();
            }

            else if(Float.isNaN(myLastValue))
            {
                // A stale leg restarts from the base value, not from the current value; this tick
                // moves nothing and dispatches nothing.
                startInterpolation(myBaseValue);
            }
            else
            {
                if(myLastTime == null) throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
                // Seconds since the leg began; the functor gives distance from the leg's start,
                // not a step per tick.
                float dt = ((float) (new Date().getTime() - myLastTime.getTime())) / 1000;

                float v = myInterpolationFunctor.f(dt);
                // Distance is measured toward the target, so it is negated when the target lies
                // below the start.
                if(myNextValue - myLastValue < 0) v = -v;

                myValue = myLastValue + v;

                // Overshoot snaps to the target: start 4, target 5 and distance 1.2 give 5, which
                // becomes the start of the next leg.
                if(Math.abs(v) > Math.abs(myNextValue - myLastValue))
                {
                    myValue = myNextValue;
                    dispatchValueChange();
                    startInterpolation(myValue);
                }
                else
                {
                    dispatchValueChange();
                }
            }
        }
    };

    public static abstract class InterpolationFunctor
    {
        public float v;
        public float a;
        public InterpolationFunctor(float speed, float acceleration)
        {
            this.v = speed;
            this.a = acceleration;
        }

        public abstract float f(float t);
    }

    public static class SimpleInterpolationFunctor extends InterpolationFunctor
    {
        public SimpleInterpolationFunctor(float speed, float acceleration) {
            super(speed, acceleration);
        }

        // Distance covered after time t with start speed v and acceleration a.
        @Override
        public float f(float t) {
            return v * t + a * t * t / 2;
        }
    }


    private boolean myIsDebug = false;
    private float myDebugDv = 0.05f;

    private float myBaseValue = 0;
    private float myHiRadius = 0;
    private float myLoRadius = 0;
    private float myValue = 0;
    /**
     * NaN marks the leg as stale, which makes the next tick start a new one.
     */
    private float myLastValue = Float.NaN;
    private Date myLastTime = null;

    private float myNextValue;

    private Timer myTimer;
    private boolean myIsPlay = false;
    private float myFps = 25;

    public Signal onChange = new Signal();
    private InterpolationFunctor myInterpolationFunctor = new SimpleInterpolationFunctor(1, 5);


    public DynamicWindSpeedGenerator()
    {
        setRadius(2);
        myTimer = new Timer((long) (40 * D.slowFactor));
        myTimer.onTick.add(interpolationTick);
    }

    public void dispose()
    {
        myTimer.onTick.remove(interpolationTick);
        myTimer.stop();
    }

    private void startInterpolation(float v0)
    {
        myLastValue = v0;
        myLastTime = new Date();

        // Math.random is in [0,1), so the target falls in [base - lo, base + hi); with base 5, lo
        // 1 and hi 1 it lies in [4, 6).
        myNextValue = (float) (getMin() + Math.random() * (getMax() - getMin()));
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        if(myIsPlay == value) return;

        myIsPlay = value;
        validateTimer();
    }

    private void validateTimer()
    {
        boolean isPlay = myIsPlay;
        if(myTimer.isRunning() == isPlay) return;

        if(isPlay)
        {
            myTimer.start();
        }
        else
        {
            myTimer.stop();
        }

        // Stopping also marks the leg stale, so playing again resumes with a fresh leg from the
        // base.
        if(!isPlay) invalidateInterpolation();
    }

    public float getValue() {
        return myValue;
    }

    public void setBaseValue(float v)
    {
        if(Float.isNaN(v))
        {
            D.severeStackTrace("v is NaN");
            return;
        }
        if(myBaseValue == v) return;
        myBaseValue = v;
        // The value jumps to the new base at once rather than easing toward it.
        myValue = v;
        invalidateInterpolation();
    }

    public float getBaseValue()
    {
        return myBaseValue;
    }

    public void setRadius(float v)
    {
        if(myHiRadius == v && myLoRadius == v) return;
        myHiRadius = v;
        myLoRadius = v;
        invalidateInterpolation();
    }

    public void setHiRadius(float hiRadius) {
        if(myHiRadius == hiRadius) return;
        myHiRadius = hiRadius;
        invalidateInterpolation();
    }

    public void setLoRadius(float loRadius) {
        if(myLoRadius == loRadius) return;
        myLoRadius = loRadius;
        invalidateInterpolation();
    }

    public void setInterpolationFunctor(InterpolationFunctor interpolationFunctor)
    {
        myInterpolationFunctor = interpolationFunctor;
    }

    private float getMax()
    {
        return myBaseValue + myHiRadius;
    }

    private float getMin()
    {
        return myBaseValue - myLoRadius;
    }

    private void invalidateInterpolation() {
        myLastValue = Float.NaN;
    }

    private void dispatchValueChange() {
        onChange.dispatch(null);
    }

    private void debugInterpolationTick() {
        // The step reverses when the next value would pass magnitude 10, bouncing by 0.05 per
        // tick.
        if(Math.abs(myValue + myDebugDv) > 10)
        {
            myDebugDv = -myDebugDv;
        }
        myValue += myDebugDv;
        dispatchValueChange();
    }

    public void setFps(float value) {
        if(myFps == value) return;
        myFps = value;
        validateDelay();
        invalidateInterpolation();
    }

    private void validateDelay()
    {
        // Delay in ms per tick, e.g. 5 fps gives 200 times D.slowFactor.
        long delay = (long) Math.max(0, 1000 / myFps * D.slowFactor);
        myTimer.setDelay(delay);
    }
}
