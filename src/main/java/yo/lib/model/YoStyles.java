/*
 * Static lookup tables of precipitation styles, keyed by the names "light", "regular" and "heavy":
 * rain maps to a density and a drop opacity, snow maps to a density only.
 */
package yo.lib.model;

import java.util.HashMap;

public class YoStyles {
	public static class RainStyle {
		public float density;
		
		/**
		 * Opacity of rain drops.
		 */
		public float alpha; 
		
		public RainStyle(float density, float alpha) {
			this.density = density;
			this.alpha = alpha;
		}
	}
	
	public static final HashMap<String, RainStyle> RAIN = new HashMap<String, RainStyle>();
	public static final HashMap<String, Float> SNOW_DENSITIES = new HashMap<String, Float>();
	
	static {
		RAIN.put("light", new RainStyle(0.04f, 0.8f));
		RAIN.put("regular", new RainStyle(0.15f, 0.7f));
		// Drop opacity falls as density rises, from 0.04 density with 0.8 alpha up to 1 density
		// with 0.35 alpha.
		RAIN.put("heavy", new RainStyle(1, 0.35f));
		
		SNOW_DENSITIES.put("light", 0.1f);
		SNOW_DENSITIES.put("regular", 0.5f);
		SNOW_DENSITIES.put("heavy", 1.0f);
		
	}
}
