package yo.lib.stage.landscape;

import java.util.HashMap;

import yo.lib.landscape.NativeLandscapes;

/**
 * Infos of the known landscapes by id; the native ones are made on first request from
 * NativeLandscapes, with their art under assets/landscape/<name>.
 */
public class LandscapeInfoCollection {
	public static final String NATIVE_DIR = "landscape";
	private static LandscapeInfoCollection ourInstance;
	private HashMap<String, LandscapeInfo> myMap = new HashMap<String, LandscapeInfo>();

	public static synchronized LandscapeInfoCollection geti() {
		if (ourInstance == null) ourInstance = new LandscapeInfoCollection();
		return ourInstance;
	}

	public synchronized LandscapeInfo get(String id) {
		LandscapeInfo info = myMap.get(id);
		if (info != null || id == null) return info;
		for (NativeLandscapes.Item item : NativeLandscapes.ALL) {
			LandscapeInfo li = NativeLandscapes.createInfo(NATIVE_DIR, item);
			if (li != null && id.equals(li.getId())) {
				myMap.put(id, li);
				return li;
			}
		}
		return null;
	}

	public synchronized void put(LandscapeInfo info) {
		myMap.put(info.getId(), info);
	}
}
