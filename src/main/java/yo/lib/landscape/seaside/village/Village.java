/*
 * Adds one HousePart per clip name, paired with the HouseInfo at the same index, then the palms,
 * all as children of the "village_mc" part.
 */
package yo.lib.landscape.seaside.village;

import yo.lib.stage.landscape.LandscapePart;

/**
 * The village on the hill: its houses, each living by its own hours, and the palms.
 */
public class Village extends LandscapePart {
	/**
	 * Must stay the same length as HOUSE_INFOS, as the loop indexes both arrays.
	 */
	private static final String[] HOUSE_NAMES = {"house1_mc", "house2_mc", "house3_mc", "tower_mc"};
	private static final HouseInfo[] HOUSE_INFOS = {
		new HouseInfo("house", 23, 7, false),
		new HouseInfo("house", 22.5f, 6.5f, true),
		new HouseInfo("house", 0.5f, 8, false),
		new HouseInfo("tower", 23, 9, false),
	};

	public Village() {
		super("village_mc");
		for (int i = 0; i < HOUSE_NAMES.length; i++) {
			add(new HousePart(HOUSE_NAMES[i], HOUSE_INFOS[i]));
		}
		add(new Palms());
	}
}
