/*
 * Spins a windmill's wheel on every ticker tick at a rate taken from the 2D wind speed, and tints
 * the wheel with the distance-based color transform. A static "house" subpart at the same distance
 * is added in the constructor. doAttach registers the tick listener and looks up the wheel.
 * doDetach removes the listener before clearing myWheel, so a tick never meets a null wheel.
 */
package yo.lib.landscape.valley;

import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;
import yo.lib.stage.model.YoStageModelDelta;

public class WindMill extends LandscapePart {
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent (Event event) {
			float dt = getLandscape().getStageModel().ticker.lastDeltaMs/1000f;
			// Elapsed seconds times the speed in radians per second gives the angle to add on this
			// tick.
			float rotation = dt*myWheelRotationSpeed;
			myWheel.setRotation(rotation + myWheel.getRotation());
		}
	};

	private DisplayObject myWheel;
	private float myDistance = 0;
	private float myWheelRotationSpeed = 0;
	private float[] colorTransform = CtvUtil.createVector();

	
	public WindMill(String name, float distance)
	{
		super(name);
		myDistance = distance;
		StaticObjectPart house = new StaticObjectPart("house", distance);
		add(house);
	}
	
	@Override
	protected void doAttach()
	{
		getLandscape().getStageModel().ticker.onTick.add(tick);
		myWheel = getContentDob().getChildByName("wheel");
		update();
	}
	
	@Override
	protected void doDetach()
	{
		getLandscape().getStageModel().ticker.onTick.remove(tick);
		myWheel = null;
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta event)
	{
		// A weather change recomputes the rotation speed and the tint; a light-only change just
		// re-tints.
		if (event.all || event.weather) update();
		else if (event.light) updateLight();
	}
	
	private void update() {
		float speed = stageModel.getWindSpeed2d();
		// Squaring drops the sign, so it is restored below: speed -2 gives 4*π/180 ≈ 0.0698, which
		// is negated to -0.0698 rad/s.
		myWheelRotationSpeed = (float)(speed*speed*Math.PI/180);
		if (speed < 0) myWheelRotationSpeed = -myWheelRotationSpeed;
		updateLight();
	}
	
	private void updateLight(){
		stageModel.findColorTransform(colorTransform, this.myDistance);
		// Only the wheel is tinted here; the house subpart is a separate part.
		CtvUtil.fill(myWheel, colorTransform);
	}

}
