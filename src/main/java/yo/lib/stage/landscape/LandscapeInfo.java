/*
 * Holds the metadata of one landscape and converts it to and from JSON; the static loadJson
 * methods parse a stream or file into a new instance and set the directory from which getPhotoUrl
 * and getMaskUrl build full paths. Tracked setters record changes in one pending
 * LandscapeInfoDelta through requestDelta and invalidate a deferred action. When that action runs,
 * validate hands the delta to onChange listeners as a "change" event, so several changes in a row
 * reach listeners as one event.
 */
package yo.lib.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.Range;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonData;
import rs.lib.json.JsonUtil;
import rs.lib.thread.DeferredAction;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

public class LandscapeInfo {
	/**
	 * Thrown by readJson when the required id or type attribute is missing; the message is "no_id"
	 * or "no_type".
	 */
	public static class LandscapeFormatException extends RuntimeException {
		public LandscapeFormatException (String text) {
			super(text);
		}

	}

	public static final String PICTURE_ID_PREFIX = "picture.";
	public static final String NATIVE_ID_PREFIX = "com.yowindow.";
	public static final String PHOTO_FILE_NAME = "photo.jpg";
	public static final String MASK_FILE_NAME = "mask.png";
	public static final String TYPE_PICTURE = "picture";
	public static final String TYPE_PLUGIN = "plugin";
	public static final String JSON_FILE_EXTENTION = "ywlj";
	public static final String ZIP_FILE_EXTENTION = "yla";
	public static final String THUMBNAIL_FILE_SUFFIX = ".thumbnail";
	private String myId = null;
	private String myType = null;
	private String myName = null;
	private Class<Landscape> myClass;
	private Range skyLevelRange;
	private Range portraitXRange;
	private String myUrl = null;
	private String myDirUrl = null;
	private String myPhotoPath = null;
	private String myMaskPath = null;
	/**
	 * -1 marks an unset level or size; readJson uses it for absent keys and writeJson skips
	 * horizonLevel when it is -1.
	 */
	private int myHorizonLevel = -1;
	private int myHudConflictLevel = -1;
	private int myWidth = -1;
	private int myHeight = -1;
	private boolean myWantSky = true;
	private boolean myIsComplete = false;

	/**
	 * Changes not yet dispatched; null when none are outstanding, created lazily by requestDelta
	 * and taken away by validate.
	 */
	private LandscapeInfoDelta myDelta = null;

	public LandscapeInfo () {
		super();
	}

	public Signal onChange = new Signal();
	private JsonData myOptions = new JsonData();

	public void saveJson (File file) throws IOException {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtil.save(file, json);
	}

	public void saveJson (OutputStream outputStream) {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtil.save(outputStream, json);
	}

	public static LandscapeInfo loadJson (String dirUrl, InputStream inputStream) throws IOException, JSONException {
		JSONObject json = JsonUtil.load(inputStream);
		LandscapeInfo info = new LandscapeInfo();
		info.readJson(json);
		// The directory is assigned after readJson, so it comes from the caller, not from the
		// "url" attribute that writeJson stores.
		info.myDirUrl = dirUrl;
		return info;
	}

	public static LandscapeInfo loadJson (File file) throws IOException, JSONException {
		JSONObject json = JsonUtil.load(file);
		LandscapeInfo info = new LandscapeInfo();
		info.readJson(json);
		info.myDirUrl = file.getAbsoluteFile().getParent();
		return info;
	}

	public String serializeToString () {
		JSONObject json = new JSONObject();
		writeJson(json);
		return JsonUtil.format(json);
	}

