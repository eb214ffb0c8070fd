/*
 * Plain record handed to a village house. The sleep hour may fall after midnight, as 0.5 does for
 * half past twelve.
 */
package yo.lib.landscape.seaside.village;

/**
 * How a village house lives: its kind ("house" or "tower"), the local hours its people go to
 * sleep and wake, and whether it hangs a new-year garland.
 */
public class HouseInfo {
	public String type;
	public float sleep;
	public float wake;
	public boolean garland;

	public HouseInfo(String type, float sleep, float wake, boolean garland) {
		this.type = type;
		this.sleep = sleep;
		this.wake = wake;
		this.garland = garland;
	}
}
