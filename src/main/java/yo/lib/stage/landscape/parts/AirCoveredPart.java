/*
 * Placed at its back distance but lit at the midpoint; for example, front 200 and back 600 light
 * it as at 400.
 */
package yo.lib.stage.landscape.parts;

/**
 * Ground reaching from a front to a back distance (m); it is lit by the air halfway between them.
 */
public class AirCoveredPart extends StaticObjectPart {
	private float myFrontDistance;
	private float myBackDistance;

	public AirCoveredPart(String name, float frontDistance, float backDistance) {
		super(name, backDistance);
		myFrontDistance = frontDistance;
		myBackDistance = backDistance;
	}

	@Override
	protected float getLightDistance() {
		return (myFrontDistance + myBackDistance) / 2;
	}
}
