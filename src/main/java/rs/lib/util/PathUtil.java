/*
 * Helper for reading the extension of a path string.
 */
package rs.lib.util;

public class PathUtil {

	/**
	 * Text after the last dot of the file name, or null when the name has no dot.
	 */
	public static String getExtension(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last slash belongs to a folder name: "a.b/c" gives null, "x/y.png"
		// gives "png", and "y." gives "".
		if (dot == -1 || dot < path.lastIndexOf('/')) return null;
		return path.substring(dot + 1);
	}
}
