/*
 * Extends the profile walk so that its target can be given as a street end instead of an x, and so
 * that the creature leaves the scene when the walk completes. The anchor is turned into an x only
 * at start, after any setTargetX call.
 */
package yo.lib.town.creature;

import yo.lib.town.street.Street;

/**
 * Profile walk along a street to a target x or to one of its ends (anchor 1 is x1, 2 is x2);
 * with autoExit the creature leaves the scene when it gets there.
 */
public class StreetWalkScript extends ProfileWalkScript {
	public boolean autoExit = true;
	private Street myStreet;
	private int myTargetAnchor = -1;
	private boolean myIsTargetXSet = false;

	public StreetWalkScript(Creature creature, Street street) {
		super(creature);
		myStreet = street;
	}

	public void setTargetAnchor(int anchor) {
		myTargetAnchor = anchor;
	}

	@Override
	public void setTargetX(float value) {
		super.setTargetX(value);
		// Setting NaN clears the flag, letting the anchor decide again.
		myIsTargetXSet = !Float.isNaN(value);
	}

	@Override
	protected void doStart() {
		// An explicit target x wins over the anchor; an anchor other than 1 or 2 leaves the target
		// as it was.
		if (!myIsTargetXSet && (myTargetAnchor == 1 || myTargetAnchor == 2)) {
			super.setTargetX(myTargetAnchor == 1 ? myStreet.x1 : myStreet.x2);
		}
		super.doStart();
	}

	@Override
	protected void doFinish() {
		super.doFinish();
		// A cancelled walk never makes the creature leave.
		if (!isCancelled() && autoExit) myCreature.exited();
	}

	public Street getStreet() {
		return myStreet;
	}
}
