/*
 * Holds the parameters for one server lookup, which ServerLocationInfoLoadTask reads to build its
 * URL and to decide whether a cached info will do.
 */
package yo.lib.model.location;

/**
 * Asks the server for a location's info by id, "auto" (by the caller's IP), or, with a null id,
 * by coordinates.
 */
public class ServerLocationInfoRequest {
	private String myId;
	/**
	 * Both are NaN until setCoordinates is called; they are used only when the id is null.
	 */
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private boolean myIsForceUpdate = false;

	public ServerLocationInfoRequest(String id) {
		// The id is normalized here, so the cache lookup and the URL both use the bare id.
		myId = LocationUtil.normalizeId(id);
	}

	public String getId() {
		return myId;
	}

	public void setCoordinates(float latitude, float longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	/**
	 * Loads from the server even when the info is already known.
	 */
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean getForceUpdate() {
		return myIsForceUpdate;
	}

	@Override
	public String toString() {
		return "id=" + myId + ", lat=" + myLatitude + ", lon=" + myLongitude + ", force=" + myIsForceUpdate;
	}
}
