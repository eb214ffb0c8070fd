/*
 * Deletes depth first, so each directory's contents are removed before its own delete.
 */
package yo.skyeraser.utils;

import java.io.File;

public class FileUtils {
	/** Deletes a file, or a directory with all it holds; returns false when something stays. */
	public static boolean deleteDirectory(File file) {
		// listFiles gives null for a plain file, which skips the loop.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		// A file already gone counts as deleted. The children's results are ignored, so a child
		// left behind shows only as this directory failing.
		return file.delete() || !file.exists();
	}
}
