/*
 * Describes a cafe chair as an entrance: add seats a man straight at the chair's screen point and
 * starts his cafe script, while the enter and exit scripts move him between the street point and
 * the seat. The man, table and cafe fields link the chair to its surroundings.
 */
package yo.lib.town.cafe;

import rs.lib.script.Script;

import yo.lib.town.man.Man;
import yo.lib.town.street.EntranceLocation;
import yo.lib.town.street.Street;

/**
 * A cafe chair: a man walks from the street point (x, z) to the seat point (seatX, seatY) on
 * screen and sits facing direction.
 */
public class CafeChairLocation extends EntranceLocation {
	public float seatX;
	public float seatY;
	public Cafe cafe;
	public CafeTable table;
	public Man man;

	public CafeChairLocation(String id, Street road, float x, float z, float seatX, float seatY, int direction) {
		this.id = id;
		this.road = road;
		this.x = x;
		this.z = z;
		this.seatX = seatX;
		this.seatY = seatY;
		this.direction = direction;
	}

	/**
	 * Seats the man at once; the chair is busy until he has walked away.
	 */
	@Override
	public void add(Man man) {
		// The chair is marked busy first, before the man is placed.
		setBusy(true);
		man.setDirection(direction);
		man.setZ(z);
		man.setScreenX(seatX);
		man.setScreenY(seatY);
		// He is added to street life only when he is not already its child, so a repeated add does
		// not add him twice.
		if (!man.getStreetLife().isChild(man)) man.getStreetLife().addActor(man);
		man.runScript(new ManCafeScript(man, this));
	}

	@Override
	public Script createEnterScript(Man man) {
		return new ManCafeEntranceScript(man, this, 3);
	}

	@Override
	public Script createExitScript(Man man, float targetZ) {
		// targetZ is not used; the exit script is built from the chair alone.
		return new ManCafeEntranceScript(man, this, 4);
	}
}
