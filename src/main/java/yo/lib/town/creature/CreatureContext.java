/*
 * Carries what a new creature is built against and picks the armature factory collection it should
 * use.
 */
package yo.lib.town.creature;

import rs.lib.dragonBones.ArmatureFactoryCollection;

import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.street.StreetLife;

/**
 * What a new creature is built against: a street life, or a bare landscape and skeletons.
 */
public class CreatureContext {
	public StreetLife streetLife;
	public Landscape landscape;
	public Weather weather;
	public ArmatureFactoryCollection armatureFactoryCollection;

	public ArmatureFactoryCollection getArmatureFactoryCollection() {
		// An explicitly set collection wins; otherwise the street life's is used, and with neither
		// the result is null.
		if (armatureFactoryCollection != null) return armatureFactoryCollection;
		return streetLife != null ? streetLife.getArmatureFactoryCollection() : null;
	}
}
