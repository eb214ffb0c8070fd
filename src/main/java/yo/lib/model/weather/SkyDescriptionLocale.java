/*
 * Turns comma-separated English sky descriptions into localized text through RsLocale, caching
 * each input string in a static map that is cleared on locale change. Each token is parsed in a
 * fixed order: intensity prefix, qualifier prefix, a trailing "In Vicinity", a trailing Showers or
 * Drizzle, and finally the remaining phenomenon. The parts are then rebuilt in that same order.
 * All state, including the lazily built lookup maps, is static and shared by every caller.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

public class SkyDescriptionLocale {

	/**
	 * Text matched at the end of a token; the key below is used to look up its translation.
	 */
	public static String ourLastDescriptor = "In Vicinity";

	public static String ourLastDescriptorKey = "In Vicinity";

	private static HashMap<String, String> ourTextToLocalMap = new HashMap<String, String>();
	
	private static EventListener onLocaleChange;

	/**
	 * The locale listener is registered lazily on the first call. A null input gives null; since
	 * null is cached as the value, it is recomputed on every call.
	 */
	public static String get(String descr) {
		if (onLocaleChange == null) {
			onLocaleChange = new EventListener() {
				
				@Override
				public void onEvent(Event event) {
					ourTextToLocalMap.clear();
				}
			};
			RsLocale.onChange.add(onLocaleChange);
		}
		String result = ourTextToLocalMap.get(descr);
		if (result == null) {
			result = getImpl(descr);
			ourTextToLocalMap.put(descr, result);
		}
		return result;	
	}
	
	private static String getImpl(String descr) {
		if (descr == null) return descr;
		// For example, "Light Rain, Fog" splits into "Light Rain" and " Fog"; each is translated
		// on its own and joined with ", ".
		String[] strs = descr.split(",");
		String result = "";
		for (int i = 0; i < strs.length; i++) {
			String str = strs[i];		
			String localStr = getLocalToken(str);		
			if (!"".equals(result)) result += ", ";
			result += localStr;
		}
		return result;	
	}
	
	/**
	 * Trace of "Heavy Rain Showers In Vicinity": prefix0 takes "Heavy", leaving "Rain Showers In
	 * Vicinity"; no qualifier prefix matches; the descriptor is cut, leaving "Rain Showers";
	 * "Showers" is found at index 5 and cut, leaving "Rain"; Rain is then looked up. The result is
	 * the localized Heavy, Rain, Shower and In Vicinity, joined with spaces.
	 */
	private static String getLocalToken(String descr) {
		String token = descr.trim();
		
		String prefix0Str = null;		

		String prefixStr = null;
		
		String descriptor = null;
		String descriptorKey = null;
		
		String postfixStr = null;
		
		String phenomStr = null;
		
			// get prefix 0, check for light, heavy
			Map<String, String> prefix0Map = getPrefix0Map();
			// Matches only at the token start, and the first matching key in HashMap order wins. A
			// missing translation falls back to the English key.
			for (String key:prefix0Map.keySet()) {
				if (token.indexOf(key) == 0) {
					String value = prefix0Map.get(key);
					String localValue = RsLocale.get(value);
					if (localValue == null) localValue = key;
					prefix0Str = localValue;
					token = token.substring(key.length()).trim();
					break;
				}					
			}
	
			
			// get prefix, check for shallow, etc	
			Map<String, String> prefixMap = getPrefixMap();
			for (String key:prefixMap.keySet()) {
				if (token.indexOf(key) == 0) {
					String value = prefixMap.get(key);
					String localValue = RsLocale.get(value);
					if (localValue == null) localValue = key;
					prefixStr = localValue;
					token = token.substring(key.length()).trim();
					break;
				}					
			}
			
			// check for descriptor, like in vicinity
			int index = token.lastIndexOf(ourLastDescriptor);
			// The -1 guard matters when a token is one character shorter than the descriptor: the
			// difference is then -1, which equals a failed lastIndexOf.
			if (index == token.length() - ourLastDescriptor.length() && index != -1) {
				descriptorKey = ourLastDescriptorKey;
				descriptor = RsLocale.get(descriptorKey);
				token = token.substring(0, index).trim();
			}
					
			// check for postfix, like showers, etc
			if (!"Snow Showers".equals(token)) {
				Map<String, String> postfixMap = getPostfixMap();
				for (String key:postfixMap.keySet()) {
					index = token.lastIndexOf(key);
					// index != 0 keeps a bare "Showers" or "Drizzle" whole, so it is translated as
					// a phenomenon instead.
					if ((float)index == token.length() - key.length() && index != -1 && index != 0) {
						String value = postfixMap.get(key);
						postfixStr = RsLocale.get(value);
						token = token.substring(0, index).trim();
						break;					
					}
				}
			}
			
			
			Map<String, String> phenomMap = getPhenomMap();
			String phenomLocaleKey = phenomMap.get(token);
			// Whatever is left must exactly match a phenom key; otherwise it is logged and passed
			// through untranslated.
			if (phenomLocaleKey != null) {
				phenomStr = token;
				String txt = RsLocale.get(phenomLocaleKey);
				phenomStr = txt == null ? phenomStr : txt;
			} else {
				String msg = "LocalSkyDescription. Unexpected phenom: \"\", token: \"" + token + "\", key=" + phenomLocaleKey;             
				D.severe(msg);
				phenomStr = token;
			}
		
		// Rebuilt as prefix0, qualifier, phenomenon, postfix and descriptor, each separated by a
		// single space.
		String result = prefix0Str != null ? (prefix0Str + " ") : "";
		if (prefixStr != null) {
			result += prefixStr + " ";
		}
		result += phenomStr;
		if (postfixStr != null) result += (" " + postfixStr);
		if (descriptor != null) result += (" " + descriptor);
		return result;
	}
	
	private static Map<String, String> ourPrefix0;
	/**
	 * The keys are English text and the values are RsLocale keys; the map is built on first use.
	 */
	public static Map<String, String> getPrefix0Map() {
		if (ourPrefix0 == null) {
			ourPrefix0 = new HashMap<String, String>();
			Map<String, String> map = ourPrefix0;
			map.put("Light", "Light");
			map.put("Heavy", "Heavy");
		}
		return ourPrefix0;
	}
	
	
	private static Map<String, String> ourPrefix;
	public static Map<String, String> getPrefixMap() {
		if (ourPrefix == null) {
			ourPrefix = new HashMap<String, String>();
			Map<String, String> map = ourPrefix;
			map.put("Shallow", "Shallow");
			map.put("Partial", "Partial");
			map.put("Patches", "Patches");
			map.put("Freezing", "Freezing");
			map.put("Blowing", "Blowing");
			map.put("Low Drifting", "Low Drifting");
		}
		return ourPrefix;
	}
		
	private static Map<String, String> ourPostfix;
	public static Map<String, String> getPostfixMap() {
		if (ourPostfix == null) {
			ourPostfix = new HashMap<String, String>();
			Map<String, String> map = ourPostfix;
			map.put("Showers", "Shower");
			map.put("Drizzle", "Drizzle");
		}
		return ourPostfix;
	}

	private static Map<String, String> ourPhenom;
	public static Map<String, String> getPhenomMap() {
		if (ourPhenom == null) {
			ourPhenom = new HashMap<String, String>();
			Map<String, String> map = ourPhenom;
			// basic map
			map.put("Clear", "Clear");
			map.put("Fair", "Fair");
			map.put("Cloudy", "Cloudy");
			// Overcast shares the Cloudy translation.
			map.put("Overcast", "Cloudy");
			map.put("Rain", "Rain");
			map.put("Sleet", "Sleet");
			map.put("Snow", "Snow");
			map.put("Showers", "Shower");
			map.put("Hail", "Hail");
			map.put("Thunderstorm", "Thunderstorm");
			map.put("Fog", "Fog");
			map.put("Mist", "Mist");
			map.put("Smoke", "Smoke");
			map.put("Sand", "Sand");
			map.put("Haze", "Haze");
			map.put("Spray", "Spray");
			
			map.put("Drizzle", "Drizzle");
			map.put("Snow And Thunder", "Snow And Thunder");
			// Both spellings of thunder with rain share one locale key, as does "Rain And Thunder"
			// below.
			map.put("Thunderstorm Rain", "Rain And Thunder");
			map.put("Thunderstorms and Rain", "Rain And Thunder");
			
			// special case
			map.put("Sleet Showers", "Sleet Showers");
			map.put("Snow Showers", "Snow Showers");
			
			map.put("Partly Cloudy", "Partly Cloudy");
			map.put("Mostly Cloudy", "Mostly Cloudy");
			
			map.put("Showers With Thunder", "Shower With Thunder");
			map.put("Rain And Thunder", "Rain And Thunder");
			
			map.put("Snow Grains", "Snow Grains");
			map.put("Ice Crystals", "Ice Crystals");
			map.put("Ice Pellets", "Ice Pellets");
			map.put("Small Hail", "Small Hail");
			map.put("Unknown Precipitation", "Unknown Precipitation");
			map.put("Volkanic Ash", "Volkanic Ash");
			map.put("Widespread Dust Haze", "Widespread Dust Haze");
			map.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
			
			
			map.put("Scattered Clouds", "Scattered Clouds");
		}
		return ourPhenom;
	}
	
}
