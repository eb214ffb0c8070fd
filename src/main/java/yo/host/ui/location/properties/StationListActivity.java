/*
 * Lets the user pick a weather station for a saved location and returns the choice to the caller
 * as an activity result. The caller supplies a location id, a server script URL and optionally
 * coordinates. onCreate builds the list with a leading Auto row and, when both coordinates are
 * present, loadStations fetches station JSON from the script. onStationsLoadFinish then either
 * shows an error view with Retry, or appends one row per station and checks the row matching the
 * location's current station. A tap goes through onItemClick to onStationSelected, which puts the
 * provider id, station id and station JSON into the result intent and finishes.
 */
package yo.host.ui.location.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;

public class StationListActivity extends AppCompatActivity {
    public static final String EXTRA_LATITUDE_ID = "extraLatitudeId";
    public static final String EXTRA_LONGITUDE_ID = "extraLongitudeId";
    public static final String EXTRA_LOCATION_ID = "extraLocationId";
    public static final String EXTRA_SERVER_SCRIPT_URL = "extraServerScriptUrl";
    public static final String EXTRA_PROVIDER_ID = "extraProviderId";
    public static final String EXTRA_STATION_ID = "extraStationId";
    public static final String EXTRA_STATION_JSON = "extraStationJson";
    /**
     * Id of the Auto row; onStationSelected compares item ids against it to decide that no
     * specific station was chosen.
     */
    private static final String ID_DEFAULT = "";
    private ListView myListView;
    private Adapter myAdapter;
    private View myErrorView;
    private Button myRetryButton;
    private LinearLayout myProgressContainer;
    private JsonLoadTask myStationsLoadTask;
    private String myServerScriptUrl;
    /**
     * NaN marks a coordinate the intent did not supply; onCreate skips the load unless both
     * coordinates are real numbers.
     */
    private double myLatitude = Double.NaN;
    private double myLongitude = Double.NaN;
    private String myLocationId;
    private LocationInfo myInfo;

    /**
     * One list row. id is the key returned to the caller, prefixed for personal stations; summary
     * is shown under the title; json keeps the station's raw server object and stays null for the
     * Auto row.
     */
    private static class Item {
        public String id;
        public String title;
        public String summary;
        public JSONObject json;
        public Item(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Row adapter for Item, like PropertyListAdapter but with plain-text summaries and a summary
     * field that is hidden when there is none.
     */
    private static class Adapter extends ArrayAdapter<Item> {

        private int myResource;
        private LayoutInflater myInflater;

        public Adapter(Context context, int resource, List<Item> items) {
            super(context, resource, items);
            myResource = resource;
            myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = myInflater.inflate(myResource, parent, false);
            }
            Item i = getItem(position);
            TextView titleField = (TextView)v.findViewById(R.id.title);
            titleField.setText(i.title);
            TextView summaryField = (TextView)v.findViewById(R.id.summary);
            // Visibility is set on every bind because rows are recycled: a row that showed a
            // summary may be reused for an item without one. GONE lets such a row shrink to the
            // title alone.
            boolean hasSummary = i.summary != null;
            summaryField.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
            if (hasSummary) summaryField.setText(i.summary);
            v.setTag(i);
            return v;
        }
    }

