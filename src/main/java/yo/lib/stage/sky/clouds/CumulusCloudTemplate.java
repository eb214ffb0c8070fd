package yo.lib.stage.sky.clouds;

/**
 * Density and height (part of the sky height) of the cumulus field for one cloud type.
 */
public class CumulusCloudTemplate {
	public float density;
	public float heightRatio;

	public CumulusCloudTemplate(float density, float heightRatio) {
		this.density = density;
		this.heightRatio = heightRatio;
	}
}
