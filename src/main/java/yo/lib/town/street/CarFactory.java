/*
 * Base car factory. Subclasses override randomise to pick cars and may use the helpers: an
 * ambulance with its beacon on, a rover, and a weather check for convertibles.
 */
package yo.lib.town.street;

import rs.lib.D;

import yo.lib.model.weather.model.Weather;
import yo.lib.town.car.Ambulance;
import yo.lib.town.car.Car;
import yo.lib.town.car.Rover;

public class CarFactory {

	protected StreetLife myStreetLife;

	public CarFactory(StreetLife host) {
		myStreetLife = host;
	}

	public Car randomise() {
		// Logs and returns null, so a factory used without an override yields no car.
		D.severe("CarFactory.randomise() not overridden");
		return null;
	}

	protected Ambulance createAmbulance() {
		Ambulance amb = new Ambulance(myStreetLife);
		amb.getSpeedRange().set(0.15f, 0.2f);
		amb.setBeaconOn(true);
		return amb;
	}

	protected Car createRover () {
		Car car = new Rover(myStreetLife);
		// One rover in five gets a fixed speed of 0.3.
		if(Math.random() < 0.2) car.getSpeedRange().set(0.3f, 0.3f);
		return car;
	}

	protected boolean isConvertableWeather() {
		Weather weather = myStreetLife.stageModel.getWeather();
		// Convertibles need a feels-like temperature of at least 20 and no precipitation.
		if(weather.feelsLikeTemperature.safeValue < 20) return false;
		if(weather.sky.precipitation.have()) return false;
		
		return true;
	}
	
}
