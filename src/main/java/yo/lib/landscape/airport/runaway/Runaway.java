/*
 * Builds the runway scene: a static runway object at distance 200, plus a cars part and a planes
 * part both placed at vector y 865. The planes part is exposed through a getter.
 */
package yo.lib.landscape.airport.runaway;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.parts.StaticObjectPart;

public class Runaway extends LandscapePart {
	public static final float DISTANCE = 200;
	private static final float Y = 865;
	private final PlanesPart myPlanesPart;

	public Runaway() {
		add(new StaticObjectPart("runaway_mc", DISTANCE));
		LandscapePart part = new CarsPart("cars", "ground_mc");
		part.vectorY = Y;
		add(part);
		myPlanesPart = new PlanesPart("planes", "ground_mc");
		myPlanesPart.vectorY = Y;
		add(myPlanesPart);
		
	}
	
	public PlanesPart getPlanesPart() {
		return myPlanesPart;
	}
}
