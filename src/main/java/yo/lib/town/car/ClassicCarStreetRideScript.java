/*
 * Sends a car along its street lane and sometimes points it at a random point of interest on that
 * lane. When the car stops at that point it waits a random time, then picks the next target.
 * doStart subscribes to the car's exit and stop events, and doFinish removes both listeners.
 * doTick runs the countdown that the stop listener arms.
 */
package yo.lib.town.car;

import java.util.List;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.town.street.StreetLocation;

public class ClassicCarStreetRideScript extends CarScript {

	/**
	 * Bounds for how long a stop lasts, counted down against doTick's timeMs.
	 */
	private static final Range POI_STOP_RANGE = new Range(2000, 10000);

	private float myStopFinishMs;


	public ClassicCarStreetRideScript(Car car) {
		super(car);
	}

	@Override
	protected void doStart() {
		myCar.onExit.add(this.onExit);
		myCar.onPoiStop.add(this.onPoiStop);

		StreetLocation poi = randomisePoi();
		myCar.setPoi(poi);
		myCar.start();


	}

	@Override
	protected void doFinish() {
		myCar.onExit.remove(this.onExit);
		myCar.onPoiStop.remove(this.onPoiStop);
	}

	@Override
	protected void doTick(float timeMs) {
		// -1 means no countdown is running. A countdown that ends resets the field to -1 so
		// handleStopFinish fires once per stop.
		if(myStopFinishMs != -1) {
			myStopFinishMs = myStopFinishMs - timeMs;
			if (myStopFinishMs < 0) {
				myStopFinishMs = -1;
				handleStopFinish();
			}
		}
	}

	private void handleStopFinish() {
		StreetLocation poi = randomisePoi();

		myCar.setPoi(poi);
		myCar.start();

	}

	private StreetLocation randomisePoi() {
		StreetLocation poi = null;
		// Returns null about 80% of the time, so roughly one call in five picks a point of
		// interest; that null goes straight to setPoi.
		if(Math.random() < 0.8) return null;

		List<StreetLocation> pois = myCar.getLane().pois;

		if(pois != null) {
			// Math.random() is below 1, so the index falls in 0..size-1; for example, 0.99 with 3
			// points gives index 2.
			poi = pois.get((int)(Math.random() * pois.size()));
		}


		return poi;
	}





	//
	// listeners
	//
	private EventListener onPoiStop = new EventListener() {

		@Override
		public void onEvent(Event event) {
			myStopFinishMs = POI_STOP_RANGE.randomise();
		}
	};

	private EventListener onExit = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// When the car leaves, the script ends.
			cancel();
		}
	};
}
