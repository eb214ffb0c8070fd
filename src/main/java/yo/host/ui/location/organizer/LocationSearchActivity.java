/*
 * Lets the user search for a location by text and hands the chosen location's normalized id and
 * name back to the caller as an OK result. A query, typed into the SearchView or delivered by an
 * ACTION_SEARCH intent, becomes an autocomplete URL, and a JsonLoadTask for it fills the list.
 * Tapping a row, or an ACTION_VIEW intent whose data is a suggestion's JSON, passes that
 * suggestion's geoname id and name to onSuggestionSelected. That method uses cached LocationInfo
 * when present, otherwise loads server info first, and only then sets the result and finishes.
 * Each load step swaps the list, progress container and error view; on a load error the retry
 * button calls the held event's error callback.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.host.ui.YoAppCompatActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.YoServer;

public class LocationSearchActivity extends YoAppCompatActivity {

	/**
	 * EXTRA_SERVER_URL and EXTRA_LANGUAGE are read from the launching intent; EXTRA_LOCATION_ID
	 * and EXTRA_NAME are put into the result intent.
	 */
	public static final String EXTRA_SERVER_URL = "extraServerUrl";
	public static final String EXTRA_LANGUAGE = "extraLanguage";
	public static final String EXTRA_LOCATION_ID = "extraLocationId";
	public static final String EXTRA_NAME = "extraName";

	private ImageView mySearchCloseButton;
	private Drawable mySearchCloseDrawable;
	/**
	 * Set by onSuggestionSelected and read when the info load finishes; the name also becomes the
	 * result's EXTRA_NAME.
	 */
	private String mySuggestedId;
	private String mySuggestedName;
	private View myErrorView;
	private Adapter myAdapter;
	private JsonLoadTask myInfoLoadTask;
	private LinearLayout myProgressContainer;
	private String myServerUrl;
	private String myLanguage;
	private JsonLoadTask mySuggestionsLoadTask;
	private SearchView mySearchView;
	/**
	 * Kept so the "Nothing was found" row can quote the query once the load finishes.
	 */
	private String myLastQuery;
	private ListView myListView;
	private Button myRetryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search);
		Toolbar toolbar = getActionBarToolbar();
		toolbar.setNavigationIcon(DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_up)));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateUpOrBack(LocationSearchActivity.this, null);
			}
		});
		mySearchView = (SearchView)findViewById(R.id.search_view);
		setupSearchView();

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Read before handleIntent below, so that a search intent delivered at launch already has
		// the server URL and language to build its request.
		myServerUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
		myLanguage = getIntent().getStringExtra(EXTRA_LANGUAGE);
		myAdapter = new Adapter(this, new ArrayList<Item>());
		myListView = (ListView)findViewById(R.id.search_list);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(onItemClick);

		myProgressContainer = (LinearLayout)findViewById(R.id.search_progress_container);
		myErrorView = findViewById(R.id.errorView);
		myErrorView.setVisibility(View.GONE);
		TextView label = (TextView)myErrorView.findViewById(R.id.label);
		label.setText(RsLocale.get("Error"));
		myRetryButton = (Button) findViewById(R.id.retryButton);
		myRetryButton.setText(RsLocale.get("Retry"));
		// Runs last because search and onSuggestionSelected touch the list, progress and error
		// views set up above.
		handleIntent(getIntent());
	}

	private void setupSearchView() {
		// get the searchable information
		final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

		// pass on the searchable information to the SearchView
		mySearchView.setSearchableInfo(searchableInfo);

		// Shows the search field expanded rather than as an icon.
		mySearchView.setIconified(false);
		try {
			// the close button is a private field of SearchView
			Field field = SearchView.class.getDeclaredField("d");
			field.setAccessible(true);
			// If the lookup throws, mySearchCloseButton stays null and onQueryTextChange skips all
			// close-button handling.
			mySearchCloseButton = (ImageView) field.get(mySearchView);
			mySearchCloseDrawable = mySearchCloseButton.getDrawable();
		}
		catch (Exception e) {
			D.severe("Error finding close button", e);
		}

		mySearchView.setQueryHint(RsLocale.get("Location Search"));

		mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override public boolean onQueryTextSubmit(String query) {
				search(query);
				// Returning true marks the submit as handled, so the SearchView does not launch
				// its own search intent; focus moves from the field to the results.
				mySearchView.clearFocus();
				myListView.requestFocus();
				return true;
			}

			@Override public boolean onQueryTextChange(String query) {
				// Empty text disables the close button and swaps in a transparent drawable; the
				// drawable saved in setupSearchView is put back once text returns.
				boolean enabled = query.length() != 0;
				if (mySearchCloseButton != null) {
					mySearchCloseButton.setEnabled(enabled);
					mySearchCloseButton.setImageDrawable(enabled ? mySearchCloseDrawable : getResources().getDrawable(R.drawable.transparent));
				}
				// Returning false leaves the SearchView's default handling of text changes in
				// place.
				return false;
			}
		});

		// Prefills the field from the launching intent; false means no submit here, as the search
		// itself runs from handleIntent.
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		mySearchView.setQuery(query, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls see the new intent rather than the one that
		// started the activity.
		setIntent(intent);
		handleIntent(getIntent());
	}

	private void handleIntent(Intent intent) {
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// A missing or empty query is ignored, leaving the current list as it is.
			if (query == null || "".equals(query)) return;
			search(query);
		}
		else if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			D.p("ACTION_VIEW");
			String dataString = intent.getDataString();
			JSONObject json = null;
			try {
				// The data string is the JSON of one suggestion row, as put into the intent-data
				// column by the suggestion provider.
				json = new JSONObject(dataString);
			}
			catch (JSONException e) {
				D.severe(e);
			}
			String geId = JsonUtil.getAttribute(json, "geoname_id");
			String id = LocationUtil.normalizeId(geId);
			String name = JsonUtil.getAttribute(json, "name");
			onSuggestionSelected(id, name);

		}

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the list and cancels any running suggestions task, so only the newest query's results
	 * fill the list. If no URL can be built, the list stays cleared without showing progress.
	 */
	private void search (String query) {
		myLastQuery = query;
		myAdapter.clear();
		if (mySuggestionsLoadTask != null) {
			D.severe("myLoadTask is not null");
			mySuggestionsLoadTask.cancel();
		}
		String url = composeLocationSearchUrl(query);
		if (url == null) return;
		hideContent();
		myErrorView.setVisibility(View.GONE);
		myProgressContainer.setVisibility(View.VISIBLE);
		mySuggestionsLoadTask = new JsonLoadTask(url);
		mySuggestionsLoadTask.onFinishSignal.add(onSuggestionsLoadFinish);
		mySuggestionsLoadTask.start();
	}

	/**
	 * For example, query "Paris" with language "en" gives
	 * term=Paris&max_response_count=100&lang=en after the path. Queries for which haveHieroglyph
	 * is true add min_term_length=1, and those for which haveExoticChars is true add
	 * respond_english_names.
	 */
	private String composeLocationSearchUrl (String query) {

		String enquery = null;
		try {
			enquery = URLEncoder.encode(query, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			D.severe(e);
			return null;
		}
		boolean js = StringUtil.haveHieroglyph(query);
		boolean englishize = StringUtil.haveExoticChars(query);
		int minTermLength = js ? 1 : -1;
		String url = myServerUrl + "/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=" + enquery;
		url += "&max_response_count=100";
		if (minTermLength != -1) url += "&min_term_length=" + minTermLength;
		if (englishize) url += "&respond_english_names";
		if (myLanguage != null) url += "&lang=" + myLanguage;
		return url;
	}


	private EventListener onSuggestionsLoadFinish = new SuggestionsLoadListener();

	/**
	 * A location already in LocationInfoCollection finishes at once; otherwise the server info is
	 * fetched and onInfoLoadFinish completes the choice.
	 */
	private void onSuggestionSelected (String locationId, String name) {
		mySuggestedId = locationId;
		mySuggestedName = name;
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null) {
			onLocationChoosen(locationId, info);
		}
		else {
			loadInfo(locationId);
		}
	}

	private void loadInfo (String locationId) {
		// Cancels any earlier info load, so only one is in flight and its finish handler sees the
		// task it expects.
		if (myInfoLoadTask != null) {
			myInfoLoadTask.cancel();
			myInfoLoadTask = null;
		}
		String url = YoServer.geti().locationServerUrl + "/cgi-bin/wimo/server/index.pl";
		url += "?request=world&id=" + locationId + "&version=2";
		url += "&lang=" + RsLocale.getLocaleLang(RsLocale.getLocale());
		myInfoLoadTask = new JsonLoadTask(url);
		myInfoLoadTask.onFinishSignal.add(onInfoLoadFinish);
		myInfoLoadTask.start();
		hideContent();
		myProgressContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * If the JSON cannot be parsed, info stays null and the overload below logs it and keeps the
	 * activity open.
	 */
	private void onLocationChoosen (String locationId, JSONObject json) {
		LocationInfo info = null;
		try {
			info = LocationInfoCollection.geti().readServerInfoFromJson(json);
		}
		catch (JSONException e) {
		}
		onLocationChoosen(locationId, info);
	}

	private void onLocationChoosen (String locationId, LocationInfo info) {

		// Without info no result is set, so the user stays on the search screen.
		if (info == null) {
			D.severeStackTrace("info is null, skipped");
			return;
		}

		locationId = LocationUtil.normalizeId(locationId);
		Intent intent = new Intent();
		intent.setClass(this, LocationSearchActivity.class);
		intent.putExtra(EXTRA_LOCATION_ID, locationId);
		intent.putExtra(EXTRA_NAME, mySuggestedName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}


	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick (AdapterView<?> av, View view, int pos, long id) {
			// The item's text holds the server row's JSON, as formatted by
			// SuggestionsLoadListener.
			Item item = myAdapter.getItem(pos);
			String str = item.text;
			JSONObject json = null;
			try {
				json = new JSONObject(str);
			}
			catch (JSONException e) {
				D.severe(e);
			}
			String locationId = JsonUtil.getAttribute(json, "geoname_id");
			locationId = LocationUtil.normalizeId(locationId);
			String name = JsonUtil.getAttribute(json, "name");
			onSuggestionSelected(locationId, name);
		}
	};


	/**
	 * Runs when the info task finishes. A cancelled task is detached and dropped. A transport
	 * error, or a server-side error found in the JSON, shows the error view. Success shows the
	 * list again and completes the choice.
	 */
	private EventListener onInfoLoadFinish = new EventListener() {

		@Override
		public void onEvent (Event event) {
			final TaskEvent e = (TaskEvent)event;
			myProgressContainer.setVisibility(View.GONE);
			if (myInfoLoadTask.isCancelled()) {
				myInfoLoadTask.onFinishSignal.remove(this);
				myInfoLoadTask = null;
				return;
			}

			Exception error = myInfoLoadTask.getError();
			if (error == null) {
				JSONObject json = myInfoLoadTask.getJson();
				error = YoServer.findServerSideError(json);
			}

			if (error != null) {
				// Holding the event keeps the task pending; the listener stays attached, so the
				// finish after a retry comes back here.
				e.hold();
				myErrorView.setVisibility(View.VISIBLE);
				final Exception finalError = error;
				myRetryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick (View v) {
						myErrorView.setVisibility(View.GONE);
						myProgressContainer.setVisibility(View.VISIBLE);
						e.errorCallback.call(finalError, true);
					}
				});
				return;
			}

			showContent();
			JSONObject json = myInfoLoadTask.getJson();
			myInfoLoadTask.onFinishSignal.remove(this);
			myInfoLoadTask = null;
			// The location object sits under "l" in the response; the suggestion's name replaces
			// the server's name before it is parsed.
			json = JsonUtil.getJson(json, "l");
			if (mySuggestedName != null) {
				JsonUtil.setAttribute(json, "name", mySuggestedName);
			}
			onLocationChoosen(mySuggestedId, json);
		}
	};

	/**
	 * Reads the task from mySuggestionsLoadTask. On error it keeps the listener and field in place
	 * so the retried task finishes here again. Otherwise it detaches, ignores cancelled tasks, and
	 * turns each array element into a list row.
	 */
	private class SuggestionsLoadListener implements EventListener {

		@Override
		public void onEvent (Event event) {
			final TaskEvent e = (TaskEvent)event;
			JsonLoadTask task = mySuggestionsLoadTask;
			myProgressContainer.setVisibility(View.GONE);
			final Exception error = task.getError();
			if (error != null) {
				D.p("onLoadFinish(), error...\n" + error.getMessage());
				e.hold();
				myErrorView.setVisibility(View.VISIBLE);
				myRetryButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick (View v) {
						myErrorView.setVisibility(View.GONE);
						myProgressContainer.setVisibility(View.VISIBLE);
						e.errorCallback.call(error, true);
					}
				});
				return;
			}
			mySuggestionsLoadTask.onFinishSignal.remove(this);
			mySuggestionsLoadTask = null;
			if (task.isCancelled())
				return;
			showContent();
			JSONArray arr = task.getJsonArray();
			// An empty result becomes a single message row, with id "error" and the message as its
			// text.
			if (arr.length() == 0) {
				String str = RsLocale.format("Nothing was found for \"{0}\"", myLastQuery);
				Item item = new Item(str, "error", str);
				myAdapter.add(item);
				return;
			}
			for (int i = 0, n = arr.length(); i < n; i++) {
				JSONObject json = null;
				try {
					// A malformed element stops the loop, but rows added before it stay in the
					// list.
					json = (JSONObject)arr.get(i);
					String geid = json.getString("geoname_id");
					String name = json.getString("value");
					String data = JsonUtil.format(json);
					Item item = new Item(name, geid, data);
					myAdapter.add(item);
				}
				catch (JSONException e2) {
					D.severe(e2);
					break;
				}
			}
		}

	}

	private void hideContent () {
		myListView.setVisibility(View.GONE);

	}

	private void showContent () {
		myListView.setVisibility(View.VISIBLE);
	}


	/**
	 * Rows use the location_search_list_item layout, and ArrayAdapter shows each Item's toString,
	 * that is, its name.
	 */
	private static class Adapter extends ArrayAdapter<Item> {
		public Adapter (Context context, List<Item> list) {
			super(context, R.layout.location_search_list_item, list);
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}

	/**
	 * Holds a display name, the geoname id (or "error" for the message row), and in text the row's
	 * JSON string.
	 */
	private static class Item {


		public String text;
		public String id;
		public String name;

		public Item (String name, String id, String data) {
			this.name = name;
			this.id = id;
			text = data;
		}

		@Override
		public String toString () {
			return name;
		}

	}
}
