/*
 * Holds per-locale string tables loaded from JSON assets and resolves keys against the current
 * locale, falling back to the "en" table and then to the key itself. syncLoadLocale reads an asset
 * and stores its string entries under a locale id; setLocale then chooses the active table, sets
 * the rtl and arabic flags and fires onChange. format builds on get to substitute numbered {n}
 * placeholders. The remaining helpers cut ids such as "en-US" down to a two-letter language and
 * test the system locale, which is stored apart from the app locale.
 */
package rs.lib.locale;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.RsUtil;

public class RsLocale {
	
	/**
	 * Dispatched with null at the end of each setLocale call, after ourLocale and the direction
	 * flags already hold their new values.
	 */
	public static Signal onChange = new Signal();
	/**
	 * Maps a locale id to its key/value table; readJson replaces any table already stored under
	 * the same id.
	 */
	private static HashMap<String, Map<String, String>> ourLocaleMap = new HashMap();
	private static String ourSystemLocale = "en_US";
	/**
	 * Starts as "en", so before setLocale runs, lookups read the same table the fallback uses.
	 */
	private static String ourLocale = "en";
	public static boolean rtl = false;
	public static boolean arabic = false;
	/**
	 * Only setLocale sets this, and nothing here clears it again.
	 */
	private static boolean ourIsLocaleSet = false;
	
	/**
	 * Built on first use by getLocaleIdToNameMap and then reused.
	 */
	private static Map<String, String> ourLocaleIdToNameMap;
	
	

	public static Map<String, String> findLocale(String localeId) {
		// Null when no table was loaded under localeId.
		return ourLocaleMap.get(localeId);
	}
	
	
	/**
	 * Gets localized string value by specified id.
	 * If value was not found, the id itself returned as the value.
	 */
	public static String get(String id) {
		String result = getRaw(id);
	
		// An empty value also counts as missing, so get("Monday") with no loaded tables returns
		// "Monday".
		if (TextUtils.isEmpty(result)) result = id;
		
		return result;
	}
	
	
	/**
	 * Gets raw string value by specified id, falling back to "en".
	 */
	public static String getRaw(String id) {
		String result = null;
		
		Map<String, String> map = ourLocaleMap.get(ourLocale);
		if (map != null) result = map.get(id);
			
		// An empty string in the current table falls through to "en" as well; with ourLocale "de"
		// and no "de" entry for a key, the "en" entry is returned if present.
		if (TextUtils.isEmpty(result)) {
			map = ourLocaleMap.get("en");
			if (map != null) result = map.get(id);
		}
		
		return result;
	}
	
