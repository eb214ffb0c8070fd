/*
 * Lists landscapes for the user to choose and returns the choice to the caller as a RESULT_OK
 * intent carrying EXTRA_SELECTED_ID. onCreate builds the rows from intent extras: an optional
 * Default row for a resolved location, one row per id in EXTRA_IDS and, in beta builds, an Open
 * row. Tapping a normal row finishes at once. The Open row first checks the storage read
 * permission, then hands off to BrowseForLandscapeControler. Its chooser result comes back through
 * onActivityResult, and its OnSelect callback finishes with the picked landscape id. Back and the
 * home button finish with a null id.
 */
package yo.host.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.locale.RsLocale;
import rs.lib.util.RsUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class LandscapeOrganizerActivity extends AppCompatActivity {

	public static final String EXTRA_IDS = "ids";
	public static final String EXTRA_RESOLVED_LOCATION_ID = "resolvedLocationId";
	/**
	 * Sentinel id of the Open row. It never reaches the result, because clicking it starts
	 * browsing instead of calling done.
	 */
	public static final String ID_OPEN = "#open";
	public static final String EXTRA_OPEN_ENABLED = "openEnabled";
	public static final String EXTRA_SELECTED_ID = "selectedId";
	private ListView myListView;
	private Adapter myAdapter;
	private String myLocationResolvedId;
	private BrowseForLandscapeControler myBrowseForLandscapeController;
	/**
	 * Receives either a landscape file path or a "picture." id from the browse controller and
	 * closes the activity with it.
	 */
	private BrowseForLandscapeControler.OnSelect OnFileLandscapeSelect = new BrowseForLandscapeControler.OnSelect() {
		
		@Override
		public void run(String landscapeId) {
			done(landscapeId);
		}
	};
	private boolean myIsOpenEnabled = false;
	public static final int PRC_ATOMIC_BROWSE_PERMISSION = 1;
	/**
	 * Equals PRC_ATOMIC_BROWSE_PERMISSION, but the two arrive in separate callbacks (activity
	 * results versus permission results), so they do not clash.
	 */
	public static final int RC_GALLERY_LANDSCAPE_SELECTED = 1;
	private int myPendingBrowseResult = -2;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> ids = getIntent().getStringArrayListExtra(EXTRA_IDS);
		String selectedId = getIntent().getStringExtra(EXTRA_SELECTED_ID);
		myLocationResolvedId = getIntent().getStringExtra(EXTRA_RESOLVED_LOCATION_ID);
		// The Open row defaults to enabled when the caller omits the extra.
		myIsOpenEnabled = getIntent().getBooleanExtra(EXTRA_OPEN_ENABLED,true);
		setContentView(R.layout.landscape_organizer_layout);
		// The Up arrow appears only on non-tablet devices and is handled by onOptionsItemSelected
		// as Back.
		if (!DeviceProfile.isTablet) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(RsLocale.get("Landscapes"));
		
		myListView = (ListView)findViewById(R.id.landscape_organizer_list);
		
		ArrayList<Item> itemList = new ArrayList<Item>();
		if (myLocationResolvedId != null) {
			LocationInfo li = LocationInfoCollection.geti().get(myLocationResolvedId);
			// Falls back to the village landscape when the location is unknown or has none set.
			// The row reads "Default" plus that landscape's name in parentheses, or just "Default"
			// when the collection lacks it.
			String landscapeId = li != null && li.getLandscape() != null ? li.getLandscape() : "com.yowindow.village";
			LandscapeInfo ls = LandscapeInfoCollection.geti().get(landscapeId);
			String name = ls != null ? RsLocale.get("Default") + " (" + RsLocale.get(ls.getName()) + ")" : RsLocale.get("Default");
			// The Default row carries a null id, so picking it returns the same null
			// EXTRA_SELECTED_ID as pressing Back.
			itemList.add(new Item(name, null));
		}
		
		int selectedIndex = -1;
		if (ids != null) {
			int i = 0;
			for(String id : ids) {
				LandscapeInfo li = LandscapeInfoCollection.geti().get(id);
				String name = RsLocale.get(li.getName());
				// selectedIndex is the position of selectedId within ids and stays -1 when it is
				// absent.
				if (selectedId != null && selectedId.equals(id)) {
					selectedIndex = i;
				}
				
				if (Host.geti().getModel().getLicenseManager().isLandscapeLimited(id))
					name += " (" + RsLocale.get("Demo") + ")";
				
				itemList.add(new Item(name, id));
				i++;
			}
		}
		
		// The Open row appears only in beta builds, on API 12 or newer, and when the caller allows
		// it.
		if (D.beta && android.os.Build.VERSION.SDK_INT >= 12 && myIsOpenEnabled) {
			String name = RsLocale.get("Open") + "...";
			itemList.add(new Item(name, ID_OPEN));
		}
		myAdapter = new Adapter(this, itemList);
		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(new OnItemClick());
		
		if (selectedIndex != -1) {
			myListView.setSelection(selectedIndex);
		}
		
		myBrowseForLandscapeController = new BrowseForLandscapeControler(this);
		myBrowseForLandscapeController.setOnSelectHandler(OnFileLandscapeSelect);
		// Must match the case in onActivityResult so the chooser result reaches the controller.
		myBrowseForLandscapeController.galleryRequestCode = RC_GALLERY_LANDSCAPE_SELECTED;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView (View parent, String name, Context context, AttributeSet attrs) {
		// Below API 11, returning null lets the inflater use its default view creation.
		if ((Build.VERSION.SDK_INT < 11))
			return null;
		else
			return super.onCreateView(parent, name, context, attrs);
	}
	
	@Override
	protected void onDestroy() {
		if (this.myBrowseForLandscapeController != null){
			// Detaching the handler releases the controller's reference to this activity's
			// callback before the controller is disposed and dropped.
			this.myBrowseForLandscapeController.setOnSelectHandler(null);
			this.myBrowseForLandscapeController.dispose();
			this.myBrowseForLandscapeController = null;
		}
		super.onDestroy();
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	            res = true;
	            break;
	        default:
	        	res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public void onBackPressed () {
		done(null);
	}
	
	/**
	 * Always finishes with RESULT_OK through doSetResult, so callers tell Back from a pick only by
	 * a null EXTRA_SELECTED_ID. Subclasses may override doSetResult to change how the result is
	 * set.
	 */
	private void done(String landscapeId) {
		Intent intent = new Intent();
		intent.setClass(this, LandscapeOrganizerActivity.class);
		
		ArrayList<String> ids = new ArrayList<String>();
		
		for(int i = 0; i < myAdapter.getCount(); i++) {
			Item item = myAdapter.getItem(i);
			ids.add(item.id);
		}
		
		intent.putExtra(EXTRA_SELECTED_ID, landscapeId);
		
		doSetResult(intent);
		finish();
	}

	protected void doSetResult(Intent intent) {
		this.setResult(Activity.RESULT_OK, intent);		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Empty arrays, which Android delivers when a request is interrupted, are ignored.
		if (permissions.length == 0 || grantResults.length == 0) return;
		D.p("onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
		
		switch (requestCode) {
			case PRC_ATOMIC_BROWSE_PERMISSION: {
				// Only the first grant result is checked, since the browse request asks for a
				// single permission.
				this.onAtomicStoragePermissionForBrowseFinish(grantResults[0] == PackageManager.PERMISSION_GRANTED);
				return;
			}			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case RC_GALLERY_LANDSCAPE_SELECTED: {
			myBrowseForLandscapeController.onPictureSelected(resultCode, intent);			
			break;
			}
		}
	}

	@SuppressLint("NewApi")
	public void browseForLandscapeWithPermission() {
		int res = PackageManager.PERMISSION_GRANTED;
		// Runtime permissions exist only from API 23. Older devices are treated as granted,
		// because the permission is given at install.
		if (Build.VERSION.SDK_INT >= 23) {
			res = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (res == PackageManager.PERMISSION_GRANTED) {
			this.browseForLandscape();
		} else {
			// The answer comes back in onRequestPermissionsResult under
			// PRC_ATOMIC_BROWSE_PERMISSION.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PRC_ATOMIC_BROWSE_PERMISSION);
		}
	}


	private void onAtomicStoragePermissionForBrowseFinish(boolean granted) {
		if (!granted){
			this.displayStoragePermissionDeniedWarningForBrowse();
		}
		else{
			this.browseForLandscape();
		}
	}

	private void browseForLandscape() {		
		myBrowseForLandscapeController.start();
	}


	private void displayStoragePermissionDeniedWarningForBrowse() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = RsLocale.get(RsLocale.get("Landscapes"));
		builder.setMessage(RsLocale.get("YoWindow requires a permission to browse for a landscape on disk."))
				.setCancelable(true)
				.setTitle(title)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
							}
						})
				.setPositiveButton(RsLocale.get("Retry"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								// Retry re-runs the check: it asks the system again, or browses at
								// once if the permission was granted in the meantime.
								browseForLandscapeWithPermission();
							}
						});		
		final AlertDialog alert = builder.create();
		alert.show();
	}


	private static class Adapter extends ArrayAdapter<Item> {
		
		public Adapter(Context context, List<Item> items) {
			// Each row inflates landscape_organizer_item and shows Item.toString, the display
			// name, in the landscape_item text view.
			super(context, R.layout.landscape_organizer_item, R.id.landscape_item, items);
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {
			return super.getView(position, view, parent);
		}
	}
	
	private final class OnItemClick implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	Item item = myAdapter.getItem(position);
        	String landscapeId = item.id;
        	// Only the Open row starts browsing. Every other row, including Default with its null
        	// id, finishes with its id.
        	if (RsUtil.equal(landscapeId, ID_OPEN)) {
        		browseForLandscapeWithPermission();
        	} else {
        		done(landscapeId);
        	}
        }
    }
	
	private static class Item {

		public String name;
		public String id;

		public Item(String name, String id) {
			this.name = name;
			this.id = id;
		}
		
		/**
		 * ArrayAdapter shows this text in each row, so the user sees the name, not the id.
		 */
		public String toString() {
			return name;
		}
		
	}
}
