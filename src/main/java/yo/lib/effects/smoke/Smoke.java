/*
 * Spawns, animates and recycles Puff sprites on a timer running 15 times a second, scaled by
 * D.slowFactor. Wind, density factor and temperature setters feed update(), which derives the
 * alpha, scale, spread and spawn interval, reconfigures the dynamic wind generator and notifies
 * live puffs. Each timer tick advances the simulated clock, applies any smoothPlay/smoothStop
 * fade, and steps the smoothed wind on four of every five ticks. It then ticks the puffs, pools
 * the finished ones and spawns a new one when the spawn time has come. saturate() pre-runs a full
 * saturation period so the smoke starts fully developed. setPuffTextures must be called before the
 * first puff is requested.
 */
package yo.lib.effects.smoke;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Texture;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.util.DynamicWindSpeedGenerator;

/**
 *  Effect consisting of randomly spawning Puffs.    
 *  
 */
public class Smoke extends DisplayObjectContainer {
	
	public static final float METERS_PER_PIXEL = 0.11f;
	private static float SMOOTH_WIND_DELTA = 1; 

	
	private long myNextPuffMs;	
    private Texture[] myPuffTextures;
    
    private static float VISIBILITY_DELTA = 0.005f;
        
    private EventListener motionTick = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
           if(myCurrentMs == -1) D.severe("motionTick(), myCurrentMs instanceof undefined");
           // Advances by the nominal timer delay rather than real elapsed time, so puffs are
           // simulated in fixed steps.
           myCurrentMs += myTickTimer.getDelay();
           
           // A NaN step means no fade is running. A fade that reaches 0 stops playback and returns
           // before the puffs are ticked.
           if (!Float.isNaN(myVisibilityStep)) { 
	            myVisibility += myVisibilityStep; 
	            if (myVisibility > 1) {
	            	myVisibility = 1;
	            	myVisibilityStep = 0;
	            }
	            else if (myVisibility <= 0) {
	            	setPlay(false);
	            	return;
	            }
               setAlpha(myVisibility);
           }

           if (myIsSmoothWind) {
               // Smooths the wind on ticks whose count is not a multiple of 5. update() runs only
               // when the smoothed speed actually moved.
               if (myTickTimer.getCurrentCount()%5 != 0) {
            	   if(updateSmoothWindSpeed())
            		   update();
               }
           }