	/**
	 * Returns formatted value by specified id and input arguments.
	 * Placeholders look like {0}, {1}, ...
	 */
	public static String format(String id, String... arguments)
	{
		// Walks the text one character at a time: a '{' sets scanIndex, digits after it collect in
		// memo, and '}' turns memo into an argument index. For example "{1} of {0}" with ("a",
		// "b") gives "b of a".
		String input = get(id);
		String memo = "";
		String result = "";
		int length = input.length();
		int index = 0;
		boolean scanIndex = false;
		for (int i = 0; i < length; i++)
		{
			String c = input.substring(i, i + 1);
			
			// A single non-digit character leaves value at -1, which marks "not a digit" below.
			int value = -1;
			try {
			 value = Integer.parseInt(c);
			} catch(NumberFormatException e) {
				
			}
			
			if (scanIndex)
			{
				if (value != -1)
				{
					memo = memo + value;
					continue;
				}
				else {
					if ("}".equals(c))
					{
						index = -1;
						try {
							index = Integer.parseInt(memo);
						} catch (NumberFormatException e) {
							
						}

						// The index must fall inside arguments; "{5}" with two arguments, or "{}"
						// where memo is empty and parses to -1, is logged and the placeholder
						// yields nothing.
						if ((index >= 0) && (index + 1 <= arguments.length))
						{
							result = result + arguments[index];
							memo = "";
							scanIndex = false;

							continue;
						}
						D.severe("Unexpected index value, index=" + index + ", arguments.length=" + arguments.length + ", key=" + id);
						scanIndex = false;
						
						continue;
					}
				}
			}
			
			// Reached outside a placeholder and for any non-digit other than '}' inside one: '{'
			// starts a new scan, and any other character is appended and ends scanning.
			if ("{".equals(c))
			{
				scanIndex = true;
			}
			else {
				result = result + c;
				scanIndex = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Sync load locale.
	 * @param libraryAssetPath path to asset library file
	 * @param localeId locale id
	 */
	public static void syncLoadLocale(String libraryAssetPath, String localeId) {
		
		JSONObject json = null;
		// Load and parse errors are only printed, leaving json null; the method never throws, and
		// the stored tables stay as they were.
		try {
			json = JsonUtil.loadFromAssets(libraryAssetPath);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json == null) {
			D.severe("locale was not found, path=" + libraryAssetPath);
		}
		else {
			try	{
				readJson(localeId, json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Sets current app locale.
	 */
	public static void setLocale(String locale) {
		ourLocale = locale;
		ourIsLocaleSet = true;

		String lang = getLocaleLang(locale);
		
		// rtl simply mirrors arabic, and both become true only for the languages "ar" and "fa";
		// "fa-IR" qualifies through getLocaleLang.
		arabic = RsUtil.equal(lang, "ar") ||  RsUtil.equal(lang, "fa");
		rtl = arabic;
		
		onChange.dispatch(null);
	}
	
	/**
	 * Gets current app locale, "en" by default.
	 */
	public static String getLocale() {
		return ourLocale;
	}

	public static void setSystemLocale(String systemLocale) {
		ourSystemLocale = systemLocale;
	}
	
	public static String getSystemLocale() {
		return ourSystemLocale;
	}
	
	public static String getLocaleLang(String locale) {
		// Only a hyphen at index 2 splits the id: "en-US" gives "en", while "chs" or "en_US" come
		// back unchanged; null and "" are returned as they are.
		if (locale == null || locale.equals("")) return locale;
		return locale.indexOf("-") == 2 ? locale.substring(0, 2) : locale;
	}
	
	/**
	 * Picks a supported locale id: the full id if known, else its 2-letter language, else null.
	 * @param locale Locale key, may be full (en-US) or 2-letter (en)
	 */
	
	public static String pickLocaleId(String locale) {
		// Tries the full id, then its language: "pt-BR" is not a key but "pt" is, so "pt" comes
		// back; "xx-YY" gives null.
		Map<String, String> map = getLocaleIdToNameMap();
		
		if (map.get(locale) == null) {
			locale = getLocaleLang(locale);
			if (map.get(locale) == null) {
				locale = null;
			}
		}
		
		return locale;
	}

	
	public static void readJson(String localeId, JSONObject json) throws JSONException {
		// The new table is built completely before put, so a JSONException while parsing leaves
		// any earlier table for localeId in place.
		Map<String, String> map = parseLocaleJson(json);
		
		ourLocaleMap.put(localeId, map);
	}
	
	private static Map<String, String> parseLocaleJson(JSONObject json) throws JSONException {
		Map<String, String> map = new HashMap();
		Iterator<String> iterator = json.keys();
		
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object item = json.get(key);
			
			// Values that are not strings, such as numbers, arrays or nested objects, are skipped,
			// so only flat string entries become keys.
			if (item instanceof String) {
				map.put(key, (String)item);
			}
		}
		
		return map;
	}
	
	public static boolean isUsEnglish() {
		// Checks the system locale, not the app locale, by exact case-sensitive comparison.
		return "en-US".equals(getSystemLocale());
	}
	
	public static boolean isUkEnglish() {
		String locale = getSystemLocale();
		return 
		"en-UK".equals(locale) ||
		"en-GB".equals(locale);
	}
	
	public static boolean isCisLanguage() {
		boolean b = false;
		String lang = getLocaleLang(getSystemLocale());
		if (lang != null) {
			// The language is lowercased after extraction, so a system locale of "RU-ru" yields
			// "ru".
			lang = lang.toLowerCase(Locale.getDefault());
			b = "ru".equals(lang) || "uk".equals(lang);
		}
		
		return b;
	}
	
	public static boolean isFinnish() {
		boolean b = false;
		String lang = getLocaleLang(getSystemLocale());
		
		if (lang != null) {
			lang = lang.toLowerCase(Locale.getDefault());
			b = "fi".equals(lang);
		}
		
		return b;
	}
	
	public static boolean isLocaleSet() {
		return ourIsLocaleSet;
	}
	
	public static Map<String, String> getLocaleIdToNameMap() {
		// The cached map is returned as is; it is built only while the field is still null.
		Map<String, String> map = ourLocaleIdToNameMap;
		
		if (map != null) return map;
		
		map = new HashMap();
		map.put("en","English");
		map.put("es","Español");
		map.put("ar","\u0627\u0644\u0639\u064e\u0631\u064e\u0628\u0650\u064a\u064e\u0651\u0629");
		map.put("fa","فارسی");
		map.put("bg","Български");
		map.put("id","Bahasa Indonesia");
		map.put("bs","Bosanski");
		map.put("ca","Català");
		map.put("et","Eesti");
		map.put("eu","Euskara");
		map.put("nl","Nederlands");
		map.put("de","Deutsch");
		map.put("sk","Slovak");
		map.put("cs","Čeština");
		map.put("da","Dansk");
		map.put("fr","Français");
		map.put("pl","Polski");
		map.put("hu","Magyar");
		map.put("sv","Svenska");
		map.put("it","Italiano");
		map.put("ja","日本語");
		map.put("ko","한국어");
		map.put("no","Norsk (Bokmål)");
		map.put("el","Ελληνικά");
		map.put("chs","中文 (简体)");
		map.put("cht","中文 (繁體)");
		map.put("tr","Türkçe");
		map.put("hr","Hrvatski");
		map.put("sr","Српски");
		map.put("mk","Македонски");
		map.put("si","Slovenčina");
		map.put("ru","Русский");
		map.put("uk","Українська");
		map.put("ro","Română");
		map.put("pt","Português");
		map.put("fi","Suomi");
		map.put("sq","Shqip");
		map.put("lv","Latviešu");
		map.put("lt","Lietuvių");
		ourLocaleIdToNameMap = map;
		
		return map;
	}
}