        /**
         * Reads the intent extras and fails fast if the location id or the script URL is missing.
         * It then wires up the list, progress and error views and adds the Auto row before any
         * server data, so that row always sits at position 0.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.station_list);
            myLatitude = getIntent().getDoubleExtra(EXTRA_LATITUDE_ID, Double.NaN);
            myLongitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE_ID, Double.NaN);
            myLocationId = getIntent().getStringExtra(EXTRA_LOCATION_ID);
            if (myLocationId == null) throw new RuntimeException("locationId missing");
            // The location's info supplies the screen title here and, after loading, the currently
            // chosen station.
            myInfo = LocationInfoCollection.geti().get(myLocationId);
            myServerScriptUrl = getIntent().getStringExtra(EXTRA_SERVER_SCRIPT_URL);
            if (myServerScriptUrl == null) throw new RuntimeException("myServerScriptUrl is null");
            setTitle(myInfo.getName() + " / " + RsLocale.get("Weather station"));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            myAdapter = new Adapter(this, R.layout.station_item_layout, new ArrayList<Item>());
            myListView = (ListView)findViewById(R.id.station_list);
            myListView.setAdapter(myAdapter);
            myListView.setOnItemClickListener(onItemClick);
            myProgressContainer = (LinearLayout)findViewById(R.id.progress_container);

            myErrorView = findViewById(R.id.errorView);
            myErrorView.setVisibility(View.GONE);
            TextView label = (TextView)myErrorView.findViewById(R.id.label);
            label.setText(RsLocale.get("Error"));
            myRetryButton = (Button)findViewById(R.id.retryButton);
            myRetryButton.setText(RsLocale.get("Retry"));

            Item defaultStation = new Item(ID_DEFAULT, RsLocale.get("Auto"));
            defaultStation.summary = RsLocale.get("We recommend");
            myAdapter.add(defaultStation);

            // Without both coordinates no request is made and the list offers only Auto; for
            // example, a missing longitude stays NaN and loadStations is skipped.
            if (!(Double.isNaN(myLatitude) || Double.isNaN(myLongitude))) loadStations();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        /**
         * Below Honeycomb this returns null, which leaves view creation to the inflater's own
         * default path; from Honeycomb on, the superclass handles it.
         */
        @Override
        @SuppressLint("NewApi")
        public View onCreateView(View arg0, String arg1, Context arg2, AttributeSet arg3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return super.onCreateView(arg0, arg1, arg2, arg3);
            }
            return null;
        }

        /**
         * Starts one station request and cancels any earlier task, so only the latest task is
         * followed. The list stays hidden behind the progress indicator until onStationsLoadFinish
         * runs.
         */
        private void loadStations() {
            if (myStationsLoadTask != null) {
                D.severe("myLoadTask is not null");
                myStationsLoadTask.cancel();
            }
            // For example, a script URL S with latitude 55.5 and longitude 37.25 gives
            // S?request=station_list&lat=55.5&lon=37.25, with the doubles in Java's default string
            // form.
            String url = myServerScriptUrl + "?request=station_list" + "&lat=" + myLatitude + "&lon=" + myLongitude;
            hideContent();
            myProgressContainer.setVisibility(View.VISIBLE);
            myStationsLoadTask = new JsonLoadTask(url);
            myStationsLoadTask.onFinishSignal.add(onStationsLoadFinish);
            myStationsLoadTask.start();
        }

