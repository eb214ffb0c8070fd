/*
 * Lets the user pick a location and a background alpha for a new widget, then hands the result
 * back to the widget host. onCreate fills a radio group with Home first and then each known
 * location that has a name, and it loads the shared background alpha into a seek bar. Checking a
 * radio button updates myLocationId through myRadioToLocation. A location search can be started,
 * and its result relabels and checks the first radio button. The Create button stores the alpha
 * globally, packs the widget id, location id and alpha into an intent, notifies the host's widget
 * handler, sets RESULT_OK and finishes.
 */
package yo.widget;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;

public class WidgetConfigurationActivity extends AppCompatActivity {

	/**
	 * Request code that matches the location search result in onActivityResult.
	 */
	private static final int ACTIVITY_REQUEST_LOCATION_SEARCH = 1;
	private String myLocationId;

	/**
	 * The provider id is kept only to be passed on to onWidgetConfigFinish.
	 */
	public WidgetConfigurationActivity(int providerId) {
		myProviderId = providerId;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D.TRACE_WIDGET) D.p("WidgetConfigurationActivity.onCreate()");

		// If the host failed to launch, no layout is set and fill is skipped, so the screen stays
		// empty.
		if (Host.geti().launchException != null) {
			return;
		}

		this.setContentView(R.layout.widget_configuration_layout);
		((TextView)findViewById(R.id.locations_title)).setText(RsLocale.get("Locations"));

		handleIntent(getIntent());


