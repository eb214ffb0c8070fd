/*
 * Text helpers for padding, script detection, hex output and capitalising.
 */
package rs.lib.util;

public class StringUtil {

	/**
	 * At least two digits, e.g. 5 gives "05".
	 */
	public static String zeroPad(int value) {
		// Negative values are left as they are: -5 gives "-5".
		return value < 10 && value >= 0 ? "0" + value : Integer.toString(value);
	}

	/**
	 * Whether the text has a Chinese, Japanese or Korean character.
	 */
	public static boolean haveHieroglyph(String s) {
		for (int i = 0; i < s.length(); i++) {
			Character.UnicodeScript script = Character.UnicodeScript.of(s.codePointAt(i));
			// Kana or hangul alone also count, so Japanese or Korean text is found even without
			// han characters.
			if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
					|| script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) return true;
		}
		return false;
	}

	/**
	 * Whether the text has a letter outside the Latin and Cyrillic scripts.
	 */
	public static boolean haveExoticChars(String s) {
		for (int i = 0; i < s.length(); i++) {
			int c = s.codePointAt(i);
			// Digits, spaces and punctuation are skipped; Greek or Arabic letters count as exotic.
			if (!Character.isLetter(c)) continue;
			Character.UnicodeScript script = Character.UnicodeScript.of(c);
			if (script != Character.UnicodeScript.LATIN && script != Character.UnicodeScript.CYRILLIC) return true;
		}
		return false;
	}

	public static String hex(long value) {
		return Long.toHexString(value);
	}

	public static String firstLetterUpperCase(String s) {
		if (s == null || s.length() == 0) return s;
		// Only the first character changes: "hello world" gives "Hello world", and null and ""
		// come back as they are.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}
}
