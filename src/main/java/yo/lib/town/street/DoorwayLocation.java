/*
 * A street location at a house door where men appear and leave. add places a man just inside the
 * door, and the two script builders make doorway scripts for entering or coming out. Busy state is
 * mirrored onto the door.
 */
package yo.lib.town.street;

import rs.lib.D;
import rs.lib.display.DisplayUtil;
import rs.lib.pixi.Point;
import rs.lib.script.Script;

import yo.lib.town.car.CarStreet;
import yo.lib.town.house.Door;
import yo.lib.town.man.DoorwayScript;
import yo.lib.town.man.Man;

public class DoorwayLocation extends EntranceLocation {
	
	public Door door;
	public CarStreet carStreet;

	public DoorwayLocation(Door door, String key, Street street, CarStreet carStreet) {
		this.door = door;
		if(door == null) {
			D.severe("door is null" );
		}
		
		id = key;
		road = street;
		this.carStreet = carStreet;
		
		// With no door, x and z keep their defaults.
		if(door != null) {
			x = door.enterScreenPoint.x;
			z = street.z1;
		}
		
	}

	@Override
	public void add(Man actor) {
		Door door = this.door;
		if(door == null) {
			D.severe("door is null");
		}
		actor.setOutside(false);
		actor.getManBody().selectArmature("Front");
		Point p = myTempPoint;
		// x is jittered within plus or minus enterRadius of the door's enter point. With radius
		// 10, it ranges from x-10 to x+10.
		p.x = (float)(door.enterScreenPoint.x + door.enterRadius * 2 * (0.5 - Math.random()));
		p.y = door.enterScreenPoint.y;
		// The point is built in street content coordinates, so it is converted into the door's
		// current clip before use.
		p = DisplayUtil.localToGlobal(actor.getStreetLife().getContentDob(), p);
		p = DisplayUtil.globalToLocal(door.getCurrentMc(), p);
		actor.setX(p.x);
		actor.setY(p.y);
		// Depth comes from the door's enter screen y, not from the jittered point.
		actor.setZ(actor.projector.getZForScreenY(door.enterScreenPoint.y));
		door.addActor(actor);
		actor.setDirection(4);
		// The location counts as busy once a man stands in it.
		setBusy(true);
		actor.setBigThreat(true);
		
	}

	@Override
	public Script createEnterScript(Man actor) {
		actor.setDirection(3);
		DoorwayScript script = new DoorwayScript(actor, this);
		script.z2 = actor.getZ();
		return script;
	}

	@Override
	public Script createExitScript(Man actor, float targetZ) {
		actor.setOutside(false);
		actor.setDirection(4);
		DoorwayScript script = new DoorwayScript(actor, this);
		// A NaN targetZ means no target, so a random depth on the street is used; road must then
		// be a Street.
		script.z2 = Float.isNaN(targetZ) ? ((Street)road).randomiseZ() : targetZ;
		return script;
	}
	
	@Override
	public void setBusy(boolean busy) {
		super.setBusy(busy);
		door.setBusy(busy);
	}
	
	@Override
	public String toString() {
		return "Doorway, x=" + x + ", door=" + door + ", road=" + road + ", id=" + id;
	}

}
