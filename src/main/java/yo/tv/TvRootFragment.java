/*
 * Hosts a two-pane TV screen, with a navigation panel of locations and the main content, and
 * slides the panel in and out as focus moves between them. Focus callbacks from the root layout
 * decide when the panel opens or closes, and both paths go through startNavigationTransition,
 * which animates between two scenes. The shared flags myShowingNavigation and
 * myNavigationTransition keep focus handling and animation in step. Search and settings run as
 * separate activities, and their results come back through onActivityResult.
 */
package yo.tv;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends Fragment {
    static public final int RC_SEARCH = 0;
    static public final int RC_SETTINGS = 1;
    /**
     * Panel width in pixels, read once in onCreate. It sets how far the panel is pushed off screen
     * when hidden.
     */
    private int myNavigationMarginStart;
    /**
     * Leanback scene objects. Running a transition to one of them calls showNavigation with the
     * matching flag.
     */
    private Object mySceneWithoutNavigation;
    private Object mySceneWithNavigation;
    private TvRootFragmentLayout myView;
    private NavigationFragment myNavigationFragment;
    private TvFragment myFragment;
    /**
     * Non-null only while a slide animation runs, so isInNavigationTransition reads it as
     * "animating".
     */
    private Object myNavigationTransition;

    private TvRootFragmentLayout.OnFocusSearchListener myOnFocusSearchListener = new TvRootFragmentLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            // Returning the focused view keeps focus where it is, so D-pad presses can't start a
            // second transition mid-animation.
            if (isInNavigationTransition()) {
                return focused;
            }

            // Moving right out of the panel, when the panel allows it, goes straight to the
            // content view. Returning null lets the layout run its default search.
            if (direction == View.FOCUS_RIGHT && myNavigationFragment.canMoveFocusRight()) {
                return myFragment.getView();
            }

            return null;
        }
    };

    private TvRootFragmentLayout.OnChildFocusListener myOnChildFocusListener = new TvRootFragmentLayout.OnChildFocusListener() {

        @Override
        public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            // Returning true claims the focus request was handled, so nothing is focused into
            // fragments that are being torn down.
            if (getChildFragmentManager().isDestroyed()) {
                return true;
            }

            // The panel gets first try only while shown. Otherwise, or if it refuses, the content
            // view is asked.
            return myShowingNavigation && myNavigationFragment.getView()!=null && myNavigationFragment.getView().requestFocus(direction, previouslyFocusedRect) || myFragment.getView()!=null && myFragment.getView().requestFocus(direction, previouslyFocusedRect);
        }

        @Override
        public void onRequestChildFocus(View child, View focused) {
            if (getChildFragmentManager().isDestroyed()) {
                return;
            }

            // control focus entering and exiting navigation
            if (isInNavigationTransition()) {
                return;
            }

            int id = child.getId();
            // Focus entering the content dock while the panel is open means the user left the
            // panel. Focus is handed to content first, then the panel is told before the slide-out
            // starts.
            if (id == R.id.tv_content_dock && myShowingNavigation) {
                myFragment.getView().requestFocus();
                myNavigationFragment.beforeFocusLostClose();
                startNavigationTransition(false);
                return;
            }

            // Focus reaching the navigation dock while hidden is what opens the panel, for example
            // after openNavigation focuses the location list.
            if (id == R.id.tv_navigation_dock && !myShowingNavigation) {
                startNavigationTransition(true);
            }
        }
    };

    /**
     * Makes onStart place the panel only on the first start, not on later returns to the screen.
     */
    private boolean myFirstOpenPending = true;
    private boolean myShowingNavigation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myNavigationMarginStart = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);
        Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("tv").setAction("launch").build());
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a recreation the child fragment manager has already restored both children, so
        // they are looked up rather than added again.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            myNavigationFragment = new NavigationFragment();
            myFragment = new TvFragment();

            this.getChildFragmentManager().beginTransaction()
                    .replace(R.id.tv_navigation_dock, myNavigationFragment)
                    .replace(R.id.tv_content_dock, myFragment)
                    .commit();
        } else {
            myNavigationFragment = (NavigationFragment)getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            myFragment = (TvFragment)getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }

        myView = (TvRootFragmentLayout) inflater.inflate(R.layout.tv_root_fragment, container, false);
        myView.setOnChildFocusListener(myOnChildFocusListener);
        myView.setOnFocusSearchListener(myOnFocusSearchListener);

        // Both scenes share the same root view and differ only in the runnable that sets the
        // panel's state.
        mySceneWithNavigation = TransitionHelper.createScene(myView, new Runnable() {
            @Override
            public void run() {
                showNavigation(true);
            }
        });

        mySceneWithoutNavigation = TransitionHelper.createScene(myView, new Runnable() {
            @Override
            public void run() {
                showNavigation(false);
            }
        });

        return myView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!myFirstOpenPending) {
            return;
        }

        myFirstOpenPending = false;

        // place navigation panel without animation
        showNavigation(myShowingNavigation);
        myFragment.getView().requestFocus();
    }

    public void openSearchActivity() {
        // Paired with onAfterNativeUiClosed in onActivityResult, so the content knows another
        // activity covered it.
        myFragment.onBeforeNativeUiOpen();

        Intent intent = new Intent(getActivity(), TvSearchActivity.class);
        // pass the current server and language to the search
        intent.putExtra("extraServerUrl", YoServer.geti().getServerUrl());
        intent.putExtra("extraLanguage", RsLocale.getLocaleLang(RsLocale.getLocale()));
        startActivityForResult(intent, RC_SEARCH);
    }

    public void openSettingsActivity() {
        myFragment.onBeforeNativeUiOpen();
        Host.geti().getTracker().send(new HitBuilders.EventBuilder().setCategory("app").setAction("openOptionsActivity").build());
        Intent intent = new Intent(getActivity(), TvSettingsActivity.class);
        startActivityForResult(intent, RC_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent, as when search is cancelled, still restores the content but adds no
        // location.
        if (requestCode==RC_SEARCH) {
            myFragment.onAfterNativeUiClosed();

            if (data == null) return;

            String locationId = data.getStringExtra("extraLocationId");
            String locationName = data.getStringExtra("extraName");

            onLocationSearchFinish(locationId, locationName);
        }
        if (requestCode==RC_SETTINGS) {
            myFragment.onAfterNativeUiClosed();

            onOptionsFinish(resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onOptionsFinish(int resultCode, Intent data) {
        processOptionsResult(resultCode);
    }

    private void processOptionsResult(int resultCode) {
        // Only result code 1 leads to the store page. Every other result from settings is ignored.
        if (resultCode != 1) return;
        myFragment.getApp().openYoWindowUnlimitedStorePage();
    }

    public void openNavigation() {
        // The panel is set up lazily on first use, here and after a search.
        if (!myNavigationFragment.isInitialized()) {
            myNavigationFragment.init();
        }

        myNavigationFragment.getView().setVisibility(View.VISIBLE);
        LocationManager lm = Host.geti().getModel().getLocationManager();
        // The selected id is resolved before lookup. An index of -1 means the list has no row for
        // it, which is logged and leaves the selection as it was.
        String id = lm.resolveId(lm.getSelectedId());

        LocationListAdapter adapter = (LocationListAdapter)myNavigationFragment.getLocationList().getAdapter();
        int index = adapter.findIndexForLocationId(id);

        if (index != -1) {
            myNavigationFragment.getLocationList().setSelectedPosition(index);
        } else {
            D.severe("location not found, id=" + id);
        }

        // Focusing the list causes onRequestChildFocus for the navigation dock, which then starts
        // the slide-in.
        myNavigationFragment.getLocationList().requestFocus(View.FOCUS_LEFT);
    }

    private void onLocationSearchFinish(String locationId, String locationName) {
        if (!myNavigationFragment.isInitialized()) {
            myNavigationFragment.init();
        }

        myNavigationFragment.addLocation(locationId, locationName);
        myNavigationFragment.openSelectedLocationOnStage();

        if (myNavigationFragment.isVisible()) {
            myNavigationFragment.getLocationList().requestFocus();
        }
    }

    public void handleNewIntent(Intent intent) {
        myFragment.handleNewIntent(intent);
    }

    public boolean handleBackPress() {

        // In screen-shooting mode Back is always consumed and queues a store screenshot on the GL
        // thread instead of navigating.
        if (D.SCREEN_SHOOTING) {
            final App app = myFragment.getApp();
            app.glThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    app.requestScreenshotController().takeStoreShot();
                }
            });

            return true;
        }

        // Returning true tells the caller Back was used to close the panel. false lets the host
        // handle it.
        if (myShowingNavigation) {
            myNavigationFragment.beforeBackClose();
            closeNavigation();
            return true;
        }

        return false;
    }

    private void startNavigationTransition(boolean showNavigation) {
        // Checks the parent's fragment manager, unlike the focus callbacks, which check the child
        // manager.
        if (getFragmentManager().isDestroyed()) {
            return;
        }

        // The flag is set before the animation so that focus callbacks during it already see the
        // target state.
        myShowingNavigation = showNavigation;

        // dispatch the event to the child
        if (myShowingNavigation) {
            // The panel must be visible before sliding in. Hiding happens only after the slide-out
            // ends, in the transition listener.
            myNavigationFragment.getView().setVisibility(View.VISIBLE);
        }
        myNavigationFragment.onTransitionPrepare(myShowingNavigation);
        myNavigationFragment.onTransitionStart();

        createNavigationTransition(myShowingNavigation);
        TransitionHelper.runTransition(showNavigation ? mySceneWithNavigation : mySceneWithoutNavigation, myNavigationTransition);
    }

    public void closeNavigation() {
        if (!myShowingNavigation) {
            return;
        }

        startNavigationTransition(false);
    }


    private void createNavigationTransition(final boolean showNavigation) {
        // A fresh transition is loaded for each run. Storing it here is what marks the transition
        // as in progress.
        myNavigationTransition = TransitionHelper.loadTransition(getActivity(), showNavigation ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
        TransitionHelper.addTransitionListener(myNavigationTransition, new TransitionListener() {
            @Override
            public void onTransitionStart(Object transition) {
            }

            @Override
            public void onTransitionEnd(Object transition) {
                // Clearing the field ends the in-transition state and re-enables the focus
                // callbacks.
                myNavigationTransition = null;
                myNavigationFragment.onTransitionEnd(showNavigation);

                if (!showNavigation) {
                    myNavigationFragment.getView().setVisibility(View.GONE);
                    // After sliding out the panel is GONE and can't hold focus, so focus is moved
                    // back to content.
                    myFragment.getView().requestFocus();
                }
            }
        });
    }

    private void showNavigation(boolean showNavigation) {
        // Called by both scene runnables and by onStart, so the animated and direct paths reach
        // the same end state.
        myNavigationFragment.setEnabled(showNavigation);
        setNavigationOnScreen(showNavigation);
    }

    private void setNavigationOnScreen(boolean onScreen) {
        View navigationView = myNavigationFragment.getView();
        ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)navigationView.getLayoutParams());
        // When hidden, the negative margin leaves one pixel of the panel on screen. For example, a
        // 300 px width gives a margin of -299.
        layoutParams.setMarginStart(onScreen ? 0 : (-myNavigationMarginStart + 1));
        navigationView.setLayoutParams(layoutParams);
    }


    private void setContainerAlignedLeft(boolean alignedLeft) {
        View view = myFragment.getView();
        ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams)view.getLayoutParams());
        layoutParams.setMarginStart(alignedLeft? 0 : myNavigationMarginStart);
        view.setLayoutParams(layoutParams);
    }

    /**
     * True from loadTransition until onTransitionEnd clears the field.
     */
    private boolean isInNavigationTransition()
    {
        return myNavigationTransition != null;
    }

    public TvFragment getTvFragment() {
        return myFragment;
    }
}
