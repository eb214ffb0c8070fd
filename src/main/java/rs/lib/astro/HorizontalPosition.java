package rs.lib.astro;

/**
 * A body's place in the local sky, in degrees: elevation above the horizon, azimuth from north
 * through east.
 */
public class HorizontalPosition {
	public double elevation;
	public double azimuth;

	public HorizontalPosition(double elevation, double azimuth) {
		this.elevation = elevation;
		this.azimuth = azimuth;
	}
}
