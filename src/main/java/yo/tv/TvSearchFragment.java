/*
 * Leanback search screen that turns typed or spoken text into location suggestions from a JSON
 * service and returns the chosen location to the calling activity. Query changes are debounced
 * through one Handler and one reusable runnable. After the delay, search builds a URL and starts a
 * JsonLoadTask whose finish listener fills the rows adapter. Clicking a suggestion finishes at
 * once when LocationInfoCollection already holds that location. Otherwise it pushes a
 * LocationInfoLoadFragment, whose finish listener parses the loaded JSON and sets the location id
 * and name as result extras. A failed load leaves an error row that keeps the task's error
 * callback so a click can retry.
 */
package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.RsUtil;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;

/**
 * TV location search fragment.
 */
public class TvSearchFragment extends SearchFragment implements SearchFragment.SearchResultProvider {
	/**
	 * Server URL and language are read from the launching intent in onCreate; location id and name
	 * are written to the result intent.
	 */
	public final static String EXTRA_SERVER_URL = "extraServerUrl";
	public final static String EXTRA_LANGUAGE = "extraLanguage";
	public final static String EXTRA_LOCATION_ID = "extraLocationId";
	public final static String EXTRA_NAME = "extraName";
	/**
	 * Pseudo location ids for rows that are not suggestions; the click listener compares against
	 * them to retry or to ignore the click.
	 */
	public final static String ID_ERROR = "error";
	public final static String ID_INFO = "info";
	/**
	 * Request code that lets onActivityResult pick out the speech recognizer's result.
	 */
	private static final int REQUEST_SPEECH = 0x10;
	private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;
	/**
	 * Each query change reposts the pending search, so a request goes out only after 300 ms
	 * without a further change.
	 */
	private static final int SEARCH_DELAY_MS = 300;
	private String myServerUrl;
	private String myLanguage;
	/**
	 * Kept only to build the "Nothing was found" message when results come back.
	 */
	private String mySearchQuery;
	/**
	 * myError and myErrorCallback are captured from a failed load so that clicking the error row
	 * can hand them back and retry.
	 */
	private Exception myError;
	private String mySuggestedId;
	/**
	 * Set when a suggestion is picked. It overrides "name" in the loaded JSON and becomes the
	 * EXTRA_NAME result.
	 */
	private String mySuggestedName;
	private JsonLoadTask mySuggestionsLoadTask;
	private TaskEvent.ErrorCallBack myErrorCallback;
	private ArrayObjectAdapter myRowsAdapter;
	/**
	 * Non-null while a location info load is running; onSuggestionSelected throws rather than
	 * start a second one.
	 */
	private LocationInfoLoadFragment myProgressFragment;
	/**
	 * Clearing the rows first also removes the "Loading..." row; then one error row, one info row,
	 * or one row per suggestion is added.
	 */
	private EventListener onSuggestionsLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			TaskEvent event = (TaskEvent)e;
			JsonLoadTask task = mySuggestionsLoadTask;
			Exception error = task.getError();
			myRowsAdapter.clear();
			if (error != null) {
				D.p("onLoadFinish(), error...\n" + error.getMessage());
				// On failure the listener stays attached and the task field is kept, so a retry
				// through the stored callback reports back here.
				event.hold();
				//error row is clickable and serves as button to retry
				Row row = new Row(new Item(ID_ERROR, RsLocale.get("Network error") + ". " + RsLocale.get("Click to try again."), null));
				myRowsAdapter.add(row);
				myErrorCallback = event.errorCallback;
				myError = error;
			}
			else {
				// Detached and nulled before the cancelled check, so even a cancelled task leaves
				// no reference for search() to cancel again.
				mySuggestionsLoadTask.onFinishSignal.remove(this);
				mySuggestionsLoadTask = null;
				if (task.isCancelled()) return;
				JSONArray array = task.getJsonArray();
				// An empty array yields one info row, and the loop below adds nothing.
				if (array.length() == 0) {
					Row row = new Row(new Item(ID_INFO, RsLocale.format("Nothing was found for \"{0}\"", mySearchQuery), null));
					myRowsAdapter.add(row);
				}
				
				int n = array.length();
				for (int i = 0; i < n; i++) {
					try {
						// Each element must carry "geoname_id" and "value"; text keeps the whole
						// object via JsonUtil.format so the click listener can parse it back.
						JSONObject object = (JSONObject)array.get(i);
						String locationId = object.getString("geoname_id");
						String name = object.getString("value");
						String text = JsonUtil.format(object);
						Row row = new Row(new Item(locationId, name, text));
						myRowsAdapter.add(row);
					}
					catch(JSONException j) {
						// One malformed element ends the loop, and rows already added stay
						// visible.
						D.severe(j);
						return;
					}
					
				}

				
			}
			
		}
	};
	
	/**
	 * Detaches and clears myProgressFragment before acting, so a new selection may start; a null
	 * locationInfoNode ends without a result.
	 */
	private EventListener onLocationInfoLoadFinish = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			myProgressFragment.onFinish.remove(this);
			String locationId = myProgressFragment.locationId;
			JSONObject jsonObject = myProgressFragment.locationInfoNode;
			myProgressFragment = null;
			if (jsonObject != null) {
				onLocationChoosen(locationId, jsonObject);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = RsLocale.get("Location Search");
		setTitle(" - " + title);
		// Either extra may be absent: a null language only drops the lang parameter, while the
		// server URL is concatenated into every request.
		myServerUrl = getActivity().getIntent().getStringExtra(EXTRA_SERVER_URL);
		myLanguage = getActivity().getIntent().getStringExtra(EXTRA_LANGUAGE);
		myRowsAdapter = new ArrayObjectAdapter(new LocationSearchRowPresenter());
		setSearchResultProvider(this);
		setOnItemViewClickedListener(new ItemViewClickedListener());
		// Only without RECORD_AUDIO does the fragment launch an external recognizer activity; its
		// answer arrives in onActivityResult under REQUEST_SPEECH.
		if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
			// SpeechRecognitionCallback is not required and if not provided recognition will be
			// handled using internal speech recognizer, in which case you must have RECORD_AUDIO
			// permission
			setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
				@Override
				public void recognizeSpeech() {
					try {
						Intent intent = getRecognizerIntent();
						startActivityForResult(intent, REQUEST_SPEECH);
					}
					catch (ActivityNotFoundException e) {
						D.severe("Cannot find activity for speech recognizer", e);
					}
				}
			});
		}
	}
	
	
	@Override
	public void onPause() {
		// Dropping the pending debounce and cancelling the load keeps a search from starting or
		// filling rows while paused.
		myDelayHandler.removeCallbacksAndMessages(null);
		if (mySuggestionsLoadTask != null) mySuggestionsLoadTask.cancel();
		super.onPause();
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_SPEECH:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// Hands the recognizer result to SearchFragment with submit set, which
						// ends up in onQueryTextSubmit.
						setSearchQuery(data, true);
						break;
				}
				break;
			default:
				break;
		}

	}
	@Override
	public ObjectAdapter getResultsAdapter() {
		return myRowsAdapter;
	}

	@Override
	public boolean onQueryTextChange(String newQuery) {
		// Rows are cleared on every change; an empty query schedules no new search.
		myRowsAdapter.clear();
		if (!TextUtils.isEmpty(newQuery)) {
			// The single runnable's query is overwritten and reposted. For example, "Par" then
			// "Pari" typed 100 ms apart send one request, for "Pari".
			myDelayedSearch.query = newQuery;
			myDelayHandler.removeCallbacks(myDelayedSearch);
			myDelayHandler.postDelayed(myDelayedSearch, SEARCH_DELAY_MS);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		myRowsAdapter.clear();
		// Submit goes through the same 300 ms delay instead of searching immediately.
		if (!TextUtils.isEmpty(query)) {
			myDelayedSearch.query = query;
			myDelayHandler.removeCallbacks(myDelayedSearch);
			myDelayHandler.postDelayed(myDelayedSearch, SEARCH_DELAY_MS);
		}
		return true;
	}

	/**
	 * Info and error rows count as results here too.
	 */
	public boolean hasResults() {
		return myRowsAdapter.size() > 0;
	}


	private boolean hasPermission(final String permission) {
		final Context context = getActivity();
		return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
			permission, context.getPackageName());
	}

	private void search(String query) {
		mySearchQuery = query;
		// A load still in flight is cancelled before the field is replaced by the new task.
		if (mySuggestionsLoadTask != null) {
			D.severe("myLoadTask is not null");
			mySuggestionsLoadTask.cancel();
		}
		String url = composeLocationSearchUrl(query);
		// If encoding fails, nothing is loaded and no "Loading..." row is shown.
		if (url == null) return;
		// Placeholder row that the finish listener removes when it clears the adapter.
		Row row = new Row(new Item(ID_INFO, RsLocale.get("Loading") + "...", null));
		myRowsAdapter.add(row);
		mySuggestionsLoadTask = new JsonLoadTask(url);
		mySuggestionsLoadTask.onFinishSignal.add(onSuggestionsLoadFinish);
		mySuggestionsLoadTask.start();
	}

	private String composeLocationSearchUrl(String q) {
		String query;
		try {
			query = URLEncoder.encode(q, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			D.severe(e);
			return null;
		}
		// Query flags tune the request: a hieroglyph lowers the minimum term length to 1, and
		// exotic characters ask for English names too.
		boolean hieroglyph = StringUtil.haveHieroglyph(q);
		boolean exotic = StringUtil.haveExoticChars(q);
		// hieroglyph queries are allowed to be a single character long
		int minLength = -1;
		if (hieroglyph) minLength = 1;
		// Example: q "new york" with language "en" gives
		// <server>/cgi-bin/...autocomplete?term=new+york&max_response_count=100&lang=en.
		String url = myServerUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + query;
		url += "&max_response_count=100";
		if (minLength != -1) url += "&min_term_length=" + minLength;
		if (exotic) url += "&respond_english_names";
		if (myLanguage != null) url += "&lang=" + myLanguage;
		return url;
	}
	
	private void onSuggestionSelected(String locationId, String name) {
		// A location already in the collection skips the network load and finishes the activity
		// straight away.
		LocationInfoCollection c = LocationInfoCollection.geti();
		LocationInfo info = c.get(locationId);
		if (info != null) {
			onLocationChoosen(locationId, info);
			return;
		}
		// Stored before the load starts so that onLocationChoosen can use the name after the
		// progress fragment finishes.
		mySuggestedId = locationId;
		mySuggestedName = name;
		if (myProgressFragment != null) {
			throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		}
		myProgressFragment = new LocationInfoLoadFragment();
		myProgressFragment.locationId = locationId;
		myProgressFragment.suggestedName = name;
		myProgressFragment.onFinish.add(onLocationInfoLoadFinish);
		// The progress fragment replaces main_dock and joins the back stack, so Back returns to
		// the search.
		getFragmentManager().beginTransaction()
		.replace(R.id.main_dock, myProgressFragment)
		.addToBackStack(null)
		.commit();
	}

	private void onLocationChoosen(String locationId, JSONObject json) {
		// The suggested name overrides the server's "name" before the JSON is parsed into a
		// LocationInfo.
		if (mySuggestedName != null) {
			JsonUtil.setAttribute(json, "name", mySuggestedName);
		}
		LocationInfo info = null;
		try {
			info = LocationInfoCollection.geti().readServerInfoFromJson(json);
		}
		catch(JSONException j) {
		}
		// A parse failure leaves info null, which the overload below logs and ignores.
		onLocationChoosen(locationId, info);
	}
	
	private void onLocationChoosen(String locationId, LocationInfo info) {
		if (info == null) {
			D.severeStackTrace("info is null, skipped");
			return;
		}
		// The id is normalized before it is returned; RESULT_OK plus finish ends the search
		// activity.
		locationId = LocationUtil.normalizeId(locationId);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_LOCATION_ID, locationId);
		intent.putExtra(EXTRA_NAME, mySuggestedName);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	/**
	 * Row header holding either a real location id or ID_ERROR/ID_INFO, the display name, and the
	 * suggestion JSON (null for error and info rows).
	 */
	private static class Item extends HeaderItem {
		public String name;
		public String locationId;
		public String text;
		
		public Item(String locationId, String name, String text) {
			super(name);
			this.name = name;
			this.locationId = locationId;
			this.text = text;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
	}
	
	private final class ItemViewClickedListener implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder,
			Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

			String id;
			Item vitem = (Item)item;
			// An error row retries the failed load through its stored callback and clears the
			// rows.
			if (RsUtil.equal(vitem.locationId, ID_ERROR)) {
				TvSearchFragment.this.myErrorCallback.call(TvSearchFragment.this.myError, true);
				TvSearchFragment.this.myRowsAdapter.clear();
			}
			else if (RsUtil.equal(vitem.locationId, ID_INFO)){
				// nothing
			}
			else {
				// For a suggestion row, the stored JSON is parsed back, and the id and name come
				// from its "geoname_id" and "name" attributes.
				JSONObject json = null;
				try {
					json = new JSONObject(vitem.text);
				} catch (JSONException e) {
					D.severe(e);
				}
				id = JsonUtil.getAttribute(json, "geoname_id");
				id = LocationUtil.normalizeId(id);
				String name = JsonUtil.getAttribute(json, "name");
				onSuggestionSelected(id, name);
			}
		}
	}
	
	
	/**
	 * One reused instance, so removeCallbacks can find and drop the pending search.
	 */
	private class DelayedSearchRunnable implements Runnable {
		public String query;

		@Override
		public void run() {
			TvSearchFragment.this.search(query);
		}
	}

	/**
	 * Bound to the Looper of the thread that constructs the fragment, so delayed searches run on
	 * that thread.
	 */
	private final Handler myDelayHandler = new Handler();
	private DelayedSearchRunnable myDelayedSearch = new DelayedSearchRunnable();
}
