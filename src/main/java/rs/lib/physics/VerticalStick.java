/*
 * Simulates a stick that swings about the vertical as a damped spring, stepping the angle with
 * Verlet integration 25 times a second and turning the optional sprite to match. A Timer drives
 * each step, and validateTimer runs it only while both myIsPlay and myNeedPlay are true. The
 * setters for tension, force and drag set myNeedPlay, and verlet clears it once motion becomes
 * negligible, so the timer stops while the stick is at rest. onChange is dispatched whenever the
 * angle changes.
 */
package rs.lib.physics;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObject;
import rs.lib.util.Timer;

public class VerticalStick {
   /**
    * At 25 steps per second, each step covers myDt = 0.04 seconds.
    */
   private static float FPS = 25;
   private String myName;
   private float myDt;
   private Timer myTimer;
   /**
    * Each tick makes one integration step and then copies the angle to the sprite.
    */
   private EventListener tick = new EventListener() {
      @Override
      public void onEvent(Event e) {
        if(myIsDisposed) {
          D.severe("VerticalStick.tick(), the object instanceof already disposed");
          return;
        }
         verlet();
         updateSprite();
      }
   };
   /**
    * The limit is in degrees, the same unit as myX, so the angle stays within -maxAngle..maxAngle.
    */
   public float maxAngle = 90;
   private boolean myIsPlay = false;
   /**
    * Set by any setter that can move the stick and cleared by verlet once the stick settles;
    * together with myIsPlay it decides whether the timer runs.
    */
   private boolean myNeedPlay = false;
   private float myTensionK = 1;
   /**
    * This multiplies the previous step's displacement; 1 would keep all speed and 0 would remove
    * it.
    */
   private float mySpeedDragFactor = 0.8f;
   /**
    * Общий внешний фактор, например ветер или ускорение платформы
    */
   private float myExternalForce = 0;
   protected DisplayObject mySprite;
   public Signal onChange;
   /**
    * The velocity is implicit: myX minus myOldX is the movement during the last step.
    */
   private float myX = 0, myOldX = 0;
   private boolean myIsDisposed = false;
   
   public VerticalStick() {
      this(null);
   }
   
   public VerticalStick(DisplayObject sprite) {
      super();
      mySprite = sprite;
      onChange = new Signal();

      myDt = 1/FPS;
      // Example: 0.04 s gives 40 ms, which is then multiplied by D.slowFactor, so a factor of 2
      // gives 80 ms between steps.
      long timerInterval = (long)(Math.max(0, myDt * 1000) * D.slowFactor);
      myTimer = new Timer(timerInterval);
      myTimer.onTick.add(tick);
      // myNeedPlay is still false here, so the timer stays stopped until a setter asks for motion.
      myIsPlay = true;
      validateTimer();
   }
   
   /**
    * After this, any late tick only logs an error and returns without stepping.
    */
   public void dispose(){
     myTimer.onTick.remove(tick);
   	myTimer.stop();
        myIsDisposed = true;

   }
   
   private void verlet() {
      float newX;
      float delta;
      float accel = accumulateForces();
      boolean toBorder = false;
      delta = myX - myOldX;

      // Integration verlet
      newX = mySpeedDragFactor*delta + accel*myDt*myDt + myX;
      myOldX = myX;
      if (newX > maxAngle) {
         newX = maxAngle;
         // Mirroring the old position about the border reverses the motion: clamped to 90 after
         // coming from 88, myOldX becomes 92, so the next delta is -2.
         myOldX = newX - myOldX + newX;
         toBorder = true;
      } else if (newX < -maxAngle) {
         newX = -maxAngle;
         myOldX = newX - myOldX + newX;
         toBorder = true;
      }

      setX(newX);
        
      // The stick counts as settled when a step would move it less than 0.01 degree, or when it
      // hit a border while moving less than 0.01; verlet then stops its own timer.
      if (Math.abs(delta) + Math.abs(accel*myDt*myDt) < 0.01f || Math.abs(delta) < 0.01f && toBorder) {
		   myNeedPlay = false; // временно отключаем обсчёт
		   validateTimer();
      }
   }
   
   private float accumulateForces() {
      // A spring toward zero: the pull grows with the angle times myTensionK, plus the constant
      // external force.
      return -myX * myTensionK + myExternalForce;
   }
   
   private void updateSprite() {
      doSetRotation(myX);
   }
   
   protected void doSetRotation(float value) {
      // The angle is kept in degrees, so 90 becomes PI/2 here.
      if (mySprite != null) mySprite.setRotation((float)(value * Math.PI / 180)); // Pixi использует радианы
   }
   
   public DisplayObject getSprite() {
      return mySprite;
   }
   
   public void setSprite(DisplayObject value) {
      mySprite = value;
      updateSprite();
   }
   
   public void setTensionK(float value) {
      // Motion is requested only when the value really changes, so setting the same tension again
      // does not wake the timer.
      if (myTensionK != value) myNeedPlay = true;
      if (myTensionK != value) {
        myTensionK = value;
        validateTimer();
      }
   }
   
   public void setForce(float value) {
    	if (myExternalForce != value){
    		myNeedPlay = true;
    		myExternalForce = value;
    		validateTimer();
    	}
   }
   
   /**
    * Zeroes both angle and implicit velocity but leaves the timer as it is, so a running timer
    * keeps stepping from rest.
    */
   public void reset() {
    	setX(0);
    	myOldX = myX;
		updateSprite();
   }
   
   public void setSpeedDragFactor(float value) {
	  // Unlike the other setters, this one requests motion even when the value is unchanged.
	  mySpeedDragFactor = value;
	  myNeedPlay = true;
	  validateTimer();
   }

   public boolean getPlay() {
      return myIsPlay;
   }
   
   /**
    * This flag only gates the timer; it leaves myNeedPlay alone, so resuming continues any motion
    * that was still pending.
    */
   public void setPlay(boolean relaxed) {
      if (myIsPlay != relaxed) {
        myIsPlay = relaxed;
        validateTimer();
      }
   }
   
   private void validateTimer(){
	   boolean timerNeeded = myIsPlay && myNeedPlay;
	   // The timer is touched only when its state differs from the wanted one, so repeated calls
	   // do not restart it.
	   if (myTimer.isRunning() != timerNeeded)
	   {
		   if (timerNeeded) {
			  myTimer.start();
		   }
		   else {
			  myTimer.stop();
		   }
	   }
   }

	public float getAngle() {
		return myX;
	}

	private void setX(float value) {
		// onChange fires only on a real change, so clamping at a border that was already reached
		// does not signal again.
		if (myX != value) {
			myX = value;
			onChange.dispatch(null);
		}
	}

	public String getName() {
		return myName;
	}

	public void setName(String value) {
		myName = value;
	}
}
