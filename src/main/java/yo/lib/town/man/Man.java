/*
 * Models a person on the street. selectStreetLocation places him, filling in any missing x, z and
 * direction from the road, picking the armature for the way he faces and moving him onto that
 * road, while setRoad keeps him registered with one road at a time. Outside he takes the street
 * light and inside the room light. The umbrella follows rain in the weather, and a tap either
 * starts a toast in a cafe or plays a sound. Disposal takes him off his road and stops his hearts.
 */
package yo.lib.town.man;

import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.pixi.RsMotionEvent;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.cafe.ManCafeScript;
import yo.lib.town.creature.ArmatureBody;
import yo.lib.town.creature.Creature;
import yo.lib.town.creature.CreatureContext;
import yo.lib.town.street.Avenue;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Road;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLocation;

/**
 * A person on the street: stands on one road at a time, walks behind the man ahead of him on an
 * avenue, opens an umbrella in rain.
 */
public class Man extends Creature {
	public static final int NO = 0;
	/**
	 * Walking speed in vector units per ms, before vectorScale.
	 */
	public static final Range SPEED_RANGE = new Range(0.1f, 0.15f);

	public StreetLocation streetLocation;
	public int role = NO;
	/**
	 * NaN means not chosen yet; Boy fills it in when randomising.
	 */
	public float age = Float.NaN;
	public boolean canBeBig = true;
	public boolean canHoldUmbrella = true;
	public boolean requireSit = false;
	public boolean randomHeight = true;
	private Road myRoad;
	/**
	 * Link to the man ahead; findInPreviousMen follows these links.
	 */
	private Man myPreviousMan;
	private boolean myIsOutside = true;
	private boolean myIsBigThreat = false;
	private boolean myIsUmbrellaSelected = false;
	private ManHeartsController myHeartsController;

	public Man(CreatureContext c) {
		super(c);
		name = "man-" + ourNameCounter++;
		// With a landscape vector scale of 1, vectorScale is 0.35 and animationXSpeed is 8 / 0.35,
		// about 22.9, with the z speed half of that.
		vectorScale = 0.35f * (myLandscape != null ? myLandscape.getVectorScale() : 1);
		animationXSpeed = 8 / vectorScale;
		animationZSpeed = animationXSpeed / 2;
	}

	@Override
	protected void doDispose() {
		// Leaving the road first removes him from its list before the rest of disposal.
		setRoad(null);
		myPreviousMan = null;
		if (myHeartsController != null) {
			myHeartsController.dispose();
			myHeartsController = null;
		}
		super.doDispose();
	}

	public ManBody getManBody() {
		return (ManBody)myBody;
	}

	public void randomise() {
		getManBody().randomise();
		// A preferred speed already set is kept; otherwise it is drawn from SPEED_RANGE and
		// scaled, so with vectorScale 0.35 it lies between 0.035 and 0.0525.
		if (Float.isNaN(getPreferredSpeed())) setPreferredSpeed(SPEED_RANGE.randomise() * vectorScale);
		setSpeed(getPreferredSpeed());
		// Randomising also brings the umbrella in line with the current weather.
		updateUmbrella();
	}

	/**
	 * Places the man at the location: an entrance takes him in itself, a street or avenue point
	 * gets its missing x, z and direction made up.
	 */
	public void selectStreetLocation(StreetLocation location) {
		streetLocation = location;
		if (location instanceof EntranceLocation) {
			// An entrance is no road position, so he leaves any road before the entrance takes him
			// in.
			setRoad(null);
			((EntranceLocation)location).add(this);
			return;
		}
		Road road = location.road;
		float x = location.x;
		float z = location.z;
		int direction = location.direction;
		String armature = ArmatureBody.PROFILE;
		if (road instanceof Avenue) {
			Avenue avenue = (Avenue)road;
			// On an avenue a missing z falls anywhere between z2 and z1.
			if (Float.isNaN(z)) z = avenue.z2 + (float)Math.random() * (avenue.z1 - avenue.z2);
			// Avenues take only directions 3 and 4, picked evenly when unset; 3 shows his back and
			// 4 his front.
			if (direction != 3 && direction != 4) direction = Math.random() < 0.5 ? 3 : 4;
			// x is derived from z and direction, so both have to be settled first.
			if (Float.isNaN(x)) x = avenue.getXForZ(z, direction);
			armature = direction == 3 ? ArmatureBody.BACK : ArmatureBody.FRONT;
		} else {
			Street street = (Street)road;
			if (Float.isNaN(z)) z = street.randomiseZ();
			// Anchor 1 puts him at x1, anchor 2 at x2, and anything else at a random x.
			if (Float.isNaN(x)) x = location.anchor == 1 ? street.x1 : location.anchor == 2 ? street.x2 : street.randomiseX();
			// Streets take directions 1 and 2; an unset one keeps his current direction when that
			// is 1 and otherwise becomes 2.
			if (direction != 1 && direction != 2) direction = getDirection() == 1 ? 1 : 2;
		}
		getBody().selectArmature(armature);
		setDirection(direction);
		setZ(z);
		setX(x);
		setY(0);
		setOutside(true);
		setRoad(road);
		// He is added to street life only once, even when placed again.
		if (myStreetLife != null && !myStreetLife.isChild(this)) myStreetLife.addActor(this);
	}