	/**
	 * Malformed text is logged and ignored, leaving the current fields unchanged; a missing id or
	 * type still throws from readJson.
	 */
	public void deserialize (String text) {
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			D.severe(e);
			return;
		}
		readJson(json);

	}

	/**
	 * Only id, type, name, directory, photo, mask, portraitXRange and a set horizon level are
	 * written; sizes, hudConflictLevel and skyLevelRange are read by readJson but not written
	 * here.
	 */
	public synchronized void writeJson (JSONObject json) {
		JsonUtil.setAttribute(json, "id", myId);
		JsonUtil.setAttribute(json, "type", myType);
		JsonUtil.setAttribute(json, "name", myName);
		JsonUtil.setAttribute(json, "url", myDirUrl);
		JsonUtil.setAttribute(json, "photo", myPhotoPath);
		JsonUtil.setAttribute(json, "mask", myMaskPath);

		if (portraitXRange != null) {
			JSONObject portraitXRangeJson = JsonUtil.requestEmptyNode(json, "portraitXRange");
			JsonUtil.setAttribute(portraitXRangeJson, "min", portraitXRange.getStart());
			JsonUtil.setAttribute(portraitXRangeJson, "max", portraitXRange.getEnd());
		}

		if (myHorizonLevel != -1) {
			JsonUtil.setAttribute(json, "horizonLevel", myHorizonLevel);
		}
	}

	public synchronized void readJson (JSONObject json) {
		if (json == null) return;
		myIsComplete = true;

		String id = JsonUtil.getAttribute(json, "id");
		// Both required attributes are checked before any other field is overwritten, so a
		// rejected document leaves the earlier values in place apart from myIsComplete.
		if (id == null) throw new LandscapeFormatException("no_id"); 
		String type = JsonUtil.getAttribute(json, "type");
		if (type == null) throw new LandscapeFormatException("no_type");

		myName = JsonUtil.getAttribute(json, "name");
		myId = id;
		myType = type;

		myPhotoPath = JsonUtil.getAttribute(json, "photo");
		myMaskPath = JsonUtil.getAttribute(json, "mask");
		myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
		myHudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
		myWidth = JsonUtil.getInt(json, "width", -1);
		myHeight = JsonUtil.getInt(json, "height", -1);

		skyLevelRange = parseRange(JsonUtil.getJson(json, "skyLevelRange"));
		portraitXRange = parseRange(JsonUtil.getJson(json, "portraitXRange"));
		myIsComplete = true;

		// One delta is requested for the whole read, so listeners get a single change event rather
		// than one per field.
		requestDelta();
	}

	public synchronized String getId () {
		return myId;
	}

	public synchronized void setId (String id) {
		// Unchanged values request no delta, so repeated identical calls cause no change event.
		if (!RsUtil.equal(myId, id)) {
			myId = id;
			requestDelta();
		}
	}

	public synchronized String getType () {
		return myType;
	}

	public synchronized void setType (String type) {
		if (!RsUtil.equal(myType, type)) {
			myType = type;
			requestDelta();
		}
	}

	public synchronized String getName () {
		return myName;
	}

	public synchronized void setName (String name) {
		if (!RsUtil.equal(myName, name)) {
			myName = name;
			requestDelta();
		}
	}

	public synchronized Class<Landscape> getLandscapeClass () {
		return myClass;
	}

	public synchronized void setLandscapeClass (Class<Landscape> landscapeClass) {
		myClass = landscapeClass;
		requestDelta();
	}

	/**
	 * Not tracked by the delta, so onChange is not notified; the same holds for the range, photo,
	 * mask and directory setters.
	 */
	public synchronized void setWantSky (boolean value) {
		myWantSky = value;
	}

	public synchronized boolean wantSky () {
		return myWantSky;
	}

	public synchronized int getWidth () {
		return myWidth;
	}

	public synchronized void setWidth (int width) {
		if (myWidth != width) {
			myWidth = width;
			requestDelta();
		}
	}

	public synchronized int getHeight () {
		return myHeight;
	}

	public synchronized void setHeight (int height) {
		if (myHeight != height) {
			myHeight = height;
			requestDelta();
		}
	}

	public synchronized Range getSkyLevelRange () {
		return skyLevelRange;
	}

	public synchronized void setPortraitXRange (Range portraitXRange) {
		this.portraitXRange = portraitXRange;
	}

	public synchronized Range getPortraitXRange () {
		return portraitXRange;
	}

	public synchronized JsonData getOptions () {
		return myOptions;
	}

	public synchronized void setPhotoPath (String photoPath) {
		myPhotoPath = photoPath;
	}

	public synchronized void setMaskPath (String maskPath) {
		myMaskPath = maskPath;
	}

	public void setUrl (String url) {
		myUrl = url;
	}

	public String getUrl () {
		return myUrl;
	}

	public synchronized void setDirUrl (String dirUrl) {
		myDirUrl = dirUrl;
	}

	public synchronized String getDirUrl () {
		return myDirUrl;
	}

	public synchronized String getPhotoUrl () {
		// Joins directory and relative path with a slash, e.g. "/data/land1" and "photo.jpg" give
		// "/data/land1/photo.jpg"; a null path gives null.
		return myPhotoPath == null ? null : myDirUrl + "/" + myPhotoPath;
	}

	public synchronized String getMaskUrl () {
		return myMaskPath == null ? null : myDirUrl + "/" + myMaskPath;
	}

	public synchronized void setHorizonLevel (int horizonLevel) {
		// Unlike the other tracked setters this one does not compare first: each call requests a
		// delta and sets its horizonLevel flag, even when the value is the same.
		myHorizonLevel = horizonLevel;
		requestDelta().horizonLevel = true;
	}

	public synchronized int getHorizonLevel () {
		return myHorizonLevel;
	}

	public synchronized int getHudConflictLevel () {
		return myHudConflictLevel;
	}

	/**
	 * Returns null when the node is missing or either bound reads as NaN; otherwise min and max
	 * become the range start and end.
	 */
	private synchronized Range parseRange (JSONObject json) {
		Range range = null;
		if (json != null) {
			float min = JsonUtil.getFloat(json, "min");
			float max = JsonUtil.getFloat(json, "max");
			if (!Float.isNaN(min) && !Float.isNaN(max)) {
				range = new Range(min, max);
			}
		}
		return range;
	}

	public synchronized void apply () {
		myValidateAction.apply();
	}

	/**
	 * Reuses the pending delta if one exists, so successive changes accumulate in one object, and
	 * invalidates the deferred validation; callers may set flags on the returned delta, as
	 * setHorizonLevel does.
	 */
	public synchronized LandscapeInfoDelta requestDelta () {
		if (myDelta == null) {
			myDelta = new LandscapeInfoDelta();
		}
		myValidateAction.invalidate();
		return myDelta;
	}

	public static String generateUid () {
		// Hex of the current time in milliseconds, so two calls within the same millisecond return
		// the same string.
		return StringUtil.hex(new Date().getTime());
	}

	private Runnable validate = new Runnable() {

		public void run () {
			synchronized (LandscapeInfo.this) {
				if (myDelta != null) {
					LandscapeInfoDelta delta = myDelta;
					// Clearing the field before dispatch means a change made by a listener starts
					// a fresh delta and another validation instead of joining the one being sent.
					myDelta = null;
					DeltaEvent e = new DeltaEvent("change", delta);
					onChange.dispatch(e);
				}

			}
		}
	};
	private DeferredAction myValidateAction =  new DeferredAction(validate, "Landscape.validate()");

	@Override
	public synchronized String toString () {
		return "id: " + myId + "\nname: " + myName + "\ntype: " + myType;
	}
}
