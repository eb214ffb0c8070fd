/*
 * Builds and drives a TV navigation panel: a vertical grid of saved locations, a search orb, a
 * settings orb, and a floating row menu with up, down and remove buttons. Focus changes go through
 * onLocationSelected, which tracks the selected row view and index;
 * updateMenuPositionAndVisibility then slides or fades the menu beside that row and hides it for
 * row 0. The reorder and removal handlers edit the adapter, then writeLocationsToModel pushes the
 * home id, the ordered ids and the selected id back to the location manager. init must follow
 * onCreateView; the transition hooks freeze the grid while the panel animates, and cancel restores
 * the location that was selected when the panel opened.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

import rs.lib.D;
import rs.lib.util.RsUtil;

import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.host.model.options.Options;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Navigation fragment.
 * It consists of:
 * <li>navigation frame layout</li>
 * <li>vertical GridView with locations list</li>
 * <li>search button</li>
 * <li>button for settings</li>
 */
public class NavigationFragment extends Fragment {

    private static final int LOCATION_CHANGE_DELAY_MS = 1000;
    /**
     * Id of the special row added only when D.SCREEN_SHOOTING is set. Its leading '#' makes
     * writeLocationsToModel skip it when it heads the list, and onLocationClicked opens the
     * screenshot menu for it instead of a location.
     */
    private static final String ID_STORE_SHOTS = "#storeShots";
    private VerticalGridView myLocationList;
    private SearchOrbView mySettingsButton;
    /**
     * Focus landing on the search orb deselects any row, so the menu fades out.
     */
    private View.OnFocusChangeListener onSearchOrbViewFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                onLocationSelected(null);
                updateMenuPositionAndVisibility();
            }
        }
    };
    /**
     * Compared in setEnabled so repeated calls with the same value do nothing.
     */
    private boolean myIsEnabled;
    private View.OnFocusChangeListener onSettingsButtonFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                onLocationSelected(null);
                updateMenuPositionAndVisibility();
            }
        }
    };
    /**
     * Last stable (resolved) id of selected location as of opening of navigation
     */
    private String myEntranceLocationId;
    /**
     * Redirects focus only for UP from a direct child of the grid, sending it to the search orb;
     * every other case returns null.
     */
    private NavigationContentLayout.OnFocusSearchListener onNavigationFrameFocusSearch = new NavigationContentLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            View result = null;
            if (focused.getParent() == myLocationList) {
                if (direction == View.FOCUS_UP) {
                    result = mySearchOrbView;
                }
            }
            return result;
        }
    };
    private SearchOrbView mySearchOrbView;
    private View.OnClickListener onDeleteBetaClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeSelectedLocation();
        }
    };
    /**
     * Moves the selected row one place up; row 0 is left alone. Example: selected row 3 becomes
     * row 2 and the index goes from 3 to 2, so writeLocationsToModel stores the same selected id.
     * A row moved into position 0 becomes home, and focus is requested again on the moved view.
     */
    private View.OnClickListener onUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationListAdapter adapter = (LocationListAdapter) myLocationList.getAdapter();
            int i = myLocationList.getChildAdapterPosition(mySelectedLocationView);
            if (i != 0) {
                int q = i - 1;
                mySelectedLocationIndex--;

                adapter.moveItem(i, q);
                if (q == 0) {
                    LocationListAdapter.Item item = adapter.getItem(q);
                    setHomeId(item.locationId);
                    mySelectedLocationView.requestFocus();
                }

                updateMenuButtonsVisibility(q);
                writeLocationsToModel();
            }
        }
    };
    /**
     * Moves the selected row one place down; the last row is left alone. Button visibility is
     * computed for the target position before the move, so reaching the last row hides the down
     * button. Example: with 5 rows, row 3 moves to 4 and focus is requested again on it.
     */
    private View.OnClickListener onDownClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LocationListAdapter adapter = (LocationListAdapter) myLocationList.getAdapter();
            int i = myLocationList.getChildAdapterPosition(mySelectedLocationView);
            if (i != adapter.getItemCount() - 1) {
                int q = i + 1;

                updateMenuButtonsVisibility(q);

                mySelectedLocationIndex++;
                adapter.moveItem(i, q);
                if (q == adapter.getItemCount() - 1) {
                    mySelectedLocationView.requestFocus();
                }
                writeLocationsToModel();
            }

        }
    };
    private View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    /**
     * True while the fade-out started in updateMenuPositionAndVisibility runs. It stops a second
     * fade from starting, and lets a later show detach the listener that would set the menu GONE.
     */
    private boolean myIsDissolvingLocationMenu;
    private LocationMenuView myLocationMenu;
    /**
     * Id of the home row shown at position 0; while it is null, writeLocationsToModel writes
     * nothing.
     */
    private String myHomeId = null;
    private LocationListAdapter myLocationListAdapter;
    private View mySelectedLocationView;
    /**
     * Adapter position of the selected row, -1 when none is selected; it is read by
     * writeLocationsToModel and openSelectedLocationOnStage.
     */
    private int mySelectedLocationIndex = -1;
    private RecyclerView.OnScrollListener myLocationListOnScrollListener;
    private boolean myIsInitialized;
    private NavigationContentLayout myContentLayout;
    private Handler myDelayHandler = new Handler();

    /**
     * Wires both orbs, the focus-search hook, the grid's scroll listener and item animator, and
     * the menu buttons. The grid gets its adapter only later, in init.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        NavigationView view = (NavigationView) inflater.inflate(
                R.layout.navigation_fragment, group, false);
        view.fragment = this;
        mySearchOrbView = (SearchOrbView) view.findViewById(R.id.search_orb_view);
        mySearchOrbView.setOrbColors(new SearchOrbView.Colors(0xFF2B6794));
        mySearchOrbView.setOnFocusChangeListener(onSearchOrbViewFocusChange);
        mySearchOrbView.setOnOrbClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRootFragment().openSearchActivity();
            }
        });
        mySettingsButton = (SearchOrbView) view.findViewById(R.id.settings_button);
        mySettingsButton.setOrbIcon(view.getResources().getDrawable(R.drawable.ic_settings_white_24dp, null));
        mySettingsButton.setOrbColors(new SearchOrbView.Colors(0xFF2B6794));
        mySettingsButton.setOnFocusChangeListener(onSettingsButtonFocusChange);
        mySettingsButton.setOnOrbClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRootFragment().openSettingsActivity();
            }
        });

        myContentLayout = (NavigationContentLayout) view.findViewById(R.id.navigation_frame_layout);
        myContentLayout.setOnFocusSearchListener(onNavigationFrameFocusSearch);


        myLocationList = (VerticalGridView) view.findViewById(R.id.location_list);
        myLocationListOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While a row-move menu animation is pending, animateMove positions the menu, so
                // scroll updates wait until the count is back to 0.
                if (myMoveAnimationRequestCount == 0) {
                    updateMenuPositionAndVisibility();
                }
            }

        };

        myLocationList.addOnScrollListener(myLocationListOnScrollListener);
        // The custom move animation keeps the menu beside the selected row while the adapter
        // reorders rows.
        myLocationList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationStarted(RecyclerView.ViewHolder v) {

            }

            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder v) {

            }

            @Override
            public boolean animateMove(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
                LocationListAdapter.ViewHolder viewHolder = (LocationListAdapter.ViewHolder) holder;
                if (viewHolder.itemView == mySelectedLocationView) {
                    // Adds the parent's y and the grid's y to the row's target top, then centres
                    // the menu on the row. Example: parent y 100, grid y 20, toY 200, row height
                    // 80, menu height 40 gives 320 + 40 - 20 = 340.
                    float ny = ((View) myLocationList.getParent()).getY() + myLocationList.getY();
                    float y = ny + toY;
                    int menuY = (int) (y + holder.itemView.getHeight() / 2 - myLocationMenu.getHeight() / 2);
                    // Counted up for each started menu animation and down in onAnimationEnd;
                    // onScrolled only moves the menu while the count is 0.
                    myMoveAnimationRequestCount++;
                    final ViewPropertyAnimator animation = myLocationMenu.animate();
                    animation.translationY(menuY);
                    animation.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation1) {
                            animation.setListener(null);
                            myMoveAnimationRequestCount--;
                        }
                    });

                }
                return super.animateMove(holder, fromX, fromY, toX, toY);
            }
        });

        myLocationMenu = (LocationMenuView) view.findViewById(R.id.navigation_location_menu);
        myLocationMenu.deleteBetaButton.setOnClickListener(onDeleteBetaClick);
        myLocationMenu.upButton.setOnClickListener(onUpClick);
        myLocationMenu.downButton.setOnClickListener(onDownClick);
        myLocationMenu.deleteButton.setOnClickListener(onDeleteClick);

        setBackgroundColor(view, 0xFF17568B);
        return view;
    }

    @Override
    public void onDestroy() {
        myLocationList.removeOnScrollListener(myLocationListOnScrollListener);
        super.onDestroy();
    }

    /**
     * Fills the grid from the location manager. The first call creates the adapter over a new
     * list; later calls refill the adapter's own list in place and notify a full change.
     * myLocationList must already exist, so onCreateView has to run first.
     */
    public void init() {
        myIsInitialized = true;
        if (myLocationListAdapter == null) {
            ArrayList<LocationListAdapter.Item> locationList = new ArrayList<>();
            updateLocations(locationList);
            myLocationListAdapter = new LocationListAdapter(this, locationList);
            myLocationList.setAdapter(myLocationListAdapter);
        } else {
            updateLocations(myLocationListAdapter.getList());
            myLocationListAdapter.notifyDataSetChanged();
        }
    }

    public boolean isInitialized() {
        return myIsInitialized;
    }

    /**
     * Stops child layout animation and scrolling before the panel transition; onTransitionEnd
     * turns both back on.
     */
    public void onTransitionPrepare(boolean justCreated) {
        myLocationList.setAnimateChildLayout(false);
        myLocationList.setScrollEnabled(false);


    }

    /**
     * Keeps off-screen children and freezes layout so rows are not rebuilt while the panel moves.
     */
    public void onTransitionStart() {

        myLocationList.setPruneChild(false);
        myLocationList.setLayoutFrozen(true);
        // Disable focus search.
        myLocationList.setFocusSearchDisabled(true);

    }

    /**
     * Undoes both earlier transition hooks. Only when justCreated is true does it record the
     * resolved selected id, which cancel later restores.
     */
    public void onTransitionEnd(boolean justCreated) {
        myLocationList.setLayoutFrozen(false);
        myLocationList.setAnimateChildLayout(true);
        myLocationList.setPruneChild(true);
        // Enable focus search.
        myLocationList.setFocusSearchDisabled(false);

        myLocationList.setScrollEnabled(true);

        // Later transitions keep the entrance id recorded the first time.
        if (!justCreated) return;

        LocationManager lm = Host.geti().getModel().getLocationManager();
        myEntranceLocationId = lm.resolveId(lm.getSelectedId());
    }

    public void beforeFocusLostClose() {
        cancel();
    }

    public void beforeBackClose() {
        cancel();
    }

    /**
     * Deselects the row, then restores the entrance location if the selection has changed since
     * the panel opened. It applies the id, invalidates options and asks the app, on its GL thread,
     * to resolve the location and landscape. Nothing is restored when no entrance id was recorded
     * or the ids already match.
     */
    private void cancel() {
        onLocationSelected(null);

        if (myEntranceLocationId == null) return;
        LocationManager lm = Host.geti().getModel().getLocationManager();
        String id = lm.resolveId(lm.getSelectedId());
        if (RsUtil.equal(id, myEntranceLocationId)) return;

        lm.setSelectedId(myEntranceLocationId);
        lm.apply();
        Options.geti().invalidate();

        App app = getRootFragment().getTvFragment().getApp();
        app.glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                app.atomicResolveSelectedLocationAndLandscape(false);
            }
        });
    }

    /**
     * Hides rows with INVISIBLE rather than GONE, so they keep their layout space.
     */
    public void setEnabled(boolean isEnabled) {
        if (myIsEnabled == isEnabled) return;
        myIsEnabled = isEnabled;
        myLocationList.setChildrenVisibility(myIsEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called by rows on focus change; a loss of focus, or a row that is already selected gaining
     * focus again, changes nothing.
     */
    public void onLocationFocusChange(View view, boolean hasFocus) {
        if (hasFocus && mySelectedLocationView != view) {
            onLocationSelected(view);
            updateMenuPositionAndVisibility();
        }
    }

    /**
     * Centres the menu on the row in global visible coordinates; getGlobalVisibleRect overwrites
     * the rect set before it. Example: row top 300, row height 80, menu height 40 gives 300 + 40 -
     * 20 = 320.
     */
    private int findMenuYForLocationView(View view) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = view.getWidth();
        rect.bottom = view.getHeight();

        view.getGlobalVisibleRect(rect);

        int menuY = rect.top + (view.getHeight() / 2) - myLocationMenu.getHeight() / 2;
        return menuY;
    }

    /**
     * Shows the menu unless no row is selected or the selected row is at position 0. A hidden menu
     * is placed at once; a visible one slides. Hiding fades alpha to 0 and sets GONE when the fade
     * ends. Showing during a fade first drops that listener, so the menu is not set GONE after it
     * has reappeared.
     */
    private void updateMenuPositionAndVisibility() {
        boolean menuVisible = mySelectedLocationView != null;
        if (menuVisible) {
            int position = myLocationList.getChildAdapterPosition(mySelectedLocationView);
            menuVisible = menuVisible && position != 0;
        }

        if (menuVisible) {
            int menuY = findMenuYForLocationView(mySelectedLocationView);
            if (myLocationMenu.getVisibility() != View.VISIBLE) {
                myLocationMenu.setY(menuY);
            } else {
                myLocationMenu.animate().translationY(menuY);

            }
        }
        if (!menuVisible) {
            if (!myIsDissolvingLocationMenu) {
                final ViewPropertyAnimator animation = myLocationMenu.animate();
                // Stops any running slide before the fade starts.
                animation.cancel();
                animation.alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation1) {
                        animation.setListener(null);
                        myLocationMenu.setVisibility(View.GONE);
                        myIsDissolvingLocationMenu = false;
                    }
                });
                myIsDissolvingLocationMenu = true;

            }
        } else {
            if (myIsDissolvingLocationMenu) {
                myLocationMenu.animate().setListener(null);
                myIsDissolvingLocationMenu = false;
            }
            myLocationMenu.setVisibility(View.VISIBLE);
            myLocationMenu.animate().alpha(1);
        }
    }

    private int myMoveAnimationRequestCount;

    /**
     * Row 0 gets no up and no remove button, and the last row gets no down button. Example: with 5
     * rows, index 4 shows up and remove only.
     */
    private void updateMenuButtonsVisibility(int locationIndex) {
        myLocationMenu.upButton.setHidden(locationIndex == 0);
        myLocationMenu.deleteBetaButton.setHidden(locationIndex == 0);
        myLocationMenu.downButton.setHidden(locationIndex == 0 || locationIndex == myLocationList.getAdapter().getItemCount() - 1);
    }

    public View getSelectedLocationView() {
        return mySelectedLocationView;
    }

    /**
     * Sets the home flag on each item whose id matches the new home id, clears it on all others
     * and redraws the grid; an unchanged id returns early.
     */
    private void setHomeId(String id) {
        if (RsUtil.equal(myHomeId, id)) {
            return;
        }
        myHomeId = id;
        LocationListAdapter adapter = (LocationListAdapter) myLocationList.getAdapter();
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            LocationListAdapter.Item item = adapter.getItem(i);
            item.home = RsUtil.equal(item.locationId, id);
        }
        myLocationList.getAdapter().notifyDataSetChanged();
    }

    /**
     * With no home yet, the location becomes home at row 0, and is moved there if it is already
     * listed. Otherwise an unlisted id is inserted before the first demo row, or at the end when
     * the loop finds none (i == n). A listed id stays where it is. In every case the row is
     * selected and the list is written to the model.
     */
    public void addLocation(String id, String name) {
        LocationInfo info = LocationInfoCollection.geti().get(id);
        LocationListAdapter adapter = (LocationListAdapter) myLocationList.getAdapter();

        if (myHomeId == null) {
            setHomeId(id);
            // home id is not yet set, so the new location becomes the first one
            int i = adapter.findIndexForLocationId(id);
            if (i == -1) {
                info.setName(name);
                adapter.addItem(new LocationListAdapter.Item(id), 0);
            } else {
                adapter.moveItem(i, 0);
            }
            mySelectedLocationIndex = 0;
            writeLocationsToModel();
            myLocationList.setSelectedPosition(0);
            return;
        }
        int i = adapter.findIndexForLocationId(id);
        if (i == -1) {
            int n = adapter.getItemCount();
            for(i = 0; i < n; i++) {
                LocationListAdapter.Item item = adapter.getItem(i);
                LocationInfo itemInfo = item.getLocationInfo();
                // Rows without LocationInfo are logged and passed over; they never end the search.
                if (itemInfo == null) {
                    D.severeStackTrace("info missing for " + item.locationId);
                }
                else if (itemInfo.isDemo()) {
                    break;
                }
            }
            info.setName(name);
            adapter.addItem(new LocationListAdapter.Item(id), i);
            adapter.notifyDataSetChanged();
        }
        int index = i;

        mySelectedLocationIndex = index;
        writeLocationsToModel();
        myLocationList.setSelectedPosition(index);
    }

    /**
     * Special rows are ignored; any other selected row is sent to atomicSelectLocationOnStage.
     */
    public void openSelectedLocationOnStage() {
        LocationListAdapter adapter = (LocationListAdapter) myLocationList.getAdapter();
        LocationListAdapter.Item item = adapter.getItem(mySelectedLocationIndex);

        if (item.isSpecial()) {
            return;
        }
        atomicSelectLocationOnStage(item.locationId);
    }

    /**
     * Does nothing when only one row is left. Removing the last row hands the selection to the
     * previous row and slides the menu there; removing any other row hands it to the next row.
     */
    private void removeSelectedLocation() {
        LocationListAdapter adapter = (LocationListAdapter) myLocationList.getAdapter();

        if (adapter.getItemCount() == 1) {
            return;
        }

        int index = myLocationList.getChildAdapterPosition(mySelectedLocationView);

        if (index == adapter.getItemCount() - 1) {
            View previousView = myLocationList.getLayoutManager().findViewByPosition(index - 1);
            int menuY = findMenuYForLocationView(previousView);
            myLocationMenu.animate().translationY(menuY);

            onLocationSelected(previousView);
        } else {
            View nextView = myLocationList.getLayoutManager().findViewByPosition(index + 1);
            onLocationSelected(nextView);
        }

        // When the next row was selected, it is decremented because the adapter loses one row. It
        // is recorded by writeLocationsToModel.
        if (index != adapter.getItemCount() - 1) {
            mySelectedLocationIndex--;
        }
        adapter.removeItem(index);
        writeLocationsToModel();
    }

    /**
     * Allows focus to move right from the settings orb, from any menu button while the menu is
     * shown, or when the menu is hidden and row 0 is selected.
     */
    public boolean canMoveFocusRight() {
        return mySettingsButton.isFocused() ||
                (
                    (myLocationMenu.getVisibility() != View.VISIBLE && mySelectedLocationIndex == 0) ||
                    myLocationMenu.getVisibility() == View.VISIBLE &&
                    (myLocationMenu.downButton.isFocused() ||
                    myLocationMenu.upButton.isFocused() ||
                    myLocationMenu.deleteBetaButton.isFocused() ||
                    myLocationMenu.deleteButton.isFocused())
                );
    }

    /**
     * Records the row view and its adapter position, moves the label's selected state from the old
     * row to the new one, and updates the menu buttons. Passing the view that is already selected
     * changes nothing.
     */
    private void onLocationSelected(View locationView) {
        int locationIndex = myLocationList.getChildAdapterPosition(locationView);
        LocationListAdapter.Item item = null;
        if (locationIndex != RecyclerView.NO_POSITION) {
            item = myLocationListAdapter.getItem(locationIndex);
        }

        if (mySelectedLocationView == locationView) return;
        if (mySelectedLocationView != null) {
            LocationNavigationTextView textView = (LocationNavigationTextView) mySelectedLocationView.findViewById(R.id.location_label);
            textView.setSelected(false);
        }
        mySelectedLocationView = locationView;
        mySelectedLocationIndex = locationIndex;
        updateMenuButtonsVisibility(locationIndex);

        if (mySelectedLocationView != null) {
            LocationNavigationTextView textView = (LocationNavigationTextView) mySelectedLocationView.findViewById(R.id.location_label);
            textView.setSelected(true);
            if (item != null && item.isSpecial()) {
            }
        }
    }

    /**
     * Runs on the app's GL thread. It sets and applies the selected id only when the current
     * resolved id differs, but it always asks the app to resolve the location and landscape again.
     */
    private void atomicSelectLocationOnStage(final String locationId) {
        final App app = getRootFragment().getTvFragment().getApp();
        app.glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                LocationManager lm = Host.geti().getModel().getLocationManager();
                String id = lm.resolveId(lm.getSelectedId());
                if (!RsUtil.equal(locationId, id)) {
                    lm.setSelectedId(locationId);
                    lm.apply();
                    Options.geti().invalidate();
                }
                app.atomicResolveSelectedLocationAndLandscape(false);
            }
        });
    }

    /**
     * The store-shots row opens the screenshot menu and leaves the panel open; any other row opens
     * the selected location and closes the panel.
     */
    public void onLocationClicked(LocationListAdapter.Item item) {
        if (item.locationId.equals(ID_STORE_SHOTS)) {
            getRootFragment().getTvFragment().getApp().requestScreenshotController().openMenu();
        } else {
            openSelectedLocationOnStage();
            getRootFragment().closeNavigation();
        }
    }

    /**
     * Rebuilds items in this order: the store-shots row when D.SCREEN_SHOOTING is set, then the
     * home row flagged as home, then each other manager id in manager order. The loop skips the
     * home id so it appears only once.
     */
    private void updateLocations(List<LocationListAdapter.Item> items) {
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        myHomeId = locationManager.getHomeId();
        List<String> locationIds = locationManager.getIds();
        items.clear();
        if (D.debug) {

        }
        if (D.SCREEN_SHOOTING) {
            LocationListAdapter.Item item = new LocationListAdapter.Item(ID_STORE_SHOTS);
            item.name = "Store shots";
            items.add(item);
        }
        if (myHomeId != null) {
            LocationListAdapter.Item item = new LocationListAdapter.Item(myHomeId);
            item.home = true;
            items.add(item);
        }
        for (String id : locationIds) {
            if (!RsUtil.equal(id, myHomeId)) {
                items.add(new LocationListAdapter.Item(id));
            }
        }
    }

    /**
     * Sends the home id, the ordered ids and the selected id to the location manager, then applies
     * the change and invalidates options.
     */
    private void writeLocationsToModel() {
        LocationManager locationManager = Host.geti().getModel().getLocationManager();

        if (myHomeId == null) {
            return;
        }

        locationManager.setHomeId(myHomeId);

        String selectedId = null;
        if (mySelectedLocationIndex != -1) {
            selectedId = myLocationListAdapter.getItem(mySelectedLocationIndex).locationId;
        }

        List<LocationListAdapter.Item> items = myLocationListAdapter.getList();

        // skip special items, their ids start with "#"
        int i = 0;
        int n = items.size();
        for (; i < n; i++) {
            String id = items.get(i).locationId;
            // indexOf is 0 only for ids starting with '#'. Example: ['#storeShots', 'a', 'b']
            // writes 'a' and 'b'.
            int index = id.indexOf("#");
            if (index != 0) {
                break;
            }
        }


        // The manager list is cleared and rebuilt so its order matches the grid.
        locationManager.clear();
        for (; i < n; i++) {
            locationManager.add(items.get(i).locationId);
        }
        locationManager.setSelectedId(selectedId);
        locationManager.apply();
        Options.geti().invalidate();
    }

    /**
     * Uses getActivity(), so it is only valid while the fragment is attached.
     */
    public TvRootFragment getRootFragment() {
        return (TvRootFragment) getActivity().getFragmentManager().findFragmentById(R.id.tv_root_fragment);
    }

    void setBackgroundColor(View view, int color) {
        myLocationList.setBackgroundColor(color);
    }

    public VerticalGridView getLocationList() {
        return myLocationList;
    }
}
