/*
 * Moves a flock of sheep actors inside a SheepArea outline. It keeps one pivot rectangle that
 * wanders between random target points, and it tints every sheep from the stage model's light. The
 * constructor subscribes to stage-model changes and to the ticker. saturate() must run once, after
 * actorFactory, projector and vectorScale are set; it scatters the actors inside the pivot
 * rectangle and starts the first step. Each tick moves the pivot rectangle toward the target and
 * picks a new target on arrival. dispose() disposes every sheep and removes both listeners.
 */
package yo.lib.effects.sheep;

import java.util.ArrayList;

import rs.lib.Projector2d;
import rs.lib.color.CtvUtil;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Rectangle;
import rs.lib.util.MathUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;

public class SheepFlock {
	
	public interface ActorFactory {
		
		Sheep create();
	}
	
	private EventListener onStageModelChange = new EventListener() {
		
		@Override
		public void onEvent (Event event) {
			// The event must be a DeltaEvent carrying a YoStageModelDelta. Light is recomputed
			// only when the all or light flags are set.
			YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)event).delta;
			if (delta.all || delta.light)
				reflectLight();
		}
	};
	
	private Landscape myLandscape;
	private DisplayObjectContainer myContainer;
	private SheepArea myArea;
	public ActorFactory actorFactory;
	public Projector2d projector;
	
	/**
	 * Scale of the vector art.
	 * originalVectorSize * vectorScale = actualSize 
	 */
	public float vectorScale = 1;
	
	private float[] colorVector = CtvUtil.createVector();
	/**
	 * Walk state for the current step: speed in units per millisecond, the full displacement
	 * vector, its length, and the distance covered so far.
	 */
	private float mySpeed;
	private float myStepDx;
	private float myStepDy;
	private float myStepLength;
	private float myStepProgress;
	
	private ArrayList<Sheep> mySheeps = new ArrayList<Sheep>();
	
	private Rectangle myPivotRect = new Rectangle();

	
	private Point myTempPoint1 = new Point();
	private Rectangle myTempRect = new Rectangle();
	private Point myTargetPoint = new Point();
	

	public SheepFlock(Landscape landscape, DisplayObjectContainer c, SheepArea area) {
		myLandscape = landscape;
		myContainer = c;
		myArea = area;
		landscape.getStageModel().onChange.add(onStageModelChange);
		landscape.getStageModel().ticker.onTick.add(tick);
	}

	public void dispose() {
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			Sheep s = mySheeps.get(i);
			s.dispose();
		}
		mySheeps.clear();
		
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myLandscape.getStageModel().ticker.onTick.remove(tick);
		myLandscape = null;
	}
	
	/**
	 * amount must be positive, because the line choosing the dark sheep indexes the list.
	 */
	public void saturate(int amount) {
		if (mySheeps.size() != 0)
			throw new Error("Sheep.saturate() called for the second time");
		Point p = randomisePointInsideArea(null);
		// The pivot box is 100 vector units square, centred on a random point. For example,
		// vectorScale 2 gives a 200x200 box whose corner sits 100 units up and left of p.
		myPivotRect.width = 100*vectorScale;
		myPivotRect.height = 100*vectorScale;
		myPivotRect.x = p.x - myPivotRect.width/2;
		myPivotRect.y = p.y - myPivotRect.height/2;
		 
		for (int i = 0; i < amount; i++) {
			Sheep actor = createActor();
			myContainer.addChild(actor);
			mySheeps.add(actor);
			// The returned point is a shared object, so its values are copied into the actor
			// before the next call.
			Point sheepPos = randomisePointInsideArea(myPivotRect);
			actor.setScreenX(sheepPos.x);
			float z = actor.projector.getZForScreenY(sheepPos.y);
			actor.setZ(z);
			actor.updateZOrder();
			actor.start();

		}
		
		// Picks one index in [0, size-1] and makes that sheep dark grey.
		int individualSheepBlack = (int)(mySheeps.size() * Math.random()); 
		mySheeps.get(individualSheepBlack).color = 0x555555; 
		
		startNextStep();
		reflectLight();
	}
	
	private void startNextStep() {
		float x = myPivotRect.x + myPivotRect.width/2;
		float y = myPivotRect.y + myPivotRect.height/2;
		Point p = randomisePointInsideArea(null);
		myTargetPoint.x = p.x;
		myTargetPoint.y = p.y;
		// Example: with vectorScale 1 and a 16 ms tick, the box moves 0.016 units per tick.
		mySpeed = 0.001f*vectorScale;
		myStepDx = myTargetPoint.x - x;
		myStepDy = myTargetPoint.y - y;
		myStepLength = (float)Math.sqrt(myStepDx*myStepDx + myStepDy*myStepDy);
		myStepProgress = 0;
	}

	private void onStepFinish() {
		mySpeed = 0;
		myStepProgress = 0;
		myStepLength = 0;
		startNextStep();		
	}
	
	private void reflectLight() {
		float y = myPivotRect.y + myPivotRect.height/2;
		// Light is sampled at the depth of the pivot box centre, so projector must be set before
		// saturate() calls this.
		float z = projector.getZForScreenY(y);
		
		float[] colorVector = this.colorVector;
		myLandscape.getStageModel().findColorTransform(colorVector, z);
		
		float visibility = (float)myLandscape.getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		// Maps sun elevation linearly, so that -5 gives 0 and 2 gives 1.
		visibility = MathUtil.linearReflection(visibility, -5f, 2f, 0f, 1f);
		
		int n = mySheeps.size();
		for (int i = 0; i < n; i++) {
			Sheep s = mySheeps.get(i);
			s.updateLight(colorVector, visibility);
		}
	}
	
	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			float dt = myLandscape.getStageModel().ticker.lastDeltaMs;
			float moveDistance = dt*mySpeed;
			// s is the fraction of the whole step covered this tick. For example, a step of length
			// 50 with moveDistance 0.5 gives s = 0.01, so the box moves 1% of dx and dy. Once the
			// progress passes the length, the final partial move is skipped and a new step begins.
			float s = moveDistance/myStepLength;
			myStepProgress += moveDistance;
			if (myStepProgress > myStepLength) {
				onStepFinish();
			} else {
				myPivotRect.x += s*myStepDx;
				myPivotRect.y += s*myStepDy;
			}			
		}
	};

	
	/**
	 * Works in scaled coordinates, while the outline uses unscaled ones, which is why each
	 * candidate is divided by vectorScale. A null pivotRect samples the whole scaled outline
	 * bounds. The result is the reused myTempPoint1, so callers must copy it before calling again.
	 */
	public Point randomisePointInsideArea(Rectangle pivotRect) {
		Rectangle bounds = myArea.outline.getBounds();
		Rectangle rect = null;
		if (pivotRect == null) {
			rect = myTempRect;
			rect.x = bounds.x*vectorScale;
			rect.y = bounds.y*vectorScale;
			rect.width = bounds.width*vectorScale;
			rect.height = bounds.height*vectorScale;
		} else {
			rect = pivotRect;
		}
		
		Point outPoint = myTempPoint1;
		int i = 0;
		// Tries up to 10 random points in the rectangle and keeps the first one inside the
		// outline.
		for (i = 0; i < 10; i++) {
			outPoint.x = (float)(rect.x + rect.width*Math.random());
			outPoint.y = (float)(rect.y + rect.height*Math.random());
			if (myArea.outline.isPointInside(outPoint.x/vectorScale, outPoint.y/vectorScale))
				break;
		}
		
		// no random hit inside the outline, fall back to the rectangle center
		if (i == 10) {
			outPoint.x = rect.x + rect.width/2;
			outPoint.y = rect.y + rect.height/2;
		}
		return outPoint;
	}
	
	private Sheep createActor() {
		return actorFactory.create();
	}

	public SheepArea getArea() {
		return myArea;
	}

	public Rectangle getPivotRect() {
		return myPivotRect;
	}

}
