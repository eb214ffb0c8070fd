/*
 * Resolves one visibility value from three sources in a fixed priority: the value set by
 * interpolate(), then the raw reported value, then a distance inferred from the linked sky's
 * precipitation, mist and clouds. validate() writes the chosen result into this object's inherited
 * fields, so raw should be filled, or interpolate() called, before validating. When no source
 * gives a distance, the result is unlimited.
 */
package yo.lib.model.weather.model;

/**
 * Smart visibility applies default rules for missing data
 */
public class SmartVisibility extends Visibility {

	/**
	 * Used for any mist type other than fog or haze.
	 */
	private static float DEFAULT_EXPLICIT_MIST_VISIBILITY_M = 2000;

	public Visibility raw = new Visibility();
	public Visibility myInterpolated;
	private WeatherSky mySky;

	public SmartVisibility(WeatherSky sky) {
		 raw.clear();
		 myInterpolated = new Visibility(); 
		 myInterpolated.clear();
		 mySky = sky;
	}

	@Override
	public void clear() {
		super.clear();
		raw.clear();
		myInterpolated.clear();
	}

	public void set(SmartVisibility visibility) {
		super.set(visibility);
		// The interpolated value is copied, not shared, so a later interpolate()
		// on either object does not change what the other validates to.
		myInterpolated.set(visibility.myInterpolated);
		raw.set(visibility.raw);
	}
	
	/**
	 * With a mostly cloudy sky, raw values are capped at 4500 m. For example, raw 10000 gives
	 * 4500, raw 3000 stays 3000, and a raw value with no distance gives 4500.
	 */
	public void validate() {
		if (myInterpolated.isProvided()) {
			set(myInterpolated);
			return;
		}
		
		if (raw.isProvided()) {	
			if (mySky != null && "mostlyCloudy".equals(mySky.clouds.getValue())) {
				float distance = raw.getDistance();
				setDistance(Float.isNaN(distance) ? 4500 : Math.min(distance, 4500));
			}
			else {
				set(raw);
			}
		}
		else {
			float autoVisibility = autoVisibility();
			if (Float.isNaN(autoVisibility)) {
				setUnlimited(true);
			}
			else {
				setDistance(autoVisibility);
			}
		}
	}

	/**
	 * relValue 0 gives this object's distance and 1 gives start's. For example, this unlimited
	 * (50000) and start at 10000 with 0.5 gives 30000. The blend is stored in myInterpolated, and
	 * validate() then copies it into this object.
	 */
	public void interpolate(SmartVisibility start, float relValue) {
		float d = getDistance();
		float sd = start.getDistance();
		if (isUnlimited() && start.isUnlimited()) {
			// Only myInterpolated is marked here, and validate() is not called, so this object's
			// own value stays as it was until the next validate().
			myInterpolated.setUnlimited(true);
		}
		else {
			// An unlimited side is treated as 50000 m for interpolation
			float correctedD;
			float correctedSd;
			if (isUnlimited()) {
				correctedD = 50000;
			}
			else {
				correctedD = d;
			}
			if (start.isUnlimited()) {
				correctedSd = 50000;
			}
			else {
				correctedSd = sd;
			}
			
			myInterpolated.setDistance(correctedD + (correctedSd - correctedD)*relValue);
			validate();
		}
	}
	
	/**
	 * NaN, which validate() turns into unlimited, results from a null or errored sky or when no
	 * rule matches. Precipitation wins over mist, and mist wins over clouds.
	 */
	private float autoVisibility() {
		float result = Float.NaN;
		
		if (mySky != null && mySky.error == null) {
			Float r;

			r = findPrecipitationVisibility();
			if (!Float.isNaN(r)) {
				result = r;
			}
			else {
				r = findExplicitMistVisitility();
				if (!Float.isNaN(r)) {
					result = r;
				}
				else {
					String clouds = mySky.clouds.getValue();
					
					// Mostly cloudy decreases visibility a bit
					if ("mostlyCloudy".equals(clouds)) {
						result = 4500;
					}
					else if ("overcast".equals(clouds)) {
						result = 8000;
					}
				}
			}
		}
		
		return result;
	}

	private float findPrecipitationVisibility() {
		float result = Float.NaN;
		
		Precipitation p = mySky.precipitation;
		String type = p.mode;
		
		if ("no".equals(type)) {
			return result;			
		}
		else {
			// An unknown or missing intensity yields NaN, which passes control on to the mist
			// check.
			String intensity = p.intensity;
			
			if ("light".equals(intensity)) {
				result = 8000;
			}
			else if ("regular".equals(intensity)) {
				result = 4000;
			}
			else if ("heavy".equals(intensity)) {
				if ("rain".equals(type)) {
					result = 1000;
				}
				else {
					result = 1000;
				}
			}
			
			return result;
		}
	}


	private float findExplicitMistVisitility() {
		float result = Float.NaN;
		
		String mistType = mySky.mist.type;
		if (mistType == null) {
			return Float.NaN;
		}
		
		if ("fog".equals(mistType)) {
			result = 500;
		}
		else if ("haze" == mistType) {
			result = 2000;
		}
		else {
			result = DEFAULT_EXPLICIT_MIST_VISIBILITY_M;
		}
		
		return result;
	}
}
