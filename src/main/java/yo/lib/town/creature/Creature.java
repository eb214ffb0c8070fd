/*
 * A landscape actor with an armature body whose speed, scale and direction drive its horizontal
 * speed, depth speed and animation time scale. Its body is recolored from the stage model's color
 * transform whenever the light changes. The constructor wires landscape, projector and weather
 * from a CreatureContext; doAdded subscribes to stage-model changes and taps, and doRemoved undoes
 * both. exited either disposes the creature or dispatches EVENT_EXIT through onExit. A body must
 * be set before speed or scale changes, and before the creature is added to a landscape, because
 * updateTimeScale and updateLight dereference myBody.
 */
package yo.lib.town.creature;

import rs.lib.D;
import rs.lib.actor.Actor2dEvent;
import rs.lib.display.TapListener;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.sound.RsSoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.street.StreetLife;

public class Creature extends LandscapeActor {
	public static final String EVENT_EXIT = "exit";

	protected static int ourNameCounter = 0;
	
	protected ArmatureBody myBody;
	private TapListener.Handler onTap = new TapListener.Handler() {

		@Override
		public void handle(RsMotionEvent event) {
			doTap(event);
		}
	};

	private EventListener handleStageModelChange = new EventListener() {
		public void onEvent (Event event) {
			Creature.this.onStageModelChange((DeltaEvent)event);
		}
	};
	public Signal onExit = new Signal();
	public boolean profileProjection = false;
	public boolean autoDisposeOnExit = false;
	protected float mySpeed = 1;
	private float myPreferredSpeed = Float.NaN;
	public float targetSpeed = Float.NaN;
	public float acceleration = Float.NaN;
	public float animationXSpeed = 1;
	public float animationZSpeed = 1;
	public String[] tapSoundNames;
	public float vectorScale;
	protected float myIdentityScale = 1;
	public float tapVolumeFactor = 0.1f;
	protected Point myTempPoint = new Point();
	private TapListener myTapListener = new TapListener();
	protected StreetLife myStreetLife;
	protected Weather myTestWeather;

	/**
	 * When both streetLife and landscape are given, c.landscape wins because it is applied second;
	 * the projector can only come from street life.
	 */
	public Creature (CreatureContext c) {
		super(null, new DisplayObjectContainer());
		setInteractive(true);

		if (c.streetLife != null) {
			myStreetLife = c.streetLife;
			projector = myStreetLife.projector;
			setLandscape(myStreetLife.getLandscape());
		}
		if (c.landscape != null) {
			setLandscape(c.landscape);
		}
		if (c.weather != null) {
			myTestWeather = c.weather;
		}
		setZOrderUpdateEnabled(true);
	}

	/**
	 * Teardown runs in order: detach from the parent, cancel a running script, then dispose the
	 * body. A null body logs and returns without reaching super.doDispose.
	 */
	@Override
	protected void doDispose () {
		if (isDisposed()) {
			D.severe("Creature.dispose(), already disposed, skipped");
			return;
		}
		
		boolean isAdded = parent != null;
		if (isAdded) {
			parent.removeChild(this);
		}
		
		if (myScript != null) {
			if (myScript.isRunning()) {
				myScript.cancel();
			}
			myScript = null;
		}
		
		if (myBody == null) {
			D.severe("myBody is null unexpectedly");
			return;
		}
		
		myBody.dispose();
		myBody = null;
		super.doDispose();
	}

	@Override
	protected void doAdded () {
		super.doAdded();
		if (myLandscape != null) {
			myLandscape.getStageModel().onChange.add(handleStageModelChange);
		}
		
		autoSizeAndHitArea();
		myTapListener.add(this, onTap);
		updateLight();
	}

	@Override
	protected void doRemoved () {
		if (myLandscape != null) {
			myLandscape.getStageModel().onChange.remove(handleStageModelChange);
		}
		myTapListener.remove();
		super.doRemoved();
	}
	
	protected void doTap (RsMotionEvent event) {

	}

	/**
	 * Only deltas flagged all or light trigger relighting, and events that arrive after disposal
	 * are ignored.
	 */
	protected void onStageModelChange (DeltaEvent e) {
		if (!isDisposed()) {
			YoStageModelDelta delta = (YoStageModelDelta)e.delta;
			if (delta.all || delta.light) {
				updateLight();
			}
		}
	}
	
	public void setBody (ArmatureBody value) {
		myBody = value;
	}
	
