/*
 * Screen where the user arranges a list of location ids, picks a home location or switches to
 * device geo location, and returns the result to its caller. It is started for result with extras
 * for the ids, the home id, the geo location state and a required server script URL. done() packs
 * the reordered ids, home id, selected id and geo state back into the result and finishes. New
 * locations come from LocationSearchActivity or search suggestions: a known id is used at once,
 * and an unknown one is first fetched from the location server by a JsonLoadTask and registered in
 * LocationInfoCollection through onLocationChoosen. The list is a drag-sort list with a geo
 * location header at position 0, and each row and the header have a popup menu.
 * myPendingLocationRequestCode is set before each search or suggestion and decides whether the
 * chosen location becomes home or a list entry.
 */
package yo.host.ui.location.organizer;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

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

import yo.app.R;
import yo.host.Host;
import yo.host.ui.YoAppCompatActivity;
import yo.host.ui.location.LocationGlobalContext;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

public class LocationOrganizerActivity extends YoAppCompatActivity {
	public static final String EXTRA_SERVER_SCRIPT_URL="serverScriptUrl";
	public static final String EXTRA_SELECTED_ID="selectedId";
	public static final String EXTRA_SERVER_LOCATION_INFO_JSON_TEXT="serverLocationInfoJsonText";
	public static final String EXTRA_IDS="yo.app.ids";
	public static final String EXTRA_GEO_LOCATION_ID="geoLocationId";
	public static final String EXTRA_GEO_LOCATION_ENABLED = "geoLocationEnabled";
	public static final String EXTRA_HOME_ID = "homeId";
	public static final String EXTRA_GEO_LOCATION_INFO = "geoLocationInfo";
	public static final String EXTRA_SHOW_HOME = "showHome";
	public static final String EXTRA_SELECT_ON_CHOICE = "selectOnChoice";
	public static final String EXTRA_READ_ONLY = "readOnly";
	public static final String EXTRA_GLOBAL_LOCATION_CONTEXT = "globalLocationContext";
	/**
	 * These three static fields carry a search across instances. When ACTION_SEARCH or ACTION_VIEW
	 * reaches a new instance, onCreate stores the action and its query or data here and finishes.
	 * The instance that resumes replays them in onResume, and onPause clears the action so it is
	 * not replayed after the next pause.
	 */
	public static String ourHackBadDeviceSearchAction;
	public static String ourHackBadDeviceSearchQuery;
	public static String ourHackBadDeviceSearchViewData;
    /**
     * Request code for the fine location permission request. onGeoLocationToggle passes the
     * literal 1, which equals it, and onRequestPermissionsResult dispatches on it.
     */
    public static final int PRC_ATOMIC_LOCATION_PERMISSION = 1;
	private String myHomeId;
	private DragSortController myListController;
	private DragSortListView myListView;
	private String myServerScriptUrl;
	private LocationOrganizerAdapter myAdapter;
	private String mySelectedId;
	private String myGeoLocationId;
	private ArrayList<LocationOrganizerItem> myList;
	private View myGeoLocationView;
	private TextView myHomeNameTextView;
	private ImageButton myHomeInfoButton;
	private SwitchCompat myGeoLocationSwitch;
	
	/**
	 * Holds RC_LOCATION_SEARCH or RC_HOME_LOCATION_SEARCH for the location being resolved.
	 * onLocationChoosen reads it, possibly only after an asynchronous load, to decide between home
	 * and list entry.
	 */
	private int myPendingLocationRequestCode;
	/**
	 * At most one server info load is kept; loadInfo cancels the previous one and onDestroy
	 * cancels the current one.
	 */
	private JsonLoadTask myInfoLoadTask;
	private LinearLayout myProgressContainer;
	private View myErrorView;
	private Button myRetryButton;
	/**
	 * Id of a suggestion being fetched by loadInfo; onInfoLoadFinish passes it on together with
	 * mySuggestedName once the server answers.
	 */
	private String mySuggestedId;
	/**
	 * Request codes for startActivityForResult. The popup and home handlers pass the literals 1
	 * and 3, which equal RC_HOME_LOCATION_SEARCH and RC_PROPERTIES.
	 */
	public static final int RC_LOCATION_SEARCH = 0;
	public static final int RC_HOME_LOCATION_SEARCH = 1;
	public static final int RC_PROPERTIES = 3;
	/**
	 * Ids passed in by the caller; they seed myList in their given order.
	 */
	private ArrayList<String> myInitIds;
	private PopupMenu myItemPopupMenu;
	/**
	 * Tag of the view whose popup is open. It is a GeoLocationInfo for the header's info button,
	 * and otherwise the row's LocationOrganizerItem; the click and dismiss listeners read it.
	 */
	private Object myPopupItemTag;
	private TextView myCurrentLocationTextView;
	private LocationGlobalContext myLocationGlobalContext;
	private GeoLocationInfo myGeoLocationInfo;
    private String mySuggestedName;
    private SearchView mySearchView;
	/**
	 * The close button found by reflection and its original drawable, kept so onQueryTextChange
	 * can switch between that drawable and a transparent image.
	 */
	private ImageView mySearchCloseButton;
	private Drawable mySearchCloseDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String action = intent.getAction();
		// When started with a search or suggestion action, this instance only relays the request
		// through the static fields and finishes without building any UI. myAdapter then stays
		// null, so a later done() returns at once.
		if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			if (Intent.ACTION_SEARCH.equals(action)) {
				ourHackBadDeviceSearchQuery  = intent.getStringExtra(SearchManager.QUERY);
			}
			if (Intent.ACTION_VIEW.equals(action)) {
				ourHackBadDeviceSearchViewData = intent.getDataString();
			}
			ourHackBadDeviceSearchAction = action;
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		myServerScriptUrl = intent.getStringExtra(EXTRA_SERVER_SCRIPT_URL);
		myInitIds = intent.getStringArrayListExtra(EXTRA_IDS);
		myLocationGlobalContext = (LocationGlobalContext)intent.getSerializableExtra(EXTRA_GLOBAL_LOCATION_CONTEXT);
		myGeoLocationInfo = (GeoLocationInfo)intent.getSerializableExtra(EXTRA_GEO_LOCATION_INFO);

		myIsReadOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false);
		myIsSelectOnChoice = intent.getBooleanExtra(EXTRA_SELECT_ON_CHOICE, false);


		mySelectedId = intent.getStringExtra(EXTRA_SELECTED_ID);
		myGeoLocationId = intent.getStringExtra(EXTRA_GEO_LOCATION_ID);
		myIsGeoLocationEnabled = intent.getBooleanExtra(EXTRA_GEO_LOCATION_ENABLED, false);
		myHomeId = intent.getStringExtra(EXTRA_HOME_ID);

        // The server script URL extra is a precondition: without it the activity fails
        // immediately.
        if (myServerScriptUrl == null) throw new RuntimeException("myServerScriptUrl is null");
		setContentView(R.layout.location_organizer_layout);
		getActionBarToolbar().setNavigationIcon(android.support.v4.graphics.drawable.DrawableCompat.wrap(ContextCompat.getDrawable(this, R.drawable.ic_up)));

		mySearchView = (SearchView)findViewById(R.id.search_view);
		setupSearchView();

		myListView = (DragSortListView)findViewById(R.id.orginaizerList);
		// Single choice mode lets a row stay highlighted while its popup menu is open.
		setListViewChoiceMode(myListView,ListView.CHOICE_MODE_SINGLE);
		myListView.setOnItemClickListener(onItemClickListener);

		myGeoLocationView = getLayoutInflater().inflate(R.layout.geo_locaiton_layout, null);
		// The header is added before setAdapter and takes list position 0. For that reason the
		// dismiss listener adds one to an adapter position to get a list position.
		myListView.addHeaderView(myGeoLocationView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// initGeoView needs the inflated header. It also sets the switch while myAdapter is still
		// null, and onGeoLocationToggle ignores that call.
		initGeoView();

		myList = new ArrayList<LocationOrganizerItem>();
		if (myInitIds != null) {
            for (String id : myInitIds) {
                LocationOrganizerItem item = new LocationOrganizerItem(id);
                myList.add(item);
            }
        }

		myAdapter = new LocationOrganizerAdapter(this, myList);
		myAdapter.setOnInfoButtonClickListener(onInfoButtonClick);
		myListView.setAdapter(myAdapter);

		myListView.setDropListener(onDrop);
		myListView.setRemoveListener(onRemove);
		myListView.setDragScrollProfile(ssProfile);
		myListController = new DragSortController(myListView, 0, 2, 1);
		// One controller serves as both float view manager and touch listener. Remove is enabled
		// so rows can be removed through the list, which reports the removal to onRemove.
		myListController.setRemoveEnabled(true);
		myListController.setBackgroundColor(0);
		myListView.setFloatViewManager(myListController);
		myListView.setOnTouchListener(myListController);
		myListView.setDragEnabled(true);
		int idx = myInitIds.indexOf(mySelectedId);
		if (idx != -1) {
		}
		
		myProgressContainer = (LinearLayout)findViewById(R.id.search_progress_container);
		myErrorView = findViewById(R.id.errorView);
		// The error view stays hidden until onInfoLoadFinish reports a failure.
		myErrorView.setVisibility(View.GONE);

		TextView errorTextView = (TextView)myErrorView.findViewById(R.id.label);
		errorTextView.setText(RsLocale.get("Error"));
		
		myRetryButton = (Button)findViewById(R.id.retryButton);
		myRetryButton.setText(RsLocale.get("Retry"));

		FloatingActionButton fabButton = (FloatingActionButton)findViewById(R.id.fab);
		fabButton.setOnClickListener(onFabAction);

		// Moves focus from the search field to the list once setup is complete.
		mySearchView.clearFocus();
		myListView.requestFocus();
	}

	/**
	 * Connects the search view to this activity's searchable configuration and sends submitted
	 * queries to search(). The close button is shown only while the query is non-empty.
	 */
	private void setupSearchView() {
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		mySearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// setIconified(false) keeps the field expanded rather than collapsed to an icon.
		mySearchView.setIconified(false);

		// the close button is only reachable through a private SearchView field
		try {
			Field ff = SearchView.class.getDeclaredField("d");
			ff.setAccessible(true);
			mySearchCloseButton = (ImageView)ff.get(mySearchView);
			mySearchCloseDrawable = mySearchCloseButton.getDrawable();
			// The button starts disabled with a transparent image because the query is empty at
			// first.
			mySearchCloseButton.setEnabled(false);
			mySearchCloseButton.setImageDrawable(getResources().getDrawable(R.drawable.transparent));
		}
		catch (Exception e) {
			// A failed lookup is only logged. If it fails before mySearchCloseButton is assigned,
			// the field stays null and onQueryTextChange leaves the button alone.
			D.severe("Error finding close button", e);
		}

		mySearchView.setQueryHint(RsLocale.get("Location Search"));
		mySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Submitting clears focus and opens LocationSearchActivity for a regular, not
				// home, search.
				mySearchView.clearFocus();
				search(s, RC_LOCATION_SEARCH);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				boolean isEnabled = s.length() != 0;
				if (mySearchCloseButton != null) {
					mySearchCloseButton.setEnabled(isEnabled);
					mySearchCloseButton.setImageDrawable(isEnabled ? mySearchCloseDrawable : getResources().getDrawable(R.drawable.transparent));
				}
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (myInfoLoadTask != null) {
			// Cancels an unfinished info load before the activity goes away.
			myInfoLoadTask.cancel();
			myInfoLoadTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A search or suggestion delivered to this running instance is handled directly, unlike
		// the relay in onCreate.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			search(query, RC_LOCATION_SEARCH);
			return;
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			D.p("ACTION_VIEW, data=" + data);
			onSuggestionSelected(data);
		}
	}

	/**
	 * Handles a suggestion whose data string is a JSON object with geoname_id and name; the
	 * literal "error" is ignored. A parse failure is only logged, and the attribute lookups then
	 * run on a null object. The pending request code is always the regular one here.
	 */
	private void onSuggestionSelected(String data) {
		if ("error".equals(data)) return;
		myPendingLocationRequestCode = RC_LOCATION_SEARCH;
		JSONObject suggestionJson = null;
		try {
			suggestionJson = new JSONObject(data);
		}
		catch (JSONException e) {
			D.severe(e);
		}
		String id = LocationUtil.normalizeId(JsonUtil.getAttribute(suggestionJson, "geoname_id"));
		String locationName = JsonUtil.getAttribute(suggestionJson, "name");
		onSuggestionSelected(id, locationName);
	}

	@Override
	protected void onPause () {
		super.onPause();
		// Clearing the relayed action here limits its replay in onResume to the resumes that come
		// before this pause.
		ourHackBadDeviceSearchAction = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		D.p("LocationOrganizerActivity.onResume(), ourHackBadDeviceSearchAction=" + ourHackBadDeviceSearchAction);
		if (ourHackBadDeviceSearchAction != null) {
			if (Intent.ACTION_SEARCH.equals(ourHackBadDeviceSearchAction)) {
				search(ourHackBadDeviceSearchQuery, RC_LOCATION_SEARCH);
			}
			if (Intent.ACTION_VIEW.equals(ourHackBadDeviceSearchAction)) {
				onSuggestionSelected(ourHackBadDeviceSearchViewData);
			}
		}
		LocationManager locationManager = Host.geti().getModel().getLocationManager();
		// The listener is detached while the switch is synced, so this programmatic change does
		// not request permissions or open location settings. The switch is on only when both the
		// user's choice and the system location setting are enabled.
		myGeoLocationSwitch.setOnCheckedChangeListener(null);
		boolean isOn = myIsGeoLocationEnabled && locationManager.isAndroidGeoLocationEnabled();
		myGeoLocationSwitch.setChecked(isOn);
		myGeoLocationSwitch.setOnCheckedChangeListener(onGeoLocationToggle);
	}

	/**
	 * Opens LocationSearchActivity for result with the query, the location server URL and the
	 * locale language. requestCode comes back to onActivityResult to route the choice. If the
	 * server URL is unknown, nothing is started and the failure is logged.
	 */
	private void search(String query, int requestCode) {
		Intent intent = new Intent(this, LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		String locationServerUrl = YoServer.geti().locationServerUrl;
		if (locationServerUrl == null) {
			D.severeStackTrace("locationServerUrl is null, skipped");
			return;
		}
		intent.putExtra("extraServerUrl", locationServerUrl);
		intent.putExtra("extraLanguage", RsLocale.getLocaleLang(RsLocale.getLocale()));
		startActivityForResult(intent, requestCode);
	}

	private void hideContent () {
		// Hides the header and the list while a server load runs; showContent brings them back
		// only after a successful load.
		if (myGeoLocationView == null) throw new RuntimeException("myGeoLocationView is null, myServerUrl=" + myServerScriptUrl);
		myGeoLocationView.setVisibility(View.GONE);
		myListView.setVisibility(View.GONE);
	}

	private void showContent () {
		// The header reappears only when geo location is supported.
		myGeoLocationView.setVisibility(myIsGeoLocationSupported ? View.VISIBLE : View.GONE);
		myListView.setVisibility(View.VISIBLE);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@SuppressLint("NewApi")
	private void initGeoView() {
		View homeButton = myGeoLocationView.findViewById(R.id.home_bottom);
		homeButton.setOnClickListener(onHomeClick);

		String title = RsLocale.get("Current Location");
		myCurrentLocationTextView = (TextView)myGeoLocationView.findViewById(R.id.title_current_location);
		myCurrentLocationTextView.setText(title);
		myCurrentLocationTextView.setEnabled(myIsGeoLocationEnabled);
		myCurrentLocationTextView.setOnClickListener(onHomeClick);
		
		myHomeNameTextView = (TextView)myGeoLocationView.findViewById(R.id.name_home);
		updateHomeNameTextView();
		
		myGeoLocationView.findViewById(R.id.home_top).setOnClickListener(onHomeClick);
		
		myHomeInfoButton = (ImageButton)myGeoLocationView.findViewById(R.id.info_button);
		myHomeInfoButton.setOnClickListener(onGeoLocationInfoClickListener);
		myHomeInfoButton.setTag(myGeoLocationInfo);


		myGeoLocationSwitch = (SwitchCompat)myGeoLocationView.findViewById(R.id.switch_geo_location);
		myGeoLocationSwitch.setOnCheckedChangeListener(onGeoLocationToggle);
		LocationManager locationManager= Host.geti().getModel().getLocationManager();
		myGeoLocationSwitch.setChecked(myIsGeoLocationEnabled && locationManager.isAndroidGeoLocationEnabled());

	}

	/**
	 * Builds the popup for a header or row info button and records it with its tag. Any open popup
	 * is dismissed first, so only one exists at a time.
	 */
	private void showPopupMenuForView(View view) {
		Object tag = view.getTag();
		// isGeneric marks the header; any other tag is handled as a list item.
		boolean isGeneric = tag instanceof GeoLocationInfo;
		if (myItemPopupMenu != null) {
			myItemPopupMenu.dismiss();
			myItemPopupMenu = null;
			myPopupItemTag = null;
		}
		// For the header, the passed view is the info button itself, which findViewById returns
		// when its own id matches.
		View buttonView = view.findViewById(R.id.info_button);
		if (buttonView == null) throw new RuntimeException("buttonView is null");

		PopupMenu menu = new PopupMenu(LocationOrganizerActivity.this, buttonView);
		menu.getMenuInflater().inflate(R.menu.location_organizer_item_menu, menu.getMenu());
		Menu m = menu.getMenu();

		MenuItem removeMenuItem = m.findItem(R.id.remove);
		removeMenuItem.setTitle(RsLocale.get("Remove"));
		if (tag instanceof GeoLocationInfo) {
			removeMenuItem.setVisible(false);
		}


		MenuItem changeMenuItem = m.findItem(R.id.change);
		changeMenuItem.setTitle(RsLocale.get("Select a location"));
		// "change" is only offered for the home header while geo location is off
		boolean noChange = !(tag instanceof GeoLocationInfo && !myIsGeoLocationEnabled);
		if (noChange) {
			changeMenuItem.setVisible(false);
		}

		MenuItem propertiesMenuItem = m.findItem(R.id.properties);
		propertiesMenuItem.setTitle(RsLocale.get("Location Properties"));
		// For the header, properties are hidden when geo is on but no geo id is known, or when no
		// home id is known. Because && binds tighter than ||, geo on with geo id "g1" and a null
		// home id still hides the item.
		boolean noProperties = isGeneric && (myIsGeoLocationEnabled && myGeoLocationId == null || myHomeId == null);
		if (noProperties) {
			propertiesMenuItem.setVisible(false);
		}


		MenuItem setAsHomeMenuItem = m.findItem(R.id.set_as_home);
		setAsHomeMenuItem.setTitle(RsLocale.get("Set as Home"));
		// Set as Home is offered only for rows. The header keeps change (only while geo is off)
		// and properties.
		boolean noSetHome = isGeneric;
		if (noSetHome) {
			setAsHomeMenuItem.setVisible(false);
		}



		menu.setOnMenuItemClickListener(onPopupMenuItemClick);
		menu.setOnDismissListener(onPopupDismiss);
		
		if (!isGeneric) {
			// A row stays highlighted while its menu is open; onPopupDismiss unchecks it.
			int pos = myListView.getPositionForView(view);
			setListViewItemChecked(myListView, pos, true);
		}

		myItemPopupMenu = menu;
		myPopupItemTag = tag;
		menu.show();
	}
	
	/**
	 * Callers add the id, name and flags. The intent always carries the global context and the geo
	 * info.
	 */
	private Intent createPropertiesActivityIntent(final LocationOrganizerItem locationItem) {
		Intent intent = new Intent(LocationOrganizerActivity.this, LocationPropertiesActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("globalLocationContext", myLocationGlobalContext);
		intent.putExtra("geoLocationInfo", myGeoLocationInfo);
		return intent;
	}

	private void setGeoLocationEnabled(boolean isOn) {
		// Only a real change updates the title's enabled state, redraws the rows and refreshes the
		// home name, so repeating the same value does nothing.
		if (myIsGeoLocationEnabled != isOn) {
			myIsGeoLocationEnabled = isOn;

			myCurrentLocationTextView.setEnabled(isOn);

			myAdapter.notifyDataSetChanged();
			updateHomeNameTextView();
		}
	}

	/**
	 * Scans the adapter linearly by location id and returns the first match, or null.
	 */
	private LocationOrganizerItem findItemForId(String id) {
		int n = myAdapter.getCount();
		for (int i = 0; i < n; i++) {
			LocationOrganizerItem locationOrganizerItem = myAdapter.getItem(i);
			if (RsUtil.equal(locationOrganizerItem.locationId, id)) {
				return locationOrganizerItem;
			}
		}
		return null;
	}

	@Override
	public void onBackPressed () {
		// Back returns the edited list with no selected id.
		done(null);
	}

	/**
	 * Shows the geo location's name when geo is on, and otherwise the home's name. A null id,
	 * unknown info or a null name falls back to the localized "Home" followed by " ?".
	 */
	private void updateHomeNameTextView() {
		String homeId;
		if (myIsGeoLocationEnabled) {
			homeId = myGeoLocationId;
		}
		else {
			homeId = myHomeId;
		}

		LocationInfo homeInfo = null;
		if (homeId != null) {
			homeInfo = LocationInfoCollection.geti().get(homeId);
		}
		String nameText = homeInfo != null ? homeInfo.getName() : null;
		if (nameText == null) {
			nameText = RsLocale.get("Home") + " ?";
		}

		myHomeNameTextView.setText(nameText);
	}

	private void setAsHome(String id) {
		// Choosing a home turns geo location off. setChecked(false) also fires
		// onGeoLocationToggle, which may copy the geo id into myHomeId; the lines below then
		// replace it with id.
		setGeoLocationEnabled(false);
		myGeoLocationSwitch.setChecked(false);
		if (!RsUtil.equal(myHomeId, id)) {
			myHomeId = id;
			updateHomeNameTextView();
			myAdapter.notifyDataSetChanged();
		}
	}

	private void removeItem(LocationOrganizerItem item) {
		// Removes the item from the backing list the adapter was built on, then redraws.
		myList.remove(item);
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the result from the ids in current adapter order, the home id, the selected id, the
	 * geo flag and the geo info. Every listed id, and any selected id other than Location.ID_HOME,
	 * must have a LocationInfo, or it throws. A null adapter means the list was never built, so
	 * nothing is returned.
	 */
	private void done(String selectedId) {
		if (myAdapter == null) return;

		Intent intent = new Intent();
		intent.setClass(this, LocationOrganizerActivity.class);

		ArrayList<String> ids = new ArrayList<String>();
		int n = myAdapter.getCount();
		for (int i = 0; i < n; i++) {
			LocationOrganizerItem item = myAdapter.getItem(i);
			String id = item.locationId;
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) throw new RuntimeException("LocationInfo not found, locationId=" + id + ", selectedId=" + selectedId);
			ids.add(id);
		}

		intent.putStringArrayListExtra("ids", ids);
		intent.putExtra(EXTRA_HOME_ID, myHomeId);
        if (!(selectedId == null || Location.ID_HOME.equals(selectedId)) && LocationInfoCollection.geti().get(selectedId) == null)
            throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
        intent.putExtra("selectedId", selectedId);
		intent.putExtra(EXTRA_GEO_LOCATION_ENABLED, myIsGeoLocationEnabled);
		intent.putExtra(EXTRA_GEO_LOCATION_INFO, myGeoLocationInfo);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result intent is ignored. Search results carry extraLocationId and extraName,
		// properties results go to onPropertiesFinish, and any other code must carry server JSON
		// text.
		if (intent == null) return;
		if((requestCode == RC_LOCATION_SEARCH) || (requestCode == RC_HOME_LOCATION_SEARCH)) {
			// The code is stored first because onLocationChoosen may only run after an
			// asynchronous load.
			myPendingLocationRequestCode = requestCode;
			String id = intent.getStringExtra("extraLocationId");
			String name = intent.getStringExtra("extraName");
			onSuggestionSelected(id, name);
			return;
		}
		if (requestCode == RC_PROPERTIES) {
			onPropertiesFinish(intent);
			return;
		}
		
		String jsonText = intent.getStringExtra(EXTRA_SERVER_LOCATION_INFO_JSON_TEXT);
		if(jsonText == null) throw new RuntimeException("jsonText is null");
		
		JSONObject json = null;
		
		try {
			json = new JSONObject(jsonText);
		} catch (JSONException e) {
			D.severe(e);
		}
		
		onLocationChoosen(null, json);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PRC_ATOMIC_LOCATION_PERMISSION: {
				// an interrupted request delivers empty results
				boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				// On refusal, geo location is turned off and the switch is reset to match.
				if (!granted) {
					setGeoLocationEnabled(false);
					myGeoLocationSwitch.setChecked(false);
				}
				return;
			}

		}
	}

	/**
	 * Applies the properties screen's result. For geo location it takes the returned
	 * GeoLocationInfo, and a deleted listed item is removed. Otherwise the item's name is
	 * refreshed from LocationInfoCollection and the home label is updated.
	 */
	private void onPropertiesFinish(Intent intent) {
		String id = intent.getStringExtra("id");
		LocationOrganizerItem item = findItemForId(id);
		boolean isGeoLocation = intent.getBooleanExtra("isGeoLocation", false);
		if (isGeoLocation) {
			myGeoLocationInfo = (GeoLocationInfo)intent.getSerializableExtra("geoLocationInfo");
		}
		else if (item != null && intent.getBooleanExtra("isDeleted", false)) {
			Host.geti().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("removeLocation").setLabel("LocationProperties").build());
			removeItem(item);
			myAdapter.notifyDataSetChanged();
		}
		else {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) throw new RuntimeException("info not found, locationId=" + id + ", name=" + item.name);
			if (item != null) {
				item.name = info.getName();
			}
			updateHomeNameTextView();
			myAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Resolves a chosen location. With JSON, the server info is registered in
	 * LocationInfoCollection, and its id and server name replace the given id and name. Without
	 * JSON, the given id is used. The id is normalized, then routed to home or list by
	 * myPendingLocationRequestCode.
	 */
	private void onLocationChoosen(String id, JSONObject json) {
		if (json != null) {
			LocationInfo info = null;
			try {
				info = LocationInfoCollection.geti().readServerInfoFromJson(json);
			} catch (JSONException e) {
				D.severe(e);
				return;
			}
			id = info.getId();
			info.setName(info.getServerInfo().getName());
			
			if(info == null) {
				D.severe("LocationOrganizerActivity.onActivityResult(), info is null, skipped");
				return;
			}
		}
		
		id = LocationUtil.normalizeId(id);
		
		if(myPendingLocationRequestCode == RC_HOME_LOCATION_SEARCH) {
			Host.geti().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("setAsHome").setLabel("search").build());
			onHomeLocationChoosen(id);
		}
		else {
			onRegularLocationChoosen(id);
		}
	}

	/**
	 * Setting home from a search changes neither the list nor the geo state.
	 */
	private void onHomeLocationChoosen(String id) {
		myHomeId = id;
		updateHomeNameTextView();
	}

	/**
	 * Adds the id unless it is already listed, and makes it home when there is none. With no home
	 * it goes to the top; otherwise it goes before the first demo location, or to the end if there
	 * is none.
	 */
	private void onRegularLocationChoosen(String id) {
		boolean exists = null != findItemForId(id);
		if (!exists) {
			LocationOrganizerItem locationOrganizerItem = new LocationOrganizerItem(id);
			int n = myAdapter.getCount();
			int k;
			if(this.myHomeId == null) {
				k = 0;
			}
			else {
				// insert before the first demo location
				for(k = 0; k < n; k++) {
					LocationOrganizerItem item = myAdapter.getItem(k);
					LocationInfo info = LocationInfoCollection.geti().get(item.locationId);
					// Items without info are logged and passed over, so they never stop the scan.
					if(info == null) {
						D.severeStackTrace("info missing for " + item.locationId);
					}
					else {
						if(info.isDemo()) break;
					}
				}
			}
			// Example: with a home set and the list A, B (demo), C (demo), k stops at 1, giving A,
			// new, B, C.
			myAdapter.addItem(k, locationOrganizerItem);
		}

		if(this.myHomeId == null) {
			this.myHomeId = id;
			updateHomeNameTextView();
		}

		if (myAdapter.getCount() == 2) {
			View firstView = myListView.getChildAt(0);
			if (firstView == null) {
				D.severe("LocationOrganizerActivity.onActivityResult(), firstView is null, skipped");
				return;
			}
		}
		
		// With select-on-choice, the screen closes right away with the new id selected.
		if (myIsSelectOnChoice) {
			done(id);
		}
	}

    /**
     * Known ids are resolved at once. Unknown ones are remembered with their suggested name and
     * fetched, and onInfoLoadFinish continues from there.
     */
    private void onSuggestionSelected(String id, String name) {
        LocationInfo info = LocationInfoCollection.geti().get(id);
        if (info != null) {
            onLocationChoosen(id, null);
        } else {
            mySuggestedId = id;
			mySuggestedName = name;
			loadInfo(id);
        }
    }

    /**
     * Requests world info for id from the location server in the locale's language, replacing any
     * earlier load. While it runs, progress is shown and the content and any previous error are
     * hidden.
     */
    private void loadInfo(String id) {
		if (myInfoLoadTask != null) {
			myInfoLoadTask.cancel();
			myInfoLoadTask = null;
		}
		String url = YoServer.geti().locationServerUrl + "/cgi-bin/wimo/server/index.pl";
		url += "?request=world&id=" + id + "&version=2";
		String lang = RsLocale.getLocaleLang(RsLocale.getLocale());
		url += "&lang=" + lang;
		
		myInfoLoadTask = new JsonLoadTask(url);

		myInfoLoadTask.onFinishSignal.add(onInfoLoadFinish);
		myInfoLoadTask.start();
		hideContent();
		myErrorView.setVisibility(View.GONE);
		myProgressContainer.setVisibility(View.VISIBLE);
}
	
	private View.OnClickListener onInfoButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showPopupMenuForView(v);
		}
	};
	/**
	 * These flags are read from the extras in onCreate; the defaults apply when an extra is
	 * absent.
	 */
	private boolean myIsReadOnly = false;
	private boolean myIsSelectOnChoice = false;
	private boolean myIsGeoLocationSupported = true;
	/**
	 * The current geo choice: it decides which id the home label and the header's properties use,
	 * and done() returns it.
	 */
	private boolean myIsGeoLocationEnabled = false;
	private View.OnClickListener onFabAction = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The floating button opens an empty search for a new list location.
			LocationOrganizerActivity.this.search("", LocationOrganizerActivity.RC_LOCATION_SEARCH);
		}
	};
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// position 0 is the geo location header
			String locationId = LocationOrganizerActivity.this.myAdapter.getItem(position - 1).locationId;
			LocationOrganizerActivity.this.done(locationId);
		}
	};
	private View.OnClickListener onGeoLocationInfoClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			showPopupMenuForView(view);
		}
	};
	private PopupMenu.OnMenuItemClickListener onPopupMenuItemClick = new PopupMenu.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem menuItem)
		{
			boolean handled = false;
			int itemId = menuItem.getItemId();
			// The tag saved when the menu was shown separates header actions from row actions.
			Object tag = LocationOrganizerActivity.this.myPopupItemTag;
			if ((tag instanceof GeoLocationInfo)) {
				if (itemId != R.id.change) {
					if (itemId != R.id.properties) {
						return handled;
					}
					Intent intent = LocationOrganizerActivity.this.createPropertiesActivityIntent(null);
					// Properties need an id: the home id, or the geo info's location id when geo
					// is on. A missing id throws.
					String locationId = LocationOrganizerActivity.this.myHomeId;
					if (LocationOrganizerActivity.this.myIsGeoLocationEnabled) {
						locationId = LocationOrganizerActivity.this.myGeoLocationInfo.getLocationId();
					}
					if (locationId == null) {
						throw new RuntimeException("locationId is null, myGeoLocationInfo..." + String.valueOf(LocationOrganizerActivity.this.myGeoLocationInfo));
					}
					intent.putExtra("id", locationId);
					intent.putExtra("isGeoLocation", LocationOrganizerActivity.this.myIsGeoLocationEnabled);
					intent.putExtra("canDelete", false);
					// Code 3 is RC_PROPERTIES, so the result reaches onPropertiesFinish. canDelete
					// is false for the header.
					LocationOrganizerActivity.this.startActivityForResult(intent, 3);
				}
				else {
					// Code 1 is RC_HOME_LOCATION_SEARCH, so the place chosen becomes home.
					LocationOrganizerActivity.this.search("", 1);
				}
				return true;
			}
			LocationOrganizerItem item = (LocationOrganizerItem) tag;
			if (itemId == R.id.remove) {
				Host.geti().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("removeLocation").setLabel("popup").build());
				LocationOrganizerActivity.this.removeItem(item);
				LocationOrganizerActivity.this.myAdapter.notifyDataSetChanged();
				handled = true;

			} else if (itemId == R.id.properties) {
				Host.geti().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("popup").build());
				Intent intent = LocationOrganizerActivity.this.createPropertiesActivityIntent(item);
				intent.putExtra("id", item.locationId);
				intent.putExtra("name", item.name);
				intent.putExtra("canDelete", true);
				LocationOrganizerActivity.this.startActivityForResult(intent, 3);
				handled = true;

			} else if (itemId == R.id.set_as_home) {
				Host.geti().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("setAsHome").setLabel("popup").build());
				LocationOrganizerActivity.this.setAsHome(item.locationId);
				LocationOrganizerActivity.this.updateHomeNameTextView();
				handled = true;
			}
			return handled;
		}
	};
	private PopupMenu.OnDismissListener onPopupDismiss = new PopupMenu.OnDismissListener() {
		public void onDismiss(PopupMenu menu)
		{
			if ((LocationOrganizerActivity.this.myPopupItemTag instanceof LocationOrganizerItem))
			{
				LocationOrganizerItem item = (LocationOrganizerItem)LocationOrganizerActivity.this.myPopupItemTag;
				// list positions are shifted by the header view
				int position = 1 + LocationOrganizerActivity.this.myAdapter.getPosition(item);
				LocationOrganizerActivity.setListViewItemChecked(LocationOrganizerActivity.this.myListView, position, false);
			}
			// Clearing both fields lets the next showPopupMenuForView start from a clean state.
			LocationOrganizerActivity.this.myItemPopupMenu = null;
			LocationOrganizerActivity.this.myPopupItemTag = null;
		}
	};
	private View.OnClickListener onHomeClick = new View.OnClickListener() {

		public void onClick(View view)
		{
			// With geo off and no home yet, tapping home starts a home search instead of closing.
			// Otherwise the screen closes selecting Location.ID_HOME.
			if ((!LocationOrganizerActivity.this.myIsGeoLocationEnabled) && (LocationOrganizerActivity.this.myHomeId == null))
			{
				LocationOrganizerActivity.this.search("", 1);
				return;
			}
			LocationOrganizerActivity.this.done(Location.ID_HOME);
		}
	};
	private CompoundButton.OnCheckedChangeListener onGeoLocationToggle = new CompoundButton.OnCheckedChangeListener()
	{
		@SuppressLint({"NewApi"})
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			// A null adapter means the call comes from initGeoView during onCreate, before the
			// list exists, and it is ignored.
			if (LocationOrganizerActivity.this.myAdapter == null) {
				return;
			}
			boolean checked = LocationOrganizerActivity.this.myGeoLocationSwitch.isChecked();
			LocationOrganizerActivity.this.setGeoLocationEnabled(checked);
			if (checked) {
				// On API 23 and later, a missing fine location permission is requested; the answer
				// arrives in onRequestPermissionsResult under code 1.
				if (Build.VERSION.SDK_INT >= 23)
				{
					boolean granted = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
					if (!granted) {
						requestPermissions(new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 1);
					}
				}
				LocationManager locationManager = Host.geti().getModel().getLocationManager();
				boolean isAndroidGeoLocationEnabled = locationManager.isAndroidGeoLocationEnabled();
				// If system location is off, its settings screen is opened; a device without that
				// screen is silently passed over.
				if (!isAndroidGeoLocationEnabled) {
					try
					{
						Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						startActivity(intent);
					}
					catch (ActivityNotFoundException e)
					{
					}
				}
			}
			else if (LocationOrganizerActivity.this.myHomeId == null && LocationOrganizerActivity.this.myGeoLocationId != null)
			{
				// Turning geo off with no home adopts the geo location as home, so the home label
				// still names a place.
				LocationOrganizerActivity.this.myHomeId = LocationOrganizerActivity.this.myGeoLocationId;
			}
			LocationOrganizerActivity.this.updateHomeNameTextView();
		}
	};
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		public void drop(int from, int to) {
			// from and to are adapter positions reported by the drag-sort list. The moved item is
			// marked as no longer demo, so it no longer marks the insertion point used by
			// onRegularLocationChoosen.
			LocationOrganizerItem item = LocationOrganizerActivity.this.myAdapter.getItem(from);
			LocationOrganizerActivity.this.myAdapter.notifyDataSetChanged();
			LocationOrganizerActivity.this.myAdapter.remove(item);
			LocationOrganizerActivity.this.myAdapter.insert(item, to);
			String locationId = item.locationId;
			LocationInfo info = null;
			if (locationId != null)
			{
				info = LocationInfoCollection.geti().get(locationId);
			}
			if(info!=null)	info.setDemo(false);
		}
	};
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int position) {
			// A swipe removal goes straight to the adapter, without the popup menu.
			Host.geti().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Action").setAction("removeLocation").setLabel("swipe").build());
			LocationOrganizerItem item = LocationOrganizerActivity.this.myAdapter.getItem(position);
			LocationOrganizerActivity.this.myAdapter.remove(item);
		}
	};
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		// Auto-scroll speed while dragging, for the w passed by the list. Above 0.8 the speed
		// grows with the item count, so 5 items give 5 / 0.001 = 5000. Otherwise it is linear, so
		// w = 0.5 gives 5.
		public float getSpeed(float w, long t) {
			float f;
			if(w > 0.8F) {
				f = LocationOrganizerActivity.this.myAdapter.getCount() / 0.001F;
			}
			else {
				f = 10.0F * w;
			}
			return f;
		}
	};

	private EventListener onInfoLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			// Progress is hidden on every outcome.
			myProgressContainer.setVisibility(View.GONE);
			// A cancelled load only detaches this listener and drops the task.
			if (myInfoLoadTask.isCancelled()) {
				myInfoLoadTask.onFinishSignal.remove(this);
				myInfoLoadTask = null;
				return;
			}
			Exception error = myInfoLoadTask.getError();
			JSONObject json = null;
			// A transport error takes precedence; otherwise the JSON is checked for an error
			// reported by the server.
			if (error == null) {
				json = myInfoLoadTask.getJson();
				error = YoServer.findServerSideError(json);
			}
			if(error != null) {
				// On error the event is held and the content stays hidden. Retry shows progress
				// again and passes the error and true to the event's error callback.
				taskEvent.hold();
				myErrorView.setVisibility(View.VISIBLE);

				final Exception finalError = error;
				myRetryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myErrorView.setVisibility(View.GONE);
						myProgressContainer.setVisibility(View.VISIBLE);
						taskEvent.errorCallback.call(finalError, true);
					}
				});
				return;
			}

			showContent();
			myInfoLoadTask.onFinishSignal.remove(this);
			myInfoLoadTask = null;

		    // The location info sits under the "l" key. The suggestion's name, when known, is
		    // written into it before onLocationChoosen registers it.
		    JSONObject jsonZ = JsonUtil.getJson(json, "l");
		    if (mySuggestedName != null) {
		        JsonUtil.setAttribute(jsonZ, "name", mySuggestedName);
		    }
		    onLocationChoosen(mySuggestedId, jsonZ);
		    return;

		}
	};

	/**
	 * Static wrappers around the ListView choice calls, used from onCreate and the popup code.
	 */
	private static void setListViewChoiceMode(ListView listView, int value) {
		listView.setChoiceMode(value);
	}

	private static void setListViewItemChecked(ListView listView, int position, boolean checked) {
		listView.setItemChecked(position, checked);
	}
}
