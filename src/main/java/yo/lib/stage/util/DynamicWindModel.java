/*
 * Drives a wind speed that wanders around the stage model's current wind, for animation. Weather
 * changes on the stage model trigger update(), which turns the base wind and gust speeds into a
 * base value plus low and high radii on a DynamicWindSpeedGenerator ticking at 5 fps. Each
 * generator change is re-dispatched on this class's onChange, and getSpeed reads the generator's
 * current value. setPlay starts or stops the generator, and dispose detaches both listeners.
 */
package yo.lib.stage.util;

import rs.lib.D;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.model.YoStageModelDelta;

public class DynamicWindModel
{
    /**
     * Only whole-model or weather deltas rebuild the generator range; events arriving after the
     * model was cleared are ignored.
     */
    private EventListener onStageModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            DeltaEvent e = (DeltaEvent) event;
            if(myStageModel == null) return;
            YoStageModelDelta delta = (YoStageModelDelta) e.delta;
            if(delta.all || delta.weather)
            {
                update();
            }
        }
    };

    private YoStageModel myStageModel;

    private DynamicWindSpeedGenerator myGenerator;

    public Signal onChange = new Signal();

    public DynamicWindModel()
    {

        myGenerator = new DynamicWindSpeedGenerator();
        myGenerator.setFps(5);
        myGenerator.onChange.add(onWindGeneratorChange);
    }

    private EventListener onWindGeneratorChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            onChange.dispatch(null);
        }
    };

    public void dispose()
    {
        // A second dispose finds the generator gone and only logs.
        if(myGenerator == null) {
            D.severe("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
            return;
        }
        myGenerator.onChange.remove(onWindGeneratorChange);
        myGenerator.dispose();
        myGenerator = null;

        if(myStageModel != null)
        {
            myStageModel.onChange.remove(onStageModelChange);
            myStageModel = null;
        }
    }

    public void setStageModel(YoStageModel stageModel)
    {
        // A model can't be swapped for another directly: the current one must first be cleared
        // with null. Passing the same model again does nothing.
        if(myStageModel != null && stageModel != null) {
            D.severe("DynamicWindModel, stageModel is already set");
            return;
        }
        if(myStageModel == stageModel) return;

        if(myStageModel != null) {
            myStageModel.onChange.remove(onStageModelChange);
        }
        myStageModel = stageModel;
        if(stageModel != null) {
            stageModel.onChange.add(onStageModelChange);
        }
        if(stageModel != null) update();
    }

    private void update()
    {
        if (myStageModel == null)
        {
            return;
        }
        float baseSpeed = myStageModel.getWindSpeed2d();
        if(Float.isNaN(baseSpeed)) baseSpeed = 0;

        float gusts = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
        if(Float.isNaN(gusts)) gusts = 0;

        float defaultRadius = 0.2f * Math.abs(baseSpeed);
        // Gusts stronger than the base wind set the swing to their excess over it; otherwise it is
        // 20% of the base, e.g. base 5 and gusts 3 give radius 1 and range 4..6.
        float radius = (Math.abs(gusts) > Math.abs(baseSpeed)) ? (Math.abs(gusts) - Math.abs(baseSpeed)) : defaultRadius;
        // Only the swing toward zero is capped at the base speed, so the speed keeps its sign and
        // gusts keep their peak, e.g. base 5 and gusts 15 give range 0..15. Calm stays calm.
        float toZero = Math.min(radius, Math.abs(baseSpeed));
        float away = baseSpeed == 0 ? 0 : radius;
        float gustFactor = 1;
        float acceleration = Math.abs(baseSpeed / gustFactor);
        // The functor starts from rest and accelerates at |base| per second squared, so at base 5
        // a leg has covered 0.4 after 0.4 s.
        float speed = 0 * acceleration;

        DynamicWindSpeedGenerator.SimpleInterpolationFunctor interpolationFunctor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(speed, acceleration);

        // For a negative base the radii swap sides so the capped side still faces zero: base -5
        // and gusts 15 give lo 10, hi 5, range -15..0.
        myGenerator.setLoRadius(baseSpeed < 0 ? away : toZero);
        myGenerator.setHiRadius(baseSpeed < 0 ? toZero : away);
        myGenerator.setInterpolationFunctor(interpolationFunctor);
        myGenerator.setBaseValue(baseSpeed);
    }

    /**
     * Reads the generator directly, so like setPlay and getPlay it is only valid before dispose.
     */
    public float getSpeed()
    {
        return myGenerator.getValue();
    }

    public void setPlay(boolean value)
    {
        myGenerator.setPlay(value);
    }

    public boolean getPlay()
    {
        return myGenerator.isPlay();
    }
}