		((TextView)findViewById(R.id.background_alpha_label)).setText(RsLocale.get("Background"));
		fill();
	}

	@SuppressLint("NewApi")
	public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
		View v = null;
		// Below API 11 this returns null, which makes the layout inflater create the view itself.
		if (Build.VERSION.SDK_INT >= 11) {
			v = super.onCreateView(parent, name, context, attrs);
		}
		
		return v;
	}

   

	protected void onDestroy() {
		super.onDestroy();

		if (D.TRACE_WIDGET) D.p("WidgetConfigurationActivity.onDestroy()");

	}

	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);

		return res;
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	protected void onPause () {
		super.onPause();
		
		apply();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}


	/**
	 * Only stores the intent; createWidgetAndFinish later reads the widget id from whichever
	 * intent is current.
	 */
	private void handleIntent(Intent intent) {
		setIntent(intent);

		D.p("WidgetConfigurationActivity.onNewIntent()");

	}

	private void fill() {
		RadioGroup group = (RadioGroup) findViewById(R.id.widget_locations_radio_group);
		// The group's buttons and the id map are cleared together, so radio ids and map entries
		// stay aligned.
		group.removeAllViews();
		group.setOnCheckedChangeListener(onLocationRadioSelected);
		LocationManager lm = Host.geti().getModel().getLocationManager();
		ArrayList<String> ids = lm.getIds();
		myRadioToLocation.clear();
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		RadioButton radioButton = new RadioButton(this);
		String home_id = lm.getSafeHomeId();
		radioButton = new RadioButton(this);
		String home = RsLocale.get("Home");
		String home_info;
		
		String home_text = null;
		if (home_id != null) {
			LocationInfo info = LocationInfoCollection.geti().get(home_id);
			if (info != null) {
				home_text = info.getName();
			}
		}
		
		home_info = home_text != null ? home + " (" + home_text + ")" : home;
		radioButton.setText(home_info);
		radioButton.setId(0);
		radioButton.setChecked(true);
		// Home is the default choice. Because myLocationId is set before the loop, a listed
		// location is pre-checked only if its id equals Location.ID_HOME.
		myLocationId = Location.ID_HOME;
		myRadioToLocation.put(0, myLocationId);
		group.addView(radioButton, params);

		int i = 1;
		// Ids without a LocationInfo get no button and use up no number, so radio ids run from 0
		// to n with no gaps.
		for (String id: ids) {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			
			radioButton = new RadioButton(this);
			if (info != null) {
				radioButton.setText(info.getName());
				radioButton.setId(i);
				if (RsUtil.equal(myLocationId, id)) radioButton.setChecked(true);
				myRadioToLocation.put(i, id);
				group.addView(radioButton, params);
				i++;
			}
			
		}
		
		WidgetInfos wis = Host.geti().getModel().getWidgetInfos();
		SeekBar sb = (SeekBar) findViewById(R.id.background_alpha_seekBar);
		sb.setVisibility(View.VISIBLE);
		// Alpha from 0.0 to 1.0 maps to progress 0 to 100; for example, 0.5 becomes 50.
		sb.setProgress((int)(wis.getBackgroundAlpha() * 100));
		Button create = (Button) findViewById(R.id.create_widget_button);
		create.setText(RsLocale.get("Create Widget"));
		create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createWidgetAndFinish();
				
			}
		});
		
		
	}
	
	private void apply() {
	}
	
	private void createWidgetAndFinish() {
		// Defaults to 0 when the extra is absent.
		int widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		
		if (D.TRACE_WIDGET) D.p("createWidgetAndFinish(), widgetId=" + widgetId);
		Intent intent = new Intent();
		intent.setClass(this, WidgetConfigurationActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra("selectedId", myLocationId); 
		SeekBar sb = (SeekBar) findViewById(R.id.background_alpha_seekBar);
		// The alpha is written to the shared WidgetInfos as well as put in the result; progress 75
		// becomes 0.75.
		Host.geti().getModel().getWidgetInfos().setBackgroundAlpha((float)sb.getProgress() / 100);
		intent.putExtra("backgroundAlpha", (float) sb.getProgress() / 100); 
		
		// The host is told before setResult and finish, while this activity is still alive.
		Host.geti().getWidgetHost().onWidgetConfigFinish(this, myProviderId, widgetId, intent);
		setResult(RESULT_OK, intent);
		
	    finish();
	}
	
	private void openLocationSearchActivity() {
		Intent i = new Intent();
		i.setClass(this, LocationSearchActivity.class);
		// SINGLE_TOP lets a search activity already on top take the new intent instead of a second
		// copy being stacked.
		i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.setAction(Intent.ACTION_SEARCH);
		i.putExtra(SearchManager.QUERY, "");
		
		String locationServerUrl = YoServer.geti().locationServerUrl;
		// Throws before starting the search when no location server URL is known.
		if (locationServerUrl == null) throw new RuntimeException("locationServerUrl is null, skipped");
		
		i.putExtra("extraServerUrl", locationServerUrl);
		i.putExtra("extraLanguage", RsLocale.getLocaleLang(RsLocale.getLocale()));
		startActivityForResult(i, ACTIVITY_REQUEST_LOCATION_SEARCH);
	}
	
	private RadioGroup.OnCheckedChangeListener onLocationRadioSelected = new RadioGroup.OnCheckedChangeListener()
	{
	  @Override
	  public void onCheckedChanged(RadioGroup group, int checkedId)
	  {
		  // A radio id missing from the map yields null, and null is then stored as myLocationId.
		  String locationId = myRadioToLocation.get(checkedId);
		  D.p(locationId + " tapped");
		  if ("select_location".equalsIgnoreCase(locationId)) {
			  openLocationSearchActivity();
		  } else {
			  myLocationId = locationId;
		  }
		  
	  }
	};
	
	private void onSuggestionSelected(String id, String text) {
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// An id unknown to LocationInfoCollection is logged and leaves the current selection
		// unchanged.
		if (info == null) {
			D.severe("onSuggestionSelected(), info is null, skipped");
			return;
		}
		
		onLocationChoosen(info);
	}
	
	private void onLocationChoosen(LocationInfo info) {
		RadioGroup group = (RadioGroup) findViewById(R.id.widget_locations_radio_group);
		RadioButton checkedRb = null;
		// Child 0 is the Home button from fill; its label is replaced with the chosen place and it
		// is checked again.
		checkedRb = (RadioButton) group.getChildAt(0);
		String name = info.getName();
		String str = RsLocale.get("Tap to search for a location");
		
		name = name + " (" + str + ")";
		
		checkedRb.setText(name);
		checkedRb.setChecked(true);
		// Assigned after setChecked, so any listener call caused by checking child 0 (which maps
		// to Location.ID_HOME) is overwritten with the chosen id.
		myLocationId = info.getId();
		group.setOnCheckedChangeListener(null);
		group.setOnCheckedChangeListener(onLocationRadioSelected);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		D.p("onActivityResult, requestCode=" + requestCode);
		switch (requestCode) {
			case ACTIVITY_REQUEST_LOCATION_SEARCH:
				// search was cancelled without a result
				if (data == null) break;
				String id = data.getStringExtra("extraLocationId");
				String text = data.getStringExtra("extraName");

				onSuggestionSelected(id, text);
				break;
			default:
				// do nothing
		}
				
	}

	private int myProviderId;
	/**
	 * Maps each radio button id to the location id it stands for; filled by fill.
	 */
	private SparseArray<String> myRadioToLocation = new SparseArray<String>();
	
}
