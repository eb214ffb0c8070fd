/*
 * Builds localized day and month name lists by passing English names through RsLocale.get, then
 * derives shorter forms by truncation, caching each list in static fields until resetLocales
 * clears them. The short-list getters call the long-list getters first, so the long list is filled
 * before it is truncated. Two-letter day names are looked up as keys of their own. Lists reflect
 * whatever locale RsLocale had when they were first built, so resetLocales must run after a locale
 * change for them to follow it.
 */
package rs.lib.locale;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;

public class TimeLocale {
	
	/**
	 * These English names double as lookup keys, so an untranslated key returns the English name;
	 * index 0 is Sunday.
	 */
	private static String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	private static String[] MONTH_NAMES = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	
	private static String[] TWO_LETTER_DAY_NAMES = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};
	
	private static List<String> ourLongMonthNames;
	private static List<String> ourShortMonthNames;
	public static List<String> ourLongDayNames;
	public static List<String> ourShortDayNames;
	public static List<String> ourTwoLetterDayNames;
	
	/**
	 * These hold the English values set here; the matching getters fill the name caches and then
	 * return these fields.
	 */
	private static String ourShortestMonthName = "May";
	private static String ourLongestMonthName = "December";
	public static String ourShortestDayName = "Wed";
	public static String ourLongestDayName = "Wednesday";
	
	
	public static List<String> getLongMonthNames() {
		if (ourLongMonthNames != null) return ourLongMonthNames;
		
		ourLongMonthNames = new ArrayList<String>();
		int n = MONTH_NAMES.length;
		for (int i = 0; i < n; i++) {
			String name = RsLocale.get(MONTH_NAMES[i]);
			ourLongMonthNames.add(name);
		}
		
		return ourLongMonthNames;
	}
	
	
	public static String getLongestMonthName() {
		getLongMonthNames();
		return ourLongestMonthName;
	}
	
	
	public static List<String> getShortMonthNames() {
		List<String> shortNames;
		List<String> longNames = getLongMonthNames();
		

		if (ourShortMonthNames != null) return ourShortMonthNames;
		
		shortNames = new ArrayList();
		
		for (String name: longNames) {
			// Names of three characters or fewer stay whole: "May" stays "May", while "September"
			// becomes "Sep".
			if (name.length() > 3) {
				name = name.substring(0, 3);
			}
			shortNames.add(name);
		}
		
		ourShortMonthNames = shortNames;
		
		return shortNames;
	}

	public static String getShortestMonthName() {
		getShortMonthNames();
		return ourShortestMonthName;
	}
	
	public static List<String> getLongDayNames() {
		List<String> result;
	
		if (ourLongDayNames != null) return ourLongDayNames;
		
		result = new ArrayList();
		
		int n = DAY_NAMES.length;
		for (int i = 0; i < n; i++) {
			String name = RsLocale.get(DAY_NAMES[i]);
			result.add(name);
		}
		
		ourLongDayNames = result;
		
		return ourLongDayNames;
		
	}
	
	public static String getLongestDayName() {
		getLongDayNames();
		return ourLongestDayName;
	}
	
	
	public static List<String> getShortDayNames() {
		List<String> shortNames;
		
		getLongDayNames();
		
		if (ourShortDayNames != null) return ourShortDayNames;
		
		shortNames = new ArrayList();
		
		for(String day: ourLongDayNames) {
			// Each short day name is the first three characters of the localized long name, e.g.
			// "Wednesday" gives "Wed".
			String name = day.substring(0, 3);
			shortNames.add(name);
		}
		
		ourShortDayNames = shortNames;
		
		return shortNames;
	}
	
	public static String getShortestDayName() {
		getShortDayNames();
		return ourShortestDayName;
	}
	
	public static List<String> getTwoLetterDayNames() {
		// Throws when D.beta is set and RsLocale.setLocale has not yet been called.
		if (D.beta && !RsLocale.isLocaleSet()) throw new RuntimeException("RsLocale is not set");
			getShortDayNames();
			 List<String> result;
			if (ourTwoLetterDayNames != null) return ourTwoLetterDayNames;
			result = new ArrayList();
			
			int n = TWO_LETTER_DAY_NAMES.length;
			for (int i = 0; i < n; i++) {
				String name = RsLocale.get(TWO_LETTER_DAY_NAMES[i]);
				result.add(name);
			}
			
			// Positions line up because both lists follow the Sunday-first order of the key
			// arrays.
			for (int i = 0; i < ourShortDayNames.size(); i++) {
				String s = ourShortDayNames.get(i);
				String local = result.get(i);
				if (local == null) {
					String name = s.substring(0, 2);
					result.set(i, name);
				}
			}
			
			ourTwoLetterDayNames = result;
			
			return ourTwoLetterDayNames;
		}
		
	public static void resetLocales() {
		// Clears only the cached lists, not the shortest and longest name fields; the next getter
		// call rebuilds them from RsLocale's current locale.
		ourShortDayNames = null;
		ourShortMonthNames = null;
		ourLongDayNames = null;
		ourLongMonthNames = null;
		ourTwoLetterDayNames = null;
	}
}
