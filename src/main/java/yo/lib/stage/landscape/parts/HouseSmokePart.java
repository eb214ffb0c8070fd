/*
 * Shows a smoke effect at one point of the landscape and switches it on and off by local time.
 * doStart builds a LocalTimeMonitor over a list of "on"/"off" events and a Smoke effect that uses
 * puff textures from the shared landscape atlas. Attaching adds the smoke to the content and
 * subscribes to the monitor. Stage model changes push wind, temperature and light into the smoke.
 * validateLife decides whether the smoke plays, from the part's playing state, the monitor state
 * and the debug or screenshot flags.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.Texture;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.RandomUtil;
import rs.lib.util.RsUtil;

import yo.lib.effects.smoke.Smoke;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class HouseSmokePart extends LandscapePart {

static public boolean DEBUG = false;

private float myX;


private float myY;
private Smoke mySmoke;


private float myDistance;

public HouseSmokePart(float distance) {
    this(distance, "smoke");
}

public HouseSmokePart(float distance, String name) {
    super(name);
    myX = 0;
    myY = 0;
    myDistance = 1000;
    mySmoothSwitch = true;
    myDistance = distance;
}

@Override
protected void doStart() {
    // Events given through setEvents before start take precedence over random ones; the monitor is
    // handed the list only here.
    if (myEvents == null) {
        randomiseEvents();
    }
    myFireMonitor = new LocalTimeMonitor();
    myFireMonitor.setEvents(myEvents);
    // The monitor follows the stage's moment, so its state tracks landscape time.
    myFireMonitor.setMoment(getLandscape().getStageModel().momentModel.moment);
    Texture[] smokePuffTextures = myLandscape.getYoStage().getCoreTextures().landscapeShareAtlasTask.getAtlas()
            .createTextures("puff2");
    Smoke smoke = new Smoke();
    smoke.setPuffTextures(smokePuffTextures);
    smoke.rotationEnabled = false;
    smoke.setDensityFactor(1);
    // Location is kept in vector units and scaled for display, e.g. myX 100 with scale 2 places
    // the smoke at x 200.
    float s = getVectorScale();
    smoke.setX(myX * s);
    smoke.setY(myY * s);
    mySmoke = smoke;
}

@Override
protected void doDispose() {
    // Requires doStart to have run, since both the monitor and the smoke are created there.
    myFireMonitor.dispose();
    mySmoke.dispose();
    mySmoke = null;
}

@Override
protected void doAttach()  {
    getContentDob().addChild(mySmoke);
    myFireMonitor.onEvent.add(onFireChange);
    // Runs once right after subscribing so the smoke reflects current weather and schedule without
    // waiting for an event.
    update();
}


@Override
protected void doDetach()  {
    getContentDob().removeChild(mySmoke);
    // Unsubscribing keeps schedule changes from toggling a detached part.
    myFireMonitor.onEvent.remove(onFireChange);
    return;
}

@Override
protected void doPlay(boolean newIsPlaying)  {
    validateLife();
}

@Override
protected void doStageModelChange(YoStageModelDelta delta)  {
    float wind = stageModel.getWindSpeed2d();
    // Only full or weather changes recompute wind and temperature; a light-only change just
    // refreshes the tint.
    if (!delta.all && !delta.weather) {
        if (delta.light) {
            updateLight();
        }
        return;
    }
    update();
}

private void update()  {
    float wind = stageModel.getWindSpeed2d();
    if (DEBUG) {
    }
    // NaN wind is treated as calm and NaN temperature falls back to DEFAULT_TEMPERATURE.
    if (Float.isNaN(wind)) {
            wind = 0;
    }
    float temperature = stageModel.getWeather().temperature.value;
    if (Float.isNaN(temperature)) {
            temperature = DEFAULT_TEMPERATURE;
    }
    if (DEBUG) {
    }
    mySmoke.setTemperature(temperature);
    updateLight();
    if (mySmoke.getWindSpeed() != wind)
    {
        mySmoke.setWindSpeed(wind);
        if (mySmoke.isPlay()) {
        }
    }
    validateLife();
}

private void updateLight () {
    // The stage model fills the smoke's color transform array in place for this distance, then the
    // smoke applies it.
    float[] ct = mySmoke.requestColorTransform();
    stageModel.findColorTransform(ct, myDistance);
    mySmoke.applyColorTransform();
}

private void validateLife()
{
    boolean isLife = checkLife();
    // No-op when the smoke is already in the wanted state, so puffs are not cleared or saturated
    // again.
    if (mySmoke.isPlay() == isLife) return;
    // Stopping clears the puffs left on screen; starting saturates so the plume appears already
    // built up.
    if (!isLife) {
        mySmoke.clearPuffs();
    }
    if (isLife) {
        mySmoke.saturate();
    }
    mySmoke.setPlay(isLife);
}

private boolean checkLife()
{
    // Since && binds tighter than ||, this reads (playing and monitor "on") or DEBUG or
    // D.SCREEN_SHOOTING.
    return (isPlay() && RsUtil.equal(myFireMonitor.getState(), "on") || DEBUG || D.SCREEN_SHOOTING);
}

/**
 * Builds three on/off pairs from RandomUtil.range2 with bounds 7–9, 13–15 and 17–21; each "off" is
 * drawn from its "on" value plus 0.5 up to a fixed bound, e.g. on 8.2 gives off within 8.7–10.
 */
private void randomiseEvents ()  {
    myEvents = new ArrayList<LocalTimeMonitorEvent>();
    float intervalUp = RandomUtil.range2(7, 9);
    float intervalDown = RandomUtil.range2(intervalUp + 0.5f, 10);
    myEvents.add(new LocalTimeMonitorEvent(intervalUp, "on"));
    myEvents.add(new LocalTimeMonitorEvent(intervalDown, "off"));
    intervalUp = RandomUtil.range2(13, 15);
    intervalDown = RandomUtil.range2(intervalUp + 0.5f, 16);
    myEvents.add(new LocalTimeMonitorEvent(intervalUp, "on"));
    myEvents.add(new LocalTimeMonitorEvent(intervalDown, "off"));
    intervalUp = RandomUtil.range2(17, 21);
    intervalDown = RandomUtil.range2(intervalUp + 0.5f, 23);
    myEvents.add(new LocalTimeMonitorEvent(intervalUp, "on"));
    myEvents.add(new LocalTimeMonitorEvent(intervalDown, "off"));
}

/**
 * Stores the point for the next doStart and, when attached, also moves the smoke at once.
 */
public void setLocation(float x, float y) {
    myX = x;
    myY = y;
    if (myIsAttached) {
            mySmoke.setX(myX);
            mySmoke.setY(myY);
    }
}


public void setEvents(List<LocalTimeMonitorEvent> events) {
    myEvents = events;
}

/**
 * Re-evaluates playing whenever the monitor reports an event.
 */
private EventListener onFireChange = new EventListener() {

    @Override
    public void onEvent(Event e) {
        validateLife();
    }
};

private List<LocalTimeMonitorEvent> myEvents;
private LocalTimeMonitor myFireMonitor;
private static final float DEFAULT_TEMPERATURE = 10;
private static final float START_AGE_MS = 300000;
private boolean mySmoothSwitch;

public Smoke getSmoke() {
    return mySmoke;
}
}
