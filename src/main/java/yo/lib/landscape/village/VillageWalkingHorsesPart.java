/*
 * Sets up the walking horses with a single walking area, built in the constructor.
 */
package yo.lib.landscape.village;

import java.util.ArrayList;

import yo.lib.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.stage.landscape.parts.horse.WalkingHorsesPart;

/**
 * Horses and cows on the village meadow: one area across the whole land, open on both sides.
 */
public class VillageWalkingHorsesPart extends WalkingHorsesPart {
	public VillageWalkingHorsesPart(String name) {
		super(name);
		HorseWalkingArea area = new HorseWalkingArea();
		area.leftBorder = 0;
		area.rightBorder = 1280;
		area.leftEntrance = true;
		area.rightEntrance = true;
		area.y = 870;
		// The list is replaced, not appended to, so this area is the only one the base part uses.
		areas = new ArrayList<HorseWalkingArea>();
		areas.add(area);
	}
}
