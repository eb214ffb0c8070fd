/*
 * Decides on each new gesture whether this container takes it over. On a down event it asks the
 * listener whether an intercepting tile lies under the touch, and if so it intercepts, so the rest
 * of the gesture reaches onTouch on this view instead of the children. onTouch then consumes the
 * down and move events and hands the up event to the listener, whose result becomes the return
 * value. The flag myIsIntercepting, set in onInterceptTouchEvent and read in onTouch, is the state
 * shared between the two; with no listener set, nothing is intercepted.
 */
package yo.lib.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import rs.lib.pixi.Point;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * The class intercepts touches that land on an intercepting tile. If there is no such tile under the received touch,
 * than an {@link MapTouchInterceptView#onTouch(View, MotionEvent) touch} event propagates to the map.
 *
 */
public class MapTouchInterceptView extends FrameLayout implements View.OnTouchListener {
    public static final String LOG_TAG = Constants.LOG_TAG + "::MapTouchInterceptView";
	private MapTouchInterceptionListener myTouchInterceptionListener;
    private Point myPreviousPoint;
    private int myScaledTouchSlop;
    private boolean myIsIntercepting;

    public MapTouchInterceptView(Context context) {
        super(context);
        init();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The view registers itself as its own touch listener, which is how intercepted events
        // reach onTouch.
        setOnTouchListener(this);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        myScaledTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.v(LOG_TAG, "onInterceptTouchEvent: ev=%s", ev);
        // Clearing first means a flag from an earlier gesture never carries over. After a true
        // return the framework stops calling this method for that gesture, so the flag set below
        // survives until the gesture ends.
        resetInterceptionStatus();
        boolean isIntercept = false;
        if (myTouchInterceptionListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    myIsIntercepting = myTouchInterceptionListener.hasInterceptingTile(ev);
                    if (myIsIntercepting) {
                        Logger.v(LOG_TAG, "onInterceptTouchEvent: myIsIntercepting=%b", myIsIntercepting);
                        isIntercept = true;
                    }
                    break;
            }
        }
        return isIntercept;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        Logger.v(LOG_TAG, "onTouch: ev=%s, myIsIntercepting=%b", ev, myIsIntercepting);
        if (myIsIntercepting && myTouchInterceptionListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    myPreviousPoint = new Point(ev.getX(), ev.getY());
                    return true;
                case MotionEvent.ACTION_MOVE:
                   return true;
                case MotionEvent.ACTION_UP:
                    Logger.v(LOG_TAG, "onTouch: tile click performed");
                    return myTouchInterceptionListener.onTouch(ev);
                // Any other action, such as a cancel or a second pointer, ends the interception
                // and the event is not consumed.
                default:
                    resetInterceptionStatus();
                    break;
            }
        }
        return false;
    }

    private void resetInterceptionStatus() {
        Logger.v(LOG_TAG, "resetInterceptionStatus");
        myIsIntercepting = false;
        myPreviousPoint = null;
    }

    public MapTouchInterceptionListener getTouchTileProvider() {
        return myTouchInterceptionListener;
    }

    public void setMapTouchInterceptionListener(MapTouchInterceptionListener touchTileProvider) {
        this.myTouchInterceptionListener = touchTileProvider;
    }
}