           tickPuffs(myCurrentMs);
		}
	};
	
	private EventListener onWindSpeedChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			reflectDynamicWindSpeed();
		}
	};

    
	public float startAlpha = 0.2f;
    public long topAlphaPhaseMs = 500;
    public long fadeAlphaPhaseMs = 1000;
    public float alphaSpeed = 0.05f;
    public float topAlpha = 1;

    public float scaleSpeed = 1.5f;
    public Range startScaleRange;

    public float spreadRadius = 1;

    public float windDx = 0;

    public boolean rotationEnabled = true;  

    private float myDensity = 1;
    private float myTemperatureDensityFactor = 1;
    private float myDensityFactor = 1;
    private float myVisibility = 0; 
    private float myVisibilityStep = Float.NaN;
	
	private float myWindSpeed = 0;
	private float mySmoothWindSpeed = 0;
	private float myDynamicWindSpeed = Float.NaN;
	private boolean myIsSmoothWind = true;	
	
	private boolean myDebugBlockAutoSpawn = false;
	
	private ArrayList<Puff> myPuffs = new ArrayList<Puff>();
	private ArrayList<Puff> myPuffPool = new ArrayList<Puff>();
	
	/**
	 * With slowFactor 1 the delay is 1000/15 = 66.67 ms, truncated to 66.
	 */
	private Timer myTickTimer = new Timer((long)((1000f/15)*D.slowFactor));
	private long myCurrentMs;
	
    private Range myPathSpawnRange;
	private DynamicWindSpeedGenerator myWindGenerator;


    public Smoke () {
		myTickTimer.onTick.add(motionTick);
		myPathSpawnRange = new Range(100, 400);
		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(5);
		myWindGenerator.onChange.add(onWindSpeedChange);

		myCurrentMs = System.currentTimeMillis();

		update();
	}
	
    @Override
    protected void doBeforeChildrenDispose() {
		disposePuffs();
		myTickTimer.stop();
		myTickTimer.onTick.remove(motionTick);
		myWindGenerator.onChange.remove(onWindSpeedChange);
		myWindGenerator.dispose();
	}
    
    public void setPlay(boolean value) {
    	// Acts only on a real state change, so a repeated setPlay(true) does not spawn an extra
    	// puff. Starting resets the clock to wall time and spawns one puff at once.
    	if (myTickTimer.isRunning() != value) {
    		myTickTimer.setPlay(value);
    
    		myWindGenerator.setPlay(value);
    		
			if (value) {
				myCurrentMs = System.currentTimeMillis();
				if (!myDebugBlockAutoSpawn)
					spawnPuff(myCurrentMs);
			}
    	}
    }
    
    public boolean isPlay() {
    	return myTickTimer.isRunning();
    }
    
    public void smoothPlay() {
       setPlay(true);
	   // The step is 1 divided by the number of unslowed ticks in the saturation time. For
	   // example, 21000 ms over a 66 ms delay gives about 318 ticks to reach full visibility.
	   myVisibilityStep = 1f/(getSaturationTimeMs()/(myTickTimer.getDelay()/D.slowFactor));
    }
    
    public void smoothStop() {
        if (isPlay()) {
           // At 0.005 per tick, a fade from visibility 1 takes 200 ticks, after which motionTick
           // stops playback.
           myVisibilityStep = -VISIBILITY_DELTA;
        }
    }
    
    public void saturate() {
		int n, i;
		clearPuffs();
		myVisibility = 1;
		myVisibilityStep = 0;
		myNextPuffMs = -1;
		resolveSmoothWind();
		update();
		long saturationTime = getSaturationTimeMs();
		long tickDelay = myTickTimer.getDelay();
		// Integer division gives the tick count. More than 500 ticks is cut to 200.
		n = Math.round(saturationTime/tickDelay);
		// Starts the simulation one saturation period back, so the replayed ticks end near
		// myCurrentMs.
		long dt = myCurrentMs - saturationTime;
		if(n > 500) {
			n = 200;
			D.severe("Smoke.saturate(), too many ticks, n="+n);
		}
		// simulate the ticks of the saturation period in advance
		for(i = 0; i < n; i++) {
			dt += tickDelay;
			tickPuffs(dt);
		}
		if(myPuffs.size() > 50) {
			D.severe("Smoke.saturate(), too many puffs, n="+myPuffs.size());
		}
	}
	
    private long getSaturationTimeMs() {
		// Fade phase plus the seconds alpha needs to climb from startAlpha to topAlpha at
		// alphaSpeed per second. For example, 200 + ((1 - 0) / 0.4) * 1000 = 2700 ms.
		return (long)(fadeAlphaPhaseMs + ((topAlpha - startAlpha)/alphaSpeed)*1000);
	}
	
    private void spawnPuff() {
		spawnPuff(-1);
	}
	
    private void spawnPuff(long dts) {
		// -1 means use the wall clock.
		if(dts == -1)
			dts = System.currentTimeMillis();
		Puff puff = requestPuff();
		if(puff != null) {
			myPuffs.add(puff);
			puff.start(dts);
		}
	}
	
    private Puff requestPuff() {
		Puff puff;
		if(myPuffPool.size() != 0) {
			// Reuses the last pooled puff and clears its finished flag. A new sprite gets a random
			// texture with its pivot at the centre.
			puff = myPuffPool.remove(myPuffPool.size() - 1);
			puff.finished = false;
		} else {
			Sprite s = new Sprite(myPuffTextures[RandomUtil.rangeInt(0, myPuffTextures.length - 1)]);
			s.setPivotX(s.getWidth()/2);
			s.setPivotY(s.getHeight()/2);
			
			puff = new Puff(s, this);
		}
		return puff;
	}
	
    private void tickPuffs(long dts) {
		Puff puff;
		int n = myPuffs.size();
		int i;
		for(i = 0; i < n; i++) {
			puff = myPuffs.get(i);
			puff.motionTick(dts);
			if(puff.finished) {
				// Removing in place, then decrementing i and n, keeps the next puff from being
				// skipped.
				myPuffs.remove(i);
				myPuffPool.add(puff);
				i--;
				n--;
			}
		}
		// -1 forces an immediate spawn, for example after saturate(). Otherwise the next spawn
		// time is drawn from myPathSpawnRange.
		if(myNextPuffMs == -1 || myNextPuffMs <= dts) {
			myNextPuffMs = dts + (long)myPathSpawnRange.randomise();
			if (!myDebugBlockAutoSpawn)
				spawnPuff(dts);
		}
	}
	
    
    private void updatePuffs() {
       if(myCurrentMs == -1) D.severe("updatePuffs(), currentMs instanceof undefined");

	   int n = myPuffs.size();
	   for(int i = 0; i < n; i++) {
		  Puff puff = myPuffs.get(i);
          puff.onSmokeChange(myCurrentMs);
       }
    }
    
	public void clearPuffs()
	{
		Puff puff;
		int n = myPuffs.size();
		int i;
		for(i = 0; i < n; i++) {
			puff = myPuffs.get(i);
			puff.finish();
			myPuffPool.add(puff);
		}
		myPuffs.clear();
	}
	
    private void disposePuffs() {
		int n = myPuffs.size();
		for(int i = 0; i < n; i++) {
			myPuffs.get(i).dispose();
		}
		myPuffs = new ArrayList<Puff>();
	}
	
    public void debugSpawnPuff() {
       spawnPuff();
    }
    
    public void debugBlockAutoSpawn(boolean value) {
       myDebugBlockAutoSpawn = value;
    }

	public void setPuffTextures(Texture[] value) {
		// Passing the same array does nothing. New textures finish live puffs and replace the
		// pool, so puffs built later use the new textures.
		if(myPuffTextures == value) return;
		myPuffTextures = value;
		clearPuffs();
		myPuffPool = new ArrayList<Puff>();
	}
	
    public void setTemperature(float temperature) {
		// Colder air gives denser smoke: -20 maps to 0.7 and 30 maps to 0.1.
		myTemperatureDensityFactor = MathUtil.linearReflection(temperature, -20, 30, 0.7f, 0.1f);
		updateDensity();
	}
	
    private void setDensity(float value) {
		if (!Float.isNaN(value) && myDensity != value) {
			myDensity = value;
			update();
		}
	}
	
    private void updateDensity() {
		myDensity = myDensityFactor*myTemperatureDensityFactor; 
		update();
	}
	
    public void setDensityFactor(float value) {
		if (myDensityFactor != value) {
			myDensityFactor = value;
			updateDensity();
		}
			
	}
	
    public void setWindSpeed(float windSpeed) {
		if (Float.isNaN(windSpeed)) {
			D.severe("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN");
		} else if (myWindSpeed != windSpeed) {
			myWindSpeed = windSpeed;
			updateSmoothWindSpeed();
			update();
		}
	}

	public float getWindSpeed () {
		return myWindSpeed;
	}

	public void resolveSmoothWind() {
		mySmoothWindSpeed = myWindSpeed;
	}

    float getDynamicWindSpeed() {
    	return !Float.isNaN(myDynamicWindSpeed) ? myDynamicWindSpeed : mySmoothWindSpeed;
    }
	    
	private void update() {
		float absWind = Math.abs(mySmoothWindSpeed);
		updateAlpha();

		// Phases shrink from 3000 ms at wind 5 to 200 ms at wind 15.
		topAlphaPhaseMs = (long)MathUtil.linearReflection(absWind, 5, 15, 3000, 200);
		fadeAlphaPhaseMs = (long) MathUtil.linearReflection(absWind, 5, 15, 3000, 200);
		alphaSpeed = MathUtil.linearReflection(absWind, 5, 15, 0.05f, 0.4f);

		float midScale = MathUtil.linearReflection(absWind, 1, 15, 0.1f, 0.15f);
		float midScale8 = midScale/100;
		// The scale range spans 25% of midScale on each side. For example, midScale 0.1 gives
		// 0.075 to 0.125.
		float scaleAmitude = midScale8*25;
		startScaleRange = new Range(midScale - scaleAmitude, midScale + scaleAmitude);
		scaleSpeed = MathUtil.linearReflection(absWind, 0, 15, 0.04f, 0.1f);
		spreadRadius = MathUtil.linearReflection(absWind, 1, 15, 0.9f, 4);

		// Spawn interval goes from 800 ms at wind 1 to 1 ms at wind 12. The range's ends are
		// equal, so the interval is fixed.
		float rectScale = MathUtil.linearReflection(absWind, 1, 12, 800, 1);
		myPathSpawnRange = new Range(rectScale, rectScale);
        // The generator is reconfigured before windDx is read, so the puffs notified next see the
        // new wind.
        updateWindGenerator();
        reflectDynamicWindSpeed();
		updatePuffs();
	}
	
	private boolean updateSmoothWindSpeed() {
		boolean result = true;
		// Moves by SMOOTH_WIND_DELTA per call and clamps so it never overshoots. For example, from
		// 2 toward 4.5 it goes 3, 4, 4.5. Returns false once it equals the target.
		if (mySmoothWindSpeed == myWindSpeed) {
			result = false;
		} else if (!myIsSmoothWind) {
			mySmoothWindSpeed = myWindSpeed;
		} else if (mySmoothWindSpeed < myWindSpeed) {
			mySmoothWindSpeed += SMOOTH_WIND_DELTA;
			if (mySmoothWindSpeed > myWindSpeed)
				mySmoothWindSpeed = myWindSpeed;
		} else {
			mySmoothWindSpeed -= SMOOTH_WIND_DELTA;
			if (mySmoothWindSpeed < myWindSpeed)
				mySmoothWindSpeed = myWindSpeed;
		}
		return result;
	}
	
	private void updateAlpha() {
		float absWindSpeed = Math.abs(mySmoothWindSpeed);
        // Opacity factor runs from 1 at wind 1 down to 0 at wind 20, and topAlpha multiplies it by
        // density.
        float a = MathUtil.linearReflection(absWindSpeed, 1, 20, 1, 0);
        topAlpha = myDensity * a;

        startAlpha = Math.round(a * 0.05f);
	}
	
	private void reflectDynamicWindSpeed() {
		myDynamicWindSpeed = myWindGenerator.getValue();
		// Keeps the sign but grows with the square of speed. For example, 5 gives 8.5 and -5 gives
		// -8.5.
		windDx = myDynamicWindSpeed*Math.abs(myDynamicWindSpeed)/5*1.7f;
	}
	
	private void updateWindGenerator() {
		float base = mySmoothWindSpeed;
		float absBase = Math.abs(base);
		// Gusts get radius 2 at calm air and 0 at wind 5. The period is |(5 + base) / 2|, so base
		// 3 gives 4.
		float radius = MathUtil.linearReflection(absBase, 0, 5, 2, 0f);
		float period = Math.abs((5 + base)/2);
		DynamicWindSpeedGenerator.SimpleInterpolationFunctor func = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(period/4, period); 
		myWindGenerator.setBaseValue(base);
		myWindGenerator.setRadius(radius);
		myWindGenerator.setInterpolationFunctor(func);
	}
	
	public void ctvUpdated() {
		int n = myPuffs.size();
		for(int i = 0; i < n; i++) {
			myPuffs.get(i).updateLight();
		}
	}


	DynamicWindSpeedGenerator getWindGenerator() {
		return myWindGenerator;
	}

	float getVisibility() {
		return myVisibility;
	}

	float getTickDelay() {
		return myTickTimer.getDelay();
	}
	
	float getTicksPerSecond() {
		// Example: a 66 ms delay gives about 15.15 ticks per second.
		return 1000f/getTickDelay();
	}

}
