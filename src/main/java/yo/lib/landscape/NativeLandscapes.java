/*
 * Holds the built-in landscape catalogue. Each Item pairs a landscape class with its metadata as
 * JSON text, and createInfo turns one Item into a LandscapeInfo whose resource directory is
 * derived from the landscape id. The id constants name the seven entries, IDS lists them in a
 * fixed order, and ALL carries one Item per id.
 */
package yo.lib.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.util.RsUtil;

import yo.lib.landscape.airport.AirportLandscape;
import yo.lib.landscape.oriental.OrientalLandscape;
import yo.lib.landscape.seaside.SeasideLandscape;
import yo.lib.landscape.town.TownLandscape;
import yo.lib.landscape.valley.ValleyLandscape;
import yo.lib.landscape.village.VillageLandscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.StubLandscape;

public class NativeLandscapes {
	/**
	 * Couples the class to instantiate with the JSON that describes it; the text is only parsed
	 * when createInfo is called.
	 */
	public static class Item {
		public Class landscapeClass;
		public String jsonText;
		
		public Item(Class cls, String jsonText) {
			landscapeClass = cls;
			this.jsonText = jsonText;
		}
	}
	
	public static final String ID_LANDSCAPE_SKY = "com.yowindow.sky";
	public static final String ID_LANDSCAPE_VALLEY = "com.yowindow.valley";
	public static final String ID_LANDSCAPE_VILLAGE = "com.yowindow.village";
	public static final String ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside";
	public static final String ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental";
	
	public static final String ID_LANDSCAPE_AIRPORT = "com.yowindow.airport";
	public static final String ID_LANDSCAPE_TOWN = "com.yowindow.town";
	
	/**
	 * The order here differs from that of ALL, so positions in the two arrays do not correspond.
	 */
	public static String[] IDS;
	static {
		IDS = new String[] {
				ID_LANDSCAPE_VALLEY,
				ID_LANDSCAPE_VILLAGE,
				ID_LANDSCAPE_SEASIDE,
				ID_LANDSCAPE_AIRPORT,
				ID_LANDSCAPE_ORIENTAL,
				ID_LANDSCAPE_TOWN,
				ID_LANDSCAPE_SKY,
		};
	}
	
	/**
	 * Each id in these JSON texts matches one of the constants above. Keys are unquoted, which the
	 * lenient org.json parser accepts, and the numeric values are quoted, so JSONObject stores
	 * them as strings.
	 */
	public static final Item[] ALL = new Item[] { 
				new Item(
					VillageLandscape.class, 
					"{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n" + 
					"   width:\"1280\", height:\"1280\", horizonLevel:\"1046\",\n" +
					"\tskyLevelRange: {min:\"-2000\", max:\"1000\"},\n" +
					"about:\"(C) Example Studio\nArt: Sam Porter\nProgramming: Max Turner\"\n" +
					"}"),

				new Item(
					TownLandscape.class, 
					"{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n" + 
	                "   width: \"1280\", height: \"1280\", horizonLevel: \"916\",\n" + 
	                "   hudConflictLevel : \"780\",\n" + 
	                "   skyLevelRange : {min: \"-1000\", max: \"640\"},\n" + 
					"   about: \"(C) Example Studio\nArt: Lena Hart, Sam Porter, Tom Reed\nProgramming: Max Turner\"\n" + 
					"}"),

				new Item(
					SeasideLandscape.class, 
					"{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n" + 
					"    width: \"1280\", height: \"1280\", horizonLevel: \"953\",\n" +
					"    skyLevelRange : {min: \"-2000\", max: \"1280\"},\n" +
					"    about: \"(C) Example Studio\nArt: Chris Vale, Sam Porter\nProgramming: Max Turner\"\n" +
					"}"),

				new Item(
					AirportLandscape.class, 
					"{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n" + 
					"   width: \"1280\", height: \"1280\", horizonLevel: \"1070\",\n" +
					"   skyLevelRange : {min: \"0\", max: \"1280\"},\n" +
					"   about: \"(C) Example Studio\nArt: Lena Hart, Sam Porter\nProgramming: Max Turner\"\n" +
					"}"),

					
				new Item(
					OrientalLandscape.class, 
					"{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n" + 
					"   width: \"1280\", height: \"1280\", horizonLevel: \"1060\",\n" +
					"   skyLevelRange : {min: \"0\", max: \"1280\"},\n" +
					"   about: \"(C) Example Studio\nArt: Lena Hart, Sam Porter\nProgramming: Max Turner\"\n" +
					"}"),
					
				new Item(
					ValleyLandscape.class, 
					"{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n" + 
					"   width: \"1280\", height: \"1280\", horizonLevel: \"1000\",\n" +
					"\tskyLevelRange : {min: \"-1000\", max: \"800\"},\n" +
					"\tportraitXRange: {min:\"213\", max=\"1066\"},\n" +
					"   about: \"(C) Example Studio\nArt: Sam Porter, Chris Vale\nProgramming: Max Turner\"\n" +
					"}"),
					
				new Item(
					StubLandscape.class, 
					"{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" + 
					"   width: \"1280\", height: \"1280\", horizonLevel: \"1060\",\n" +
					"   skyLevelRange : {min: \"213\", max: \"1280\"},\n" +
					"   about: \"(C) Example Studio\nArt: Sam Porter\nProgramming: Max Turner\"\n" +
					"}")
				};
	
	
	/**
	 * Returns null when the text does not parse, after passing the formatted stack trace to
	 * D.severe, so callers must handle a null result.
	 */
	public static LandscapeInfo createInfo(String resDirUrl, Item info) {
		LandscapeInfo li = new LandscapeInfo();
		JSONObject json;
		try {
			json = new JSONObject(info.jsonText);
		} catch (JSONException e) {
			D.severe(RsUtil.formatStackTrace(e));
			return null;
		}
		
		// The id, and so the directory below, comes from the JSON rather than from the Item's
		// class.
		li.readJson(json);
		li.setLandscapeClass(info.landscapeClass);
		String id = li.getId();
		String idPrefix = "com.yowindow.";
		String plugin = id;
		// For an id that starts with the prefix, the prefix's length is cut off: ID_LANDSCAPE_TOWN
		// yields plugin town and directory resDirUrl/town, while an id without the prefix is used
		// whole.
		if (plugin.indexOf(idPrefix) != -1) {
			plugin = plugin.substring(idPrefix.length());
		}
		
		// A resDirUrl that already ends in a slash would give a doubled separator.
		li.setDirUrl(resDirUrl + "/" + plugin);
		
		return li;
	}
}