	private void setRoad(Road road) {
		// Setting the same road again does nothing, so he is never added to a road twice.
		if (myRoad == road) return;
		if (myRoad != null) myRoad.remove(this);
		myRoad = road;
		if (myRoad != null) myRoad.add(this);
	}

	public Road getRoad() {
		return myRoad;
	}

	public void setPreviousMan(Man man) {
		myPreviousMan = man;
	}

	public Man getPreviousMan() {
		return myPreviousMan;
	}

	/**
	 * Whether man is somewhere ahead along the chain of previous men; depth guards long chains.
	 */
	public boolean findInPreviousMen(Man man, int depth) {
		// Gives up after 100 links, so a chain that loops back on itself returns false instead of
		// recursing without end.
		if (myPreviousMan == null || depth > 100) return false;
		if (myPreviousMan == man) return true;
		return myPreviousMan.findInPreviousMen(man, depth + 1);
	}

	/**
	 * Outside the man takes the street light; inside a doorway the light of the room.
	 */
	public void setOutside(boolean value) {
		if (myIsOutside == value) return;
		myIsOutside = value;
		// Without a parent only the flag changes here.
		if (parent != null) updateLight();
	}

	public boolean isOutside() {
		return myIsOutside;
	}

	public void setBigThreat(boolean value) {
		myIsBigThreat = value;
	}

	public boolean isBigThreat() {
		return myIsBigThreat;
	}

	public void setHeartsController(ManHeartsController value) {
		myHeartsController = value;
	}

	public boolean isUmbrellaSelected() {
		return myIsUmbrellaSelected;
	}

	/**
	 * The umbrella is up in rain.
	 */
	private void updateUmbrella() {
		Weather w = getWeather();
		// No weather counts as no rain.
		boolean value = w != null && w.sky.precipitation.isRain();
		// The body is told only when the state flips.
		if (myIsUmbrellaSelected == value) return;
		myIsUmbrellaSelected = value;
		getManBody().reflectUmbrellaState();
	}

	public void onArmatureChange() {
		// Resizing and the hit area wait until he is in the display tree.
		if (parent != null) autoSizeAndHitArea();
	}

	@Override
	protected void onStageModelChange(DeltaEvent e) {
		super.onStageModelChange(e);
		YoStageModelDelta delta = (YoStageModelDelta)e.delta;
		// A disposed man ignores changes; only full or weather changes can move the umbrella.
		if (!isDisposed() && (delta.all || delta.weather)) updateUmbrella();
	}

	@Override
	protected void updateLight() {
		// Without a landscape no light is applied.
		if (myLandscape == null) return;
		if (myIsOutside) {
			super.updateLight();
			return;
		}
		float[] ct = myBody.display.requestColorTransform();
		// Inside, the room light colour is taken at his depth in metres, z divided by
		// pixelsPerMeter.
		myLandscape.getStageModel().findColorTransform(ct, getZ() / myLandscape.pixelsPerMeter, "light");
		myBody.display.applyColorTransform();
	}

	@Override
	public Weather getWeather() {
		// A test weather, when set, replaces the real one, and the umbrella follows it.
		return myTestWeather != null ? myTestWeather : super.getWeather();
	}

	@Override
	protected void doTap(RsMotionEvent event) {
		// A man under a cafe script asks for a toast instead of making his sound.
		if (myScript instanceof ManCafeScript) doToast();
		else makeTapSound();
	}

	protected void doToast() {
		((ManCafeScript)myScript).requestToast();
	}
}
