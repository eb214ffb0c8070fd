/*
 * Builds and shows the overflow pop-up menu over the main activity, and runs the action for the
 * row tapped. open() rebuilds myItems from build flags, location, wallpaper state and rate
 * options, then measures the widest row to size the list. It shows a PopupWindow at the top
 * corner. The adapter and the click listener both read myItems by position, and a tap is mapped
 * from item id to an AppActivity call, with analytics events. The controller also listens for
 * configuration changes on the activity and closes the popup when orientation changes, so
 * dispose() must be called to detach it.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.RsUiUtil;
import rs.lib.util.RsAndroidUtil;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.Version;
import yo.host.model.options.OptionsGeneral;
import yo.host.ui.FiveStarDialogController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

@SuppressLint("RtlHardcoded")
public class OverflowMenuController {
	/**
	 * Ids are matched in the click listener, so each must stay distinct: a tap runs every branch
	 * whose id equals the item's id.
	 */
	public static final int ID_TEST = 102;
	public static final int ID_SETTINGS = 1;
	public static final int ID_SHARE = 2;
	public static final int ID_ADD_LOCATION = 3;
	public static final int ID_UPDATE_WEATHER = 4;
	public static final int ID_LOCATION_PROPERTIES = 7;
	public static final int ID_WALLPAPER_PICKER = 5;
	public static final int ID_RATE = 10;
	public static final int ID_REPORT_ISSUE = 11;
	private static final int ID_RADAR = 12;
	private static final int ID_SKY_ERASER = 13;
	private static final int ID_STORE_SHOTS = 14;
	
	/**
	 * Values for Item.type; 0 and 1 must stay below the adapter's getViewTypeCount() of 2.
	 */
	public static final int TYPE_LABEL = 0;
	
	public static final int TYPE_SEPARATOR = 1;
	/**
	 * Non-null while the menu is shown; open() will not show a second one, and dismissPopup()
	 * resets it.
	 */
	private PopupWindow myPopupWindow;
	private AppActivity myAppActivity;
	
	private ListView myList;

	/**
	 * Rebuilt on each open(); adapter positions and click positions index straight into it.
	 */
	private ArrayList<Item> myItems;
	/**
	 * position indexes myItems; the long id argument is overwritten with the item's own id so the
	 * branches compare against the ID_ constants.
	 */
	private AdapterView.OnItemClickListener onListItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			App app = myAppActivity.getApp();
			Tracker tracker = Host.geti().getTracker();
			// A screen view is sent for every tap, separators included, before the item is
			// examined.
			tracker.setScreenName("App");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			
			Item item = myItems.get(position);
			if (item.type == TYPE_SEPARATOR) return;
			id = item.id;
			if (id == ID_RADAR) {
				myAppActivity.openRadarActivity();
			}
			if (id == ID_SKY_ERASER) {
			    myAppActivity.openSkyEraser();
			}
			if (id == ID_STORE_SHOTS) {
			    myAppActivity.getApp().requestScreenshotController().openMenu();
			}
			// The checks above are independent ifs and the chain below is if/else, but since all
			// ids differ at most one action runs.
			if (id == ID_SETTINGS) {
				myAppActivity.openOptionsActivity();
			}
			if (id == ID_SHARE) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("share").build());
				myAppActivity.shareWithPermission();
			} else if (id == ID_ADD_LOCATION) {
				myAppActivity.openLocationOrganizer();
			} else if (id == ID_UPDATE_WEATHER) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("updateWeather").setLabel("overflow").build());
				app.updateWeather();
			} else if (id == ID_LOCATION_PROPERTIES) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("overflow").build());
				myAppActivity.openLocationProperties();
			} else if (id == ID_WALLPAPER_PICKER) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("openWallpaper").build());
				openWallpaperPickerJellyBean();
			} else if (id == ID_RATE) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("rateOverflow").build());
				// The rate-click time is stored first. Without the star trick, the store page
				// opens and the method returns without reaching dismissPopup(); with it, the
				// five-star dialog is shown.
				OptionsGeneral.setRateClickedGmt();
				if (!FiveStarDialogController.STAR_TRICK) {
					myAppActivity.openStoreRatePage();
					return;
				}
				myAppActivity.getFiveStarDialogController().show(true);
			} else if (id == ID_REPORT_ISSUE) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("reportIssue").build());
				myAppActivity.sendSupportEmail();
			}
			if (id == ID_TEST) {
				myAppActivity.test();
			}
			// Closes the menu and nulls myPopupWindow so the next open() can build a new one.
			dismissPopup();
		}
	};
	/**
	 * Only a real orientation change closes the popup; other configuration changes leave it open.
	 */
	private EventListener onConfigurationChanged = new EventListener() {

		@Override
		public void onEvent(Event e) {
			ConfigurationChangeEvent event = (ConfigurationChangeEvent)e;
			if (myLastOrientation != event.newConfig.orientation) {
				myLastOrientation = event.newConfig.orientation;
				if (myPopupWindow != null) dismissPopup();
			}
		}
	};
	/**
	 * Starts at 0, so the first event with any other orientation records it and closes any open
	 * popup.
	 */
	private int myLastOrientation = 0;
	
	public OverflowMenuController(AppActivity appActivity) {
		myAppActivity = appActivity;
		
		// Stays registered until dispose() removes it.
		myAppActivity.onConfigurationChanged.add(onConfigurationChanged);
		
	}
	
	public void dispose() {
		myAppActivity.onConfigurationChanged.remove(onConfigurationChanged);
	}

	public void open() {
		updateItems();
        // A second open while one is showing logs a severe stack trace and keeps the existing
        // popup.
        if (myPopupWindow != null) {        
            D.severeStackTrace("Popup menu is already open");
            return;
        }
        // Views and the PopupWindow are built only on the main thread; any other thread gets a
        // RuntimeException.
        if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        
        LayoutInflater inflater = (LayoutInflater) myAppActivity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.overflow_menu_layout, null);
        
        myList = (ListView)popupView.findViewById(R.id.overflow_menu_list);
        
        MyListAdapter adapter = new MyListAdapter();
        myList.setAdapter(adapter);
        myList.setOnItemClickListener(onListItemClick);
		// Rows are measured up front so the list is as wide as its widest row plus 5%, e.g. a 200
		// px row gives a 210 px list.
		int measuredWidth = getWidestView(myAppActivity, adapter);
		myList.getLayoutParams().width = (int)(measuredWidth * 1.05f);       

        myPopupWindow = new PopupWindow(myAppActivity);
        myPopupWindow.setContentView(popupView);

        // Set content width and height.
        myPopupWindow.setWidth(500);
        myPopupWindow.setHeight(500);
        // Closes the popup window when touch outside.
        myPopupWindow.setFocusable(true);
        
        // Window pressed out side will close popupWindow.
        myPopupWindow.setBackgroundDrawable(myAppActivity.getResources().getDrawable(R.drawable.overflow_rect));
        myPopupWindow.setOutsideTouchable(true);

        RsUiUtil.setElevation(myPopupWindow, 8f);
        
        // WRAP_CONTENT layout mode replaces the fixed 500 by 500 size set above, so the window
        // fits the list.
        myPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT ,  ViewGroup.LayoutParams.WRAP_CONTENT);
        
        
        // Handles dismissal by an outside touch or by back, clearing myPopupWindow so open() works
        // again.
        myPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                dismissPopup();
            }
        });  


        // Show the popup window.
        View anchorView = myAppActivity.findViewById(R.id.main_content);
        float dpiScale = myAppActivity.getApp().getView().getStage().getUiManager().dpiScale;
        // Offsets scale with the stage's dpi factor, e.g. 8 at dpiScale 2.0 places the popup 16 px
        // from the edges.
        int mOffsetX = (int)(8 * dpiScale);
        int mOffsetY = (int)(8 * dpiScale);
       
        myPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        // Anchors to the top-right corner, or top-left when the locale is right-to-left.
        int gravity = Gravity.NO_GRAVITY | (RsLocale.rtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        myPopupWindow.showAtLocation(anchorView, gravity, mOffsetX, mOffsetY);
    }
	
	/**
	 * The order of additions is the on-screen order: beta and debug rows first, Report issue last.
	 */
	private void updateItems() {
		myItems = new ArrayList<Item>();
		if (D.beta) {
			myItems.add(new Item(ID_TEST, -1, "Test"));			
		}
		
		if (D.debug) {
		    if (D.SCREEN_SHOOTING) myItems.add(new Item(ID_STORE_SHOTS, -1, RsLocale.get("Store shots")));             
		    myItems.add(new Item(ID_SKY_ERASER, -1, RsLocale.get("Sky Eraser")));           

		}
		
        myItems.add(new Item(OverflowMenuController.ID_UPDATE_WEATHER, R.drawable.ic_refresh_grey600_24dp, RsLocale.get("Update Weather")));

        myItems.add(new Item(OverflowMenuController.ID_LOCATION_PROPERTIES, R.drawable.ic_crosshairs_grey600_24dp, RsLocale.get("Location Properties")));
        
        // options
        String settingsString = RsLocale.get("Options");
        // When the localized text for Options is exactly the English word, the label Settings is
        // used instead.
        if (settingsString.equals("Options")) {
            settingsString = "Settings";
        }
		myItems.add(new Item(OverflowMenuController.ID_SETTINGS, R.drawable.ic_settings_grey600_24dp,settingsString));
		
		// radar, 6252001 is the GeoNames id of the United States

		LocationInfo info = myAppActivity.getLastLocationInfo();
		// Radar shows when the last location, or the home location, has this country id; the home
		// location is checked only when a last location exists.
		boolean showRadar = false;
		if(info != null)
		{
			if(RsUtil.equal(info.getCountryId(), "6252001"))
			{
				showRadar = true;
			}

			String locationId = Host.geti().getModel().getLocationManager().getHomeId();
			info = LocationInfoCollection.geti().get(locationId);
			if(info != null && RsUtil.equal(info.getCountryId(), "6252001")) showRadar = true;
		}
		D.p("showRadar=" + showRadar);
		
		if (showRadar) {
			myItems.add(new Item(OverflowMenuController.ID_RADAR, R.drawable.ic_radar_grey600_24dp, RsLocale.get("Radar")));			
		}
		
		myItems.add(new Item(OverflowMenuController.ID_SHARE, R.drawable.ic_share_grey600_24dp, RsLocale.get("Share")));
		// The wallpaper row needs Jelly Bean or later and a store value other than the excluded
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Version.STORE != HostModel.Store.AMAZON) {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(myAppActivity);
			if (wallpaperManager != null) {
				WallpaperInfo info2 = wallpaperManager.getWallpaperInfo();
				// The row is hidden when this app's wallpaper service is already the live
				// wallpaper, or when no activity can handle the change-live-wallpaper intent.
				boolean isOur = info2 != null ? "yo.wallpaper.Wallpaper".equals(info2.getServiceName()) : false;
				ComponentName component = new ComponentName(myAppActivity.getPackageName(), "yo.wallpaper.Wallpaper");
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
				boolean okApk = RsAndroidUtil.isCallable(myAppActivity, intent);
				
				if (!isOur && okApk) {
					myItems.add(new Item(OverflowMenuController.ID_WALLPAPER_PICKER, R.drawable.ic_now_wallpaper_grey600_24dp, RsLocale.get("Set As Wallpaper")));					
				}
			}
		}
		// The rate row needs store linking allowed, isRateClickedExpired() returning false, and at
		// least 30 launches.
		if (!HostModel.AVOID_STORE_LINKING && !OptionsGeneral.isRateClickedExpired() && OptionsGeneral.getLaunchCount() >= 30) {
			String label = RsLocale.get("Rate YoWindow");
			myItems.add(new Item(OverflowMenuController.ID_RATE, R.drawable.ic_favorite_outline_grey600_24dp, label));			
		}
		
		myItems.add(new Item(OverflowMenuController.ID_REPORT_ISSUE, R.drawable.ic_send_grey600_24dp, RsLocale.get("Report issue")));			
	}
	
	/**
	 * One menu row; the constructor leaves type as TYPE_LABEL, and iconId -1 means no icon.
	 */
	private static class Item {
		public int type = TYPE_LABEL;
		public int id;
		public int iconId = -1;
		public String title;
		public Item(int id, int iconId, String title) {
			this.id = id;
			this.iconId = iconId;
			this.title = title;
		}
	}
	
	/**
	 * Serves myItems rows to the ListView, inflating a separate layout for each Item.type.
	 */
	private class MyListAdapter extends BaseAdapter {
		
		private LayoutInflater myInflater = (LayoutInflater)myAppActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() 
		{
			return myItems.size();
		}

		@Override
		public Object getItem(int index) 
		{
			return myItems.get(index);
		}

		@Override
		public long getItemId(int index) 
		{
			return myItems.get(index).id;
		}
		
		@Override
		public int getItemViewType(int raw) {
			return myItems.get(raw).type;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent)
		{
			Item item = myItems.get(index);
			// A recycled view already has the layout for this type, so inflation happens only when
			// none is supplied.
			if(view == null) 
			{
				if (item.type == TYPE_LABEL) view = myInflater.inflate( R.layout.overflow_menu_list_item, parent, false );
				else if (item.type == TYPE_SEPARATOR) {
					view = myInflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
				}
			}

			if (item.type == TYPE_LABEL) {
				TextView title = (TextView)view.findViewById(R.id.title);
				ImageView icon = (ImageView)view.findViewById(R.id.icon);
	
				title.setText(item.title);
				// The icon is cleared for -1 so a recycled row does not keep a previous row's
				// icon.
				if (item.iconId != -1) {
					icon.setImageDrawable(myAppActivity.getResources().getDrawable(item.iconId));
				}else {
					icon.setImageDrawable(null);
				}
			}
			
			return view;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void openWallpaperPickerJellyBean() {
		// Same intent as the availability check in updateItems, started for a result with request
		// code 7.
		ComponentName component = new ComponentName(myAppActivity.getPackageName(), "yo.wallpaper.Wallpaper");
		Intent intent = new Intent(
				WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
		myAppActivity.startActivityForResult(intent, 7);
	}
	
	/**
	 * If no activity can handle the URL, a short localized Error toast is shown instead of
	 * throwing.
	 */
	private void visitUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			myAppActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(myAppActivity, RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void dismissPopup() {
		// The null check lets both the click path and the dismiss listener call this without
		// dismissing twice.
		if (myPopupWindow != null) {
			myPopupWindow.dismiss();
			myPopupWindow = null;
		}
	}
	
	// Measures every adapter view and returns the largest measured width.
    public static int getWidestView(Context context, Adapter adapter) {
        int maxWidth = 0;
        View view = null;
        // A throwaway parent lets rows inflate with layout params without being attached anywhere.
        FrameLayout fakeParent = new FrameLayout(context);
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            // The previous row is passed back as the convert view, so one view is reused across
            // positions; an empty adapter returns 0.
            view = adapter.getView(i, view, fakeParent);
            // UNSPECIFIED lets each row report its natural width, not a width limited by a parent.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = view.getMeasuredWidth();
            if (w > maxWidth)
                maxWidth = w;
        }
        return maxWidth;
    }
}
