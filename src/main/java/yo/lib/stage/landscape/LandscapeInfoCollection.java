/*
 * Serves as one shared lookup that turns a landscape id into its info. A lookup checks the cache
 * map first, then builds the info of each native landscape in turn until one matches and caches
 * it, and otherwise reads a file or picture id. File results are not cached, so put() is the way
 * to keep one. All public methods lock on the instance.
 */
package yo.lib.stage.landscape;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.D;

import yo.lib.YoLibrary;
import yo.lib.landscape.NativeLandscapes;
import yo.lib.utils.IoUtils;

/**
 * Infos of the known landscapes by id; the native ones are made on first request from
 * NativeLandscapes, with their art under assets/landscape/<name>. Ids of landscape files and
 * imported photos are read from their files on each request.
 */
public class LandscapeInfoCollection {
	public static final String NATIVE_DIR = "landscape";
	private static LandscapeInfoCollection ourInstance;
	private HashMap<String, LandscapeInfo> myMap = new HashMap<String, LandscapeInfo>();

	public static synchronized LandscapeInfoCollection geti() {
		// Created lazily under the class lock, so concurrent first calls share one instance.
		if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
		return ourInstance;
	}

	public synchronized LandscapeInfo get(String id) {
		LandscapeInfo info = myMap.get(id);
		// A cached hit returns at once, and a null id returns whatever the map holds for null, so
		// the search below never calls equals on a null id.
		if (info != null || id == null) return info;
		// A miss builds the info of every native landscape and discards the ones that don't match.
		for (NativeLandscapes.Item item : NativeLandscapes.ALL) {
			LandscapeInfo li = NativeLandscapes.createInfo(NATIVE_DIR, item);
			if (li != null && id.equals(li.getId())) {
				myMap.put(id, li);
				return li;
			}
		}
		return loadFileInfo(id);
	}

	public synchronized void put(LandscapeInfo info) {
		// Replaces any info already held under the same id.
		myMap.put(info.getId(), info);
	}

	/**
	 * A .yla archive or a folder's .ywlj (read as LandscapeGallery reads them), or "picture." and
	 * the name of an imported photo in the picture cache; the info takes the id. Null when it can't
	 * be read.
	 */
	private LandscapeInfo loadFileInfo(String id) {
		LandscapeInfo info = null;
		InputStream is = null;
		try {
			// For a picture id, the rest of the id is the photo path inside the picture cache dir
			// on external storage; nothing is read from disk here.
			if (id.startsWith(LandscapeInfo.PICTURE_ID_PREFIX)) {
				info = new LandscapeInfo();
				info.setType(LandscapeInfo.TYPE_PICTURE);
				info.setDirUrl(Environment.getExternalStorageDirectory() + "/" + YoLibrary.landscapePictureCacheExternalStoragePath);
				info.setPhotoPath(id.substring(LandscapeInfo.PICTURE_ID_PREFIX.length()));
			} else if (id.endsWith("." + LandscapeInfo.ZIP_FILE_EXTENTION)) {
				ZipInputStream zis = new ZipInputStream(new FileInputStream(id));
				is = zis;
				ZipEntry entry;
				// Only the first entry ending in the json extension is parsed, with the archive
				// path as the info's dir; an archive without such an entry gives null.
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.getName().endsWith("." + LandscapeInfo.JSON_FILE_EXTENTION)) {
						info = LandscapeInfo.loadJson(id, zis);
						break;
					}
				}
			} else if (id.endsWith("." + LandscapeInfo.JSON_FILE_EXTENTION)) {
				File file = new File(id);
				is = new FileInputStream(file);
				// A folder info gets the folder that holds the json as its dir.
				info = LandscapeInfo.loadJson(file.getParent(), is);
			}
		} catch (Exception e) {
			// Any read or parse failure is logged and gives null, and finally still closes the
			// stream.
			D.severe(e);
			return null;
		} finally {
			IoUtils.closeSilently(is);
		}
		// An id with no picture prefix and no known extension also ends here as null.
		if (info == null) return null;
		// The info takes the id it was looked up by, so a later put() or get() with that id
		// matches it.
		info.setId(id);
		// Picture infos get PictureLandscape as their class, so the load task can instantiate
		// them.
		if (LandscapeInfo.TYPE_PICTURE.equals(info.getType())) info.setLandscapeClass((Class) PictureLandscape.class);
		return info;
	}
}
