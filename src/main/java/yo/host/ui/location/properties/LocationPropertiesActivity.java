/*
 * Shows one location's properties as a list of clickable rows built from the launching intent. A
 * name click opens a rename dialog, and a station click starts StationListActivity, whose result
 * replaces the station and provider. Each edit applies the LocationInfo and invalidates Options
 * before the summaries are refreshed. Leaving by back, Up or the remove row always finishes with
 * RESULT_OK and the location's id, echoing the caller's geo extras.
 */
package yo.host.ui.location.properties;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.ui.PropertyListItem;

import yo.app.R;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;

/**
 * Properties of one location: its name, its weather station and, where "canDelete" allows, its
 * removal. The result carries "id", "isGeoLocation", "geoLocationInfo" and "isDeleted".
 */
public class LocationPropertiesActivity extends AppCompatActivity {
	/**
	 * Request code that lets onActivityResult recognise the station picker's answer.
	 */
	private static final int RC_STATION = 1;
	private String myId;
	private LocationInfo myInfo;
	private PropertyListItem myNameItem;
	private PropertyListItem myStationItem;
	private PropertyListItem myDeleteItem;
	private PropertyListAdapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myId = getIntent().getStringExtra("id");
		// The activity cannot work without an "id" extra naming a known location; a missing or
		// unknown id throws at once.
		myInfo = myId == null ? null : LocationInfoCollection.geti().get(myId);
		if (myInfo == null) throw new RuntimeException("LocationInfo not found, id=" + myId);
		setTitle(RsLocale.get("Location Properties"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.location_properties);

		ArrayList<PropertyListItem> items = new ArrayList<PropertyListItem>();
		myNameItem = new PropertyListItem(RsLocale.get("Name"), null);
		items.add(myNameItem);
		myStationItem = new PropertyListItem(RsLocale.get("Weather station"), null);
		items.add(myStationItem);
		// Without "canDelete" the remove row is never added and myDeleteItem stays null, so no
		// click can match it.
		if (getIntent().getBooleanExtra("canDelete", false)) {
			myDeleteItem = new PropertyListItem(RsLocale.get("Remove"), null);
			items.add(myDeleteItem);
		}
		myAdapter = new PropertyListAdapter(this, R.layout.property_item, items);
		ListView list = (ListView)findViewById(R.id.property_list);
		list.setAdapter(myAdapter);
		list.setOnItemClickListener(onItemClick);
		// Runs only after the adapter exists, since updateSummaries notifies it.
		updateSummaries();
	}

	private void updateSummaries() {
		myNameItem.summary = myInfo.getName();
		StationInfo station = myInfo.getStationInfo();
		// A null station means the choice is automatic, shown as "Auto".
		myStationItem.summary = station != null ? station.getName() : RsLocale.get("Auto");
		myAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows are matched by identity against the kept items, not by position, so the
			// optional remove row cannot shift the other cases.
			Object item = myAdapter.getItem(position);
			if (item == myNameItem) {
				openRenameDialog();
			} else if (item == myStationItem) {
				Intent intent = new Intent(LocationPropertiesActivity.this, StationListActivity.class);
				intent.putExtra(StationListActivity.EXTRA_LOCATION_ID, myId);
				// The picker gets the location's coordinates and the server script URL so it can
				// list stations for this place.
				intent.putExtra(StationListActivity.EXTRA_LATITUDE_ID, myInfo.getEarthPosition().getLatitude());
				intent.putExtra(StationListActivity.EXTRA_LONGITUDE_ID, myInfo.getEarthPosition().getLongitude());
				intent.putExtra(StationListActivity.EXTRA_SERVER_SCRIPT_URL, YoServer.geti().getServerScriptUrl());
				startActivityForResult(intent, RC_STATION);
			} else if (item == myDeleteItem) {
				done(true);
			}
		}
	};

	private void openRenameDialog() {
		final EditText edit = new EditText(this);
		edit.setText(myInfo.getName());
		new AlertDialog.Builder(this).setTitle(RsLocale.get("Name")).setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = edit.getText().toString().trim();
						// A name that is empty after trimming is ignored, and the dialog closes
						// with no change.
						if (name.length() == 0) return;
						myInfo.setName(name);
						myInfo.apply();
						Options.geti().invalidate();
						updateSummaries();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick that carries data changes anything; a cancelled picker leaves the
		// station as it was.
		if (requestCode != RC_STATION || resultCode != RESULT_OK || data == null) return;
		StationInfo station = null;
		String jsonText = data.getStringExtra(StationListActivity.EXTRA_STATION_JSON);
		String stationId = data.getStringExtra(StationListActivity.EXTRA_STATION_ID);
		// A confirmed result that lacks the JSON or the id, or whose JSON fails to parse (that
		// failure is logged), stores a null station, which the summary then shows as "Auto".
		if (jsonText != null && stationId != null) {
			try {
				// the station keeps the list's id ("pws:" for a personal one), as the list finds it again
				station = StationInfo.fromJson(new JSONObject(jsonText).put("id", stationId));
			} catch (JSONException e) {
				D.severe(e);
			}
		}
		myInfo.setStationInfo(station);
		// The provider id is taken from the result even when the station ends up null.
		myInfo.setCurrentProviderId(data.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID));
		myInfo.apply();
		Options.geti().invalidate();
		updateSummaries();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back reports a result with isDeleted false rather than cancelling, so the caller still
		// gets the id after renames or station changes.
		done(false);
	}

	private void done(boolean isDeleted) {
		Intent intent = new Intent();
		intent.putExtra("id", myId);
		// isGeoLocation and geoLocationInfo are copied unchanged from the launching intent into
		// the result.
		intent.putExtra("isGeoLocation", getIntent().getBooleanExtra("isGeoLocation", false));
		intent.putExtra("geoLocationInfo", (GeoLocationInfo)getIntent().getSerializableExtra("geoLocationInfo"));
		intent.putExtra("isDeleted", isDeleted);
		setResult(RESULT_OK, intent);
		finish();
	}
}
