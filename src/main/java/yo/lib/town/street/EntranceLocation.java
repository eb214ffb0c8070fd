/*
 * Base for street places that have an entrance. Subclasses put a man inside and build the scripts
 * that take him in and out, and a busy flag marks the place as held.
 */
package yo.lib.town.street;

import rs.lib.pixi.Point;
import rs.lib.script.Script;

import yo.lib.town.man.Man;

/**
 * A location a man enters or leaves through a script of its own, held by one man at a time.
 */
public abstract class EntranceLocation extends StreetLocation {
	protected Point myTempPoint = new Point();
	/**
	 * Only setBusy changes the flag; this class never clears it by itself.
	 */
	private boolean myIsBusy = false;

	/**
	 * Puts the man right inside the entrance.
	 */
	public abstract void add(Man man);

	public abstract Script createEnterScript(Man man);

	public abstract Script createExitScript(Man man, float targetZ);

	public void setBusy(boolean busy) {
		myIsBusy = busy;
	}

	public boolean isBusy() {
		return myIsBusy;
	}
}