        /**
         * Runs when the task finishes. It reads the task from the field rather than from the
         * event, so it relies on myStationsLoadTask still naming the task that fired.
         */
        private EventListener onStationsLoadFinish = new EventListener() {

            @Override
            public void onEvent(Event event) {
                final TaskEvent te = (TaskEvent)event;
                final JsonLoadTask task = myStationsLoadTask;
                myProgressContainer.setVisibility(View.GONE);
                Exception error = task.getError();
                // On error the listener and the task field are kept, so a later finish signal
                // reaches this same listener. The event is held, and Retry swaps the error view
                // for the progress indicator before handing the error back through the event's
                // error callback with true.
                if (error != null) {
                    D.p("onLoadFinish(), error...\n" + error.getMessage());
                    te.hold();
                    myErrorView.setVisibility(View.VISIBLE);
                    final Exception finalError = error;
                    myRetryButton.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            myErrorView.setVisibility(View.GONE);
                            myProgressContainer.setVisibility(View.VISIBLE);
                            te.errorCallback.call(finalError, true);
                        }});
                            }
                else {
                    // On success the listener is detached and the field cleared, so the next
                    // loadStations starts without cancelling anything.
                    myStationsLoadTask.onFinishSignal.remove(this);
                    myStationsLoadTask = null;

                    // A cancelled task leaves the list hidden and unchanged; only a completed load
                    // fills and reveals it.
                    if (!task.isCancelled()) {
                        JSONObject json = task.getJson();
                        // The location's current station id, if any, is compared below with each
                        // row id to find the row to check.
                        String checkedStationId = null;
                        StationInfo stationInfo = myInfo.getStationInfo();
                        if (stationInfo != null) {
                            checkedStationId = stationInfo.getId();
                        }
                        JSONArray jarray = JsonUtil.getArray(json, "station");
                        int n = 0;
                        int checkedPosition = -1;
                        // A missing station array adds no rows and leaves checkedPosition at -1.
                        if (jarray != null) {
                            n = jarray.length();
                            try {
                                for (int i = 0; i < n; i++) {
                                    JSONObject jstation = (JSONObject)jarray.get(i);
                                    String id = jstation.getString("id");
                                    String title = jstation.getString("name");
                                    String type = jstation.getString("type");
                                    // Personal stations (type pws) get a prefixed id so they stay
                                    // apart from other station ids. Type pws with id A1 gives item
                                    // id pws:A1 and an unchanged title. Any other type with id A1
                                    // and name N gives item id A1 and the title N preceded by the
                                    // localized word for Airport.
                                    String itemId = id;
                                    if (RsUtil.equal(type, "pws")) {
                                        itemId = "pws:" + id;
                                    } else {
                                        title = RsLocale.get("Airport") + " " + title;
                                    }
                                    // checkedPosition counts JSON entries, not list rows; the Auto
                                    // row is accounted for further down.
                                    if(checkedStationId != null && RsUtil.equal(checkedStationId, itemId)) {
                                        checkedPosition = i;
                                    }
                                    Item item = new Item(itemId, title);
                                    // The raw station id is shown as the summary, without the pws:
                                    // prefix.
                                    item.summary = id;
                                    item.json = jstation;
                                    myAdapter.add(item);
                                }
                            } catch (JSONException e) {
                                // A malformed entry ends the loop: rows added before it stay in
                                // the list and later entries are dropped.
                                D.severe(e);
                            }
                        }
                        showContent();
                        // position 0 holds the default "Auto" item
                        final int listIndex = checkedPosition + 1;
                        // With no match, checkedPosition is -1 and listIndex is 0, so the Auto row
                        // is checked; a match at JSON entry 2 gives listIndex 3. Posting defers
                        // the check until the UI work already queued for the added rows and the
                        // newly shown list has run.
                        myListView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listIndex != -1) {
                                    myListView.setItemChecked(listIndex, true);
                                }
                            }
                        });
                    }
                }
            }};

            /**
             * Hides only the list; the progress and error views are toggled by the callers.
             */
            private void hideContent() {
                myListView.setVisibility(View.GONE);
            }

            private void showContent() {
                myListView.setVisibility(View.VISIBLE);
            }

            /**
             * Adapter positions match list positions one to one, with Auto at 0, so the tapped
             * position indexes the adapter directly.
             */
            private ListView.OnItemClickListener onItemClick = new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Item item = myAdapter.getItem(position);
                    onStationSelected(item);
                }
            };

            /**
             * Auto leaves both the provider id and the station id null. Any other row gets item.id
             * as station id and provider metar, switched to the other provider when the id
             * contains pws: anywhere. The intent also carries the row's station JSON formatted as
             * text, and finishing returns RESULT_OK to the caller.
             */
            private void onStationSelected(Item item) {
                Intent intent = new Intent();
                intent.setClass(this, StationListActivity.class);
                String providerId = null;
                String stationId = null;
                if (!RsUtil.equal(item.id, ID_DEFAULT)) {
                    stationId = item.id;
                    providerId = "metar";
                    if (stationId.indexOf("pws:") != -1) {
                        providerId = "wunderground";
                    }
                }
                intent.putExtra(EXTRA_PROVIDER_ID, providerId);
                intent.putExtra(EXTRA_STATION_ID, stationId);
                intent.putExtra(EXTRA_STATION_JSON, JsonUtil.format(item.json));
                this.setResult(RESULT_OK, intent);
                finish();
            }
        }
