/*
 * Foreground flower layer that turns every sprite inside each child group of its content into a
 * VerticalStick spring that sways in wind from a DynamicWindModel. On attach the wind model is
 * bound to the stage model and its change events push a new force to all sticks. Content attach
 * builds the sticks and then updates and lays them out; content detach disposes them. Every sprite
 * is tinted with the stage colour transform at DISTANCE, and the whole part is offset by
 * projecting myParallaxDistance and scaling by the land scale.
 */
package yo.lib.stage.landscape.parts;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.color.CtvUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.physics.PhysicsUtil;
import rs.lib.physics.VerticalStick;
import rs.lib.pixi.DisplayObject;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.Stage;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.stage.util.DynamicWindModel;

public class FlowerForegroundPart extends SeasonBook {
	private static final float DISTANCE = 10;
	/**
	 * The force is recomputed once and then given to every stick, so all flowers feel the same
	 * gust.
	 */
	private EventListener onWindSpeedChange = new EventListener() {
		@Override
		public void onEvent (Event event) {
			myWindForce = computeWindForce();
			int count = mySticks.size();
			for (int i = 0; i < count; i++) {
				VerticalStick stick = mySticks.get(i);
				stick.setForce(getStickForce());
			}
		}
	};
	private float myWindForce = 0;
	private float myParallaxDistance = 100;
	/**
	 * Filled only between doContentAttach and doContentDetach; outside that window it is empty and
	 * the stick loops do nothing.
	 */
	private ArrayList<VerticalStick> mySticks = new ArrayList<VerticalStick>();
	private ArrayList<Float> myGroupXs = new ArrayList<Float>();
	private DynamicWindModel myWindModel = new DynamicWindModel();

	public FlowerForegroundPart (String id) {
		super(id);
	}

	@Override
	protected void doDispose () {
		super.doDispose();
		myWindModel.dispose();
		myWindModel = null;
	}

	@Override
	protected void doAttach () {
		myWindModel.setStageModel(stageModel);
		myWindModel.onChange.add(onWindSpeedChange);
		myWindModel.setPlay(isPlay());
		super.doAttach();
		// Parallax is applied after super.doAttach, using the distance set through
		// setParallaxDistance (100 by default).
		reflectParallax();
	}

	@Override
	protected void doDetach () {
		myWindModel.onChange.remove(onWindSpeedChange);
		super.doDetach();
	}

	@Override
	protected void doContentAttach () {
		attachSticks();
		update();
		layout();
	}

	@Override
	protected void doContentDetach () {
		detachSticks();
		myGroupXs.clear();
	}

	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		// Weather or full changes recompute the wind force and recolour; light-only changes just
		// recolour.
		if (delta.all || delta.weather) update();
		else if (delta.light) updateLight();
	}

	@Override
	protected void doReflectParallax () {
		// The projected offset is scaled by the land's x scale so the flowers move with the land
		// at its current zoom.
		float landScale = myLandscape.getLand().getDob().getScaleX();
		Point p = getLandscape().projectParallax(myParallaxDistance);
		DisplayObject dob = getDob();
		dob.setX(p.x * landScale);
		dob.setY(p.y * landScale);
	}

	@Override
	protected void doPlay (boolean play) {
		super.doPlay(play);
		int count = mySticks.size();
		for (int i = 0; i < count; i++) {
			mySticks.get(i).setPlay(play);
		}
		myWindModel.setPlay(play);
	}

	protected void doLayout () {
		if (getContentDob() != null) layoutSticks();
	}

	private void layoutSticks () {
		Landscape landscape = getLandscape();
		float landWidth = landscape.getLand().getWidth();
		// Centres the scaled land horizontally and pins it to the bottom: landscape width 800,
		// land width 1000 and scale 0.5 give x = 400 − 250 = 150.
		getContentDob().setX(landscape.getWidth() / 2 - landWidth * landscape.getLandScale() / 2);
		getContentDob().setY(landscape.getHeight());
		float scale = landscape.getLandScale();
		getContentDob().setScaleX(scale);
		getContentDob().setScaleY(scale);
	}

	private void update () {
		myWindForce = computeWindForce();
		updateSticks();
	}

	private void updateSticks () {
		boolean play = isPlay();
		Stage stage = Stage.getThreadInstance();
		float[] vector = stage.v;
		stageModel.findColorTransform(vector, DISTANCE);
		int count = mySticks.size();

		for (int i = 0; i < count; i++) {
			VerticalStick stick = mySticks.get(i);
			if (!play) stick.setPlay(play);
			else stick.setPlay(play);
			// When paused each stick is reset to rest, so flowers do not freeze mid-sway.
			if (!play) stick.reset();
			stick.setForce(myWindForce);
			// All sticks share one colour vector, because they share the fixed DISTANCE.
			CtvUtil.fill(stick.getSprite(), vector);
		}
	}

	private void updateLight () {
		Stage stage = Stage.getThreadInstance();
		float[] vector = stage.v;
		stageModel.findColorTransform(vector, DISTANCE);
		int count = mySticks.size();
		for (int i = 0; i < count; i++) {
			VerticalStick stick = mySticks.get(i);
			CtvUtil.fill(stick.getSprite(), vector);
		}
	}

	private void attachSticks () {
		List<DisplayObject> groups = getContentDob().children;
		int count = groups.size();
		for (int i = 0; i < count; i++) {
			// Each direct child of the content is cast to a container; null grandchildren are
			// logged and skipped rather than made into sticks.
			DisplayObjectContainer group = (DisplayObjectContainer)groups.get(i);
			int count2 = group.children.size();
			for (int j = 0; j < count2; j++) {
				DisplayObject sprite = group.getChildAt(j);
				if (sprite == null) {
					D.severe("FlowerForegroundPart.attachSticks()");
				} else {
					VerticalStick stick = createStick(sprite);
					mySticks.add(stick);
				}
			}
		}
	}

	private VerticalStick createStick (DisplayObject sprite) {
		VerticalStick stick = new VerticalStick(sprite);
		stick.setName(sprite.name);
		// Random tension in [4, 12) gives neighbouring flowers different sway rates.
		stick.setTensionK((float)(4 + Math.random() * 8));
		stick.setSpeedDragFactor(0.9F);
		return stick;
	}

	private void detachSticks () {
		int count = mySticks.size();
		for (int i = 0; i < count; i++) {
			VerticalStick stick = mySticks.get(i);
			stick.dispose();
		}
		mySticks.clear();
	}

	private float computeWindForce () {
		float wind = myWindModel.getSpeed();
		// An unknown wind speed gives zero force, so the flowers stay at rest instead of getting
		// NaN physics.
		if (Float.isNaN(wind)) return 0;
		float windForce = PhysicsUtil.computeWindForce(wind, 1.5f);
		return windForce;
	}

	private float getStickForce () {
		return myWindForce;
	}

	@Override
	public void setParallaxDistance (float parallaxDistance) {
		myParallaxDistance = parallaxDistance;
	}
}
