/*
 * A content provider that answers search-suggestion queries with location matches fetched from the
 * suggestion server. query takes the URI's last path segment as the text, fetches up to 10
 * autocomplete matches synchronously over HttpURLConnection, and returns them in a MatrixCursor
 * with SearchManager suggestion columns. Each row carries its match's JSON as intent data. Errors
 * and empty results become one message row, except when the authority contains ".tv", where the
 * cursor stays empty. Insert, update, delete and getType do nothing; the server URL and language
 * come from the setters.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.util.StringUtil;

import yo.app.R;

/**
 * Provides location suggestions for the search dialog,
 * loaded from the location suggestion server.
 */
public class LocationSuggestionProvider extends ContentProvider {
	/** The app's authority; the TV's has ".tv" in it. */
	public static final String AUTHORITY = "yo.free.locationsuggestion";

	/**
	 * Set only through setServerUrl; query returns null while it is unset.
	 */
	private String myServerUrl;

	private String myLanguage;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The server URL and language are not set here. The host hands them on through setServerUrl
		// and setLanguage when it starts; query returns null until the URL is set.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		D.p("LocationSuggestionProvider.query()");
		
		final String[] COLUMNS = new String[] {
			BaseColumns._ID,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
			SearchManager.SUGGEST_COLUMN_CONTENT_TYPE	
		};

		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		String queryText = uri.getLastPathSegment();
		// Lowercased before encoding; the "Nothing was found" row quotes the original,
		// unlowercased segment instead.
		queryText = queryText.toLowerCase(Locale.getDefault());
		int p = uri.getAuthority().indexOf(".tv");
		boolean tv = p != -1;

		String enquery = null;
		try {
			enquery = URLEncoder.encode(queryText, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			D.severe(e);
			return null;
		}
		
		if (myServerUrl == null) {
			D.severeStackTrace("serverUrl is null");
			return null;
		}
		int minTermLength = StringUtil.haveHieroglyph(queryText) ? 1 : -1;
		// When haveHieroglyph is false, text of two characters or fewer returns an empty cursor
		// with no request; for example, "pa" gives no rows and "par" queries the server.
		if (minTermLength == -1 && queryText.length() <= 2) return cursor;
		String url = myServerUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + enquery;
		url += "&max_response_count=10";
		if (minTermLength != -1) url += "&min_term_length=" + minTermLength;
		if (myLanguage != null) url += "&lang=" + myLanguage;
		
		JSONArray arr = null;
		Exception error = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		boolean connected = false;
		try {
			RsSystemContext system = RsSystemContext.geti();
			// With no connection the request is skipped, and connected stays false, which picks
			// the "Network not available" text below.
			connected = system.isConnected();
			if (!connected) {
				error = new RuntimeException("No connection");
			}
			else {
				HttpURLConnection cnx = (HttpURLConnection)new URL(url).openConnection();
				// Both timeouts bound how long this blocking query can take: 2 s to connect, 5 s
				// per read.
				cnx.setReadTimeout(5000);
				cnx.setConnectTimeout(2000);
				cnx.connect();
				inputStream = new BufferedInputStream(cnx.getInputStream());
				outputStream = new ByteArrayOutputStream();
				copy(inputStream, outputStream);
				byte[] bytes = outputStream.toByteArray();
				try {
					String json = new String(bytes, "UTF-8");
					arr = new JSONArray(json);
					error = null;
				}
				catch (Exception e) {
					error = e;
				}
			}
		}
		catch (IOException e) {
			error = e;
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error != null) {
			if (!tv) {
				String text = RsLocale.get("Network error");
				if (!connected) text = RsLocale.get("Network not available");
				// Values follow the COLUMNS order: _ID "0", the message, an empty subtitle, intent
				// data "error", then the icon, card image and content type.
				cursor.addRow(new Object[] { "0", text, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
			}
			return cursor;
		}
		if (arr.length() == 0) {
			if (!tv) {
				String text = RsLocale.format("Nothing was found for \"{0}\"", uri.getLastPathSegment());
				cursor.addRow(new Object[] { "0", text, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
			}
		}
		else {
			for (int i = 0, n = arr.length(); i < n; i++) {
				try {
					JSONObject json = (JSONObject)arr.get(i);
					String geid = json.getString("geoname_id");
					String name = json.getString("name");
					String value = json.getString("value");
					String subtitle = "";
					// The subtitle is everything after the first ", " in value; for example,
					// "Paris, Ile-de-France, France" gives "Ile-de-France, France", while the
					// title comes from name.
					int k = value.indexOf(", ");
					if (k != -1) subtitle = value.substring(k + 2);
					Object[] row = new Object[] { geid, name, subtitle, JsonUtil.format(json), R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime" };
					cursor.addRow(row);
				}
				catch (JSONException e2) {
					D.severe(e2);
					// A malformed element ends the loop; rows added before it are still returned.
					break;
				}
			}
		}
		
		return cursor;
	}

	/**
	 * Copies in 4 KB chunks until read returns -1 at the end of the stream.
	 */
	private void copy(InputStream input, OutputStream output) throws IOException {
	    byte[] buffer = new byte[1024 * 4];
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
	        output.write(buffer, 0, n);
	    }
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	public void setServerUrl(String serverUrl) {
		myServerUrl = serverUrl;
	}
	
	public void setLanguage(String language) {
		myLanguage = language;
	}

}