	public ArmatureBody getBody () {
		return myBody;
	}
	
	/**
	 * Only a changed value refreshes the animation time scale. xSpeed is not recomputed here, so
	 * callers such as ProfileWalkScript call updateXSpeed themselves.
	 */
	public void setSpeed (float value) {
		if (mySpeed != value) {
			mySpeed = value;
			updateTimeScale();
		}
	}

	public float getSpeed () {
		return mySpeed;
	}
	
	/**
	 * The direction sign enters zSpeed, so zSpeed is recomputed after the base stores the new
	 * direction.
	 */
	public void setDirection (int value) {
		super.setDirection(value);
		updateZSpeed();
	}
	
	public void setPreferredSpeed (float value) {
		if (myPreferredSpeed != value) {
			myPreferredSpeed = value;
		}
	}
	
	public float getPreferredSpeed () {
		return myPreferredSpeed;
	}

	/**
	 * The animation plays faster with speed and slower as the creature's scale grows. For example,
	 * speed 2, animationXSpeed 1, scale -0.5 and slowFactor 1 give 2*1/0.5/1 = 4. Math.abs makes a
	 * mirrored, negative scale play at the same rate.
	 */
	private void updateTimeScale () {
		float timeScale = mySpeed * animationXSpeed / Math.abs(getScale()) / D.slowFactor;
		myBody.setTimeScale(timeScale);
	}
	
	/**
	 * After the base applies the scale, both speeds and the time scale are recomputed from it.
	 */
	public void setScale (float value) {
		super.setScale(value);
		updateXSpeed();
		updateZSpeed();
		updateTimeScale();
	}
	
	/**
	 * setScale runs only when the value actually changes.
	 */
	public void setIdentityScale (float value) {
		if (myIdentityScale != value) {
			myIdentityScale = value;
			setScale(value);
		}
	}
	
	public float getIdentityScale () {
		return myIdentityScale;
	}
	
	/**
	 * For example, speed 1, z scale 0.5 and direction sign -1 give an xSpeed of -0.5.
	 */
	public void updateXSpeed () {
		xSpeed = getSpeed() * getZScale() * getDirectionSign();
	}
	
	/**
	 * Scaled by the ratio animationXSpeed/animationZSpeed; with both at their default of 1, zSpeed
	 * is simply speed times the direction sign.
	 */
	public void updateZSpeed () {
		zSpeed = getSpeed() * animationXSpeed / this.animationZSpeed * getDirectionSign();
	}
	
	/**
	 * Converts z to meters with pixelsPerMeter, fills the body's color transform array from the
	 * stage model for that depth, then applies it.
	 */
	protected void updateLight () {
		
		if (myLandscape == null) return;
		
		float relativeZ = getZ() / myLandscape.pixelsPerMeter;
	    float[] ct = myBody.display.requestColorTransform();
		myLandscape.getStageModel().findColorTransform(ct, relativeZ);
		myBody.display.applyColorTransform();
	}
	
	/**
	 * The dispose branch dispatches no exit event, so onExit listeners are only told about
	 * creatures that are not auto-disposed.
	 */
	public void exited () {
		if (autoDisposeOnExit) {
			dispose();
		} else {
			Actor2dEvent event = new Actor2dEvent(EVENT_EXIT, this);
			onExit.dispatch(event);
		}
	}
	
	public StreetLife getStreetLife () {
		return myStreetLife;
	}

	/**
	 * Pan maps screen x across the landscape width onto -1..1, so x 0 gives -1 and half the width
	 * gives 0. Volume starts at tapVolumeFactor*4, which is 0.4 by default. When identityVolumeZ
	 * is set, volume is multiplied by (d/z)^2, so a creature at twice that depth plays at a
	 * quarter of the volume. Both pan and volume are clamped before the sound starts.
	 */
	protected void makeTapSound () {
		if (myLandscape == null) return;
		RsSoundPool pool = myLandscape.getYoStage().getSoundPool();
		if (pool == null || tapSoundNames == null) return;
		String soundName = "yolib/" + RandomUtil.arrayValue(tapSoundNames);
		RsSoundPool.Sound sound = pool.requestSound(soundName);
		float pan = getScreenX() / myLandscape.getWidth() * 2 - 1;
		float volume = tapVolumeFactor * 4;
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			float d = myStreetLife.identityVolumeZ;
			float famousZ = myZ;
			volume *= d * d / (famousZ * famousZ);
		}
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, volume));
		sound.start();
	}
	
}
