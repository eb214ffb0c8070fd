/*
 * Drives paged scrolling of a row of equal cells from touch input. Motion events from a display
 * container go to the began, move and end handlers. Moves shift scrollX from its value at touch
 * start, with an exponential rubber band past either end. Release takes a fling velocity from
 * InertiaScrollHelper and starts a motion timer. Each tick pulls scrollX toward a snap target,
 * picked from two candidates set at touch start one page ahead and one page behind, or toward a
 * manual target. The tick stops on arrival and updates the selected index when a page holds one
 * cell. In left-to-right layouts scroll positions are zero or negative; in right-to-left layouts
 * they are positive.
 */
package rs.lib.ui;

import rs.lib.D;
import rs.lib.DeviceProfile;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObjectContainer;
import rs.lib.pixi.Point;
import rs.lib.pixi.RsMotionEvent;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsUtil;
import rs.lib.util.Timer;

public class SwipeController {

    public Signal onDragStart = new Signal();
    public Signal onScrollX = new Signal();
    public Signal onIndexChange = new Signal();
    public Signal onAction = new Signal();
    public Signal onFinish = new Signal();
    public boolean touchTransparent = false;
    public boolean cancelOnVerticalDrag = true;
    public boolean supportsRtl = false;
    private String myOrientation = "horizontal";
    private boolean myIsHorizontal = true;
    private float myScrollX = 0;
    /**
     * Cell geometry must be set before touches arrive; the snap and range arithmetic reads these
     * fields directly.
     */
    private int myCellCount = -1;
    private float myCellWidth = 0;
    private int myPageCellCount = 0;
    private float myScreenWidth = 0;
    private float myEdgeWidth = 0;
    private float mySeparatorWidth = 0;
    /**
     * The largest overscroll distance the rubber band approaches past either end; 0 makes the ends
     * hard stops.
     */
    private float mySideGap = 40;
    private float myCurrentEdgeShift = 0;
    private int mySelectedIndex = 0;
    private Point myDragStartPoint;
    private Point myDragStartContentPoint;
    /**
     * Set at touch start: the nearest cell index and the cells one page ahead and behind, clamped
     * to the cell range. The motion ticks snap to these.
     */
    private int mySwipeStartIndex = -1;
    private int mySwipeLeftIndex = -1;
    private int mySwipeRightIndex = -1;
    private boolean myIsDragged = false;
    private boolean myIsVerticalDragged = false;
    private DisplayObjectContainer myTouchSource;
    private float myVx; // horizontal velocity
    private float myAx; // acceleration
    private long myLastMs;
    private int myTempInt; // swap temporary
    private float myTempFloat; // swap temporary
    /**
     * NaN means no manual target, and the snap targets are used instead.
     */
    private float myManualTargetX = Float.NaN;
    private boolean myTrackAction = false;
    private InertiaScrollHelper myInertiaScrollHelper = new InertiaScrollHelper();
    /**
     * 1000 / 60 is integer division, giving 16.
     */
    private Timer myMotionTimer = new Timer((long) (1000 / 60));

    private EventListener tickMotionAdapter = new EventListener() {
        @Override
        public void onEvent(Event event) {
            tickMotion();
            // Flushes the current thread controller's deferrer after every motion step.
            RsThreadManager.getCurrentThreadController().getDeferrer().apply();
        }
    };

    public SwipeController() {
        myMotionTimer.onTick.add(tickMotionAdapter);
    }

    public void dispose() {
        myMotionTimer.onTick.remove(tickMotionAdapter);
        myMotionTimer.stop();
        stopTouchListening();
    }

    public void startTouchListening(DisplayObjectContainer source) {
        myTouchSource = source;
        myTouchSource.onMotion.add(onMotionSignal);
    }

    public void stopTouchListening() {
        if (myTouchSource != null) {
            myTouchSource.onMotion.remove(onMotionSignal);
        }
    }

    public void setScrollX(float value) {
        // onScrollX fires only on a real change and carries null; listeners read getScrollX.
        if (myScrollX != value) {
            myScrollX = value;
            onScrollX.dispatch(null);
        }
    }

    public void setCellCount(int value) {
        if (myCellCount != value) {
            myCellCount = value;
        }
    }

    public void setCellWidth(float value) {
        if (myCellWidth != value) {
            myCellWidth = value;
        }
    }

    public float getCellWidth() {
        return myCellWidth;
    }

    public void setPageCellCount(int value) {
        if (myPageCellCount != value) {
            myPageCellCount = value;
        }
    }

    public float getPageCellCount() {
        return myPageCellCount;
    }

    public void setEdgeWidth(float value) {
        if (myEdgeWidth != value) {
            myEdgeWidth = value;
        }
    }

    public void setScreenWidth(float value) {
        if (myScreenWidth != value) {
            myScreenWidth = value;
        }
    }

    public void setSeparatorWidth(float value) {
        if (mySeparatorWidth != value) {
            mySeparatorWidth = value;
        }
    }

    public void setSideGap(float value) {
        if (mySideGap != value) {
            mySideGap = value;
        }
    }

    public void setSelectedIndex(int value) {
        if (mySelectedIndex != value) {
            mySelectedIndex = value;
            // While the cell width is still 0 the index is only stored; updateScrollX must run
            // once the width is known.
            if (myCellWidth != 0) {
                updateScrollX();
            }
            onIndexChange.dispatch(null);
        }
    }

    public int getSelectedIndex() {
        return mySelectedIndex;
    }

    /**
     * Touching while the motion timer runs catches the animation: it counts as already dragged,
     * and the snap indices from the earlier gesture are kept.
     */
    private void onTouchBegan(RsMotionEvent event) {

        boolean rtl = supportsRtl && RsLocale.rtl;
        int dir = rtl ? 1 : -1;

        myIsVerticalDragged = false;
        myIsDragged = myMotionTimer.isRunning();
        myMotionTimer.stop();
        myDragStartPoint = new Point(myIsHorizontal ? event.getX() : event.getY(), myIsHorizontal ? event.getY() : event.getX());
        myDragStartContentPoint = new Point(myScrollX, 0); // Y is not used yet
        myInertiaScrollHelper.touchBegin(event.getMotionEvent());
        if (!myIsDragged) {
            float index = (dir * myScrollX) / (myCellWidth + mySeparatorWidth);
            // Rounds up unless within 0.01 above an integer. With stride 100, scrollX -250 gives
            // 2.5 and floor(3.49) = 3, while -200 gives floor(2.99) = 2.
            mySwipeStartIndex = (int) Math.floor(index + 0.99f);
            // Left is one page forward, capped at the last cell; right is one page back, floored
            // at 0. With page 1 and start 3 this gives left 4 and right 2.
            mySwipeLeftIndex = Math.min(myPageCellCount + mySwipeStartIndex, myCellCount - 1);
            mySwipeRightIndex = Math.max(mySwipeStartIndex - myPageCellCount, 0);
            // Scrolling runs the other way in right-to-left layouts, so the two candidates trade
            // places.
            if (rtl) {
                myTempInt = mySwipeRightIndex;
                mySwipeRightIndex = mySwipeLeftIndex;
                mySwipeLeftIndex = myTempInt;
            }
        }
    }

    private EventListener onMotionSignal = new EventListener() {
        @Override
        public void onEvent(Event event) {

            // Touches on a hidden source are ignored entirely.
            if (!myTouchSource.isVisible()) {
                return;
            }

            RsMotionEvent me = (RsMotionEvent) event;
            // The event is passed through according to touchTransparent, but it is no longer
            // passed through once a drag is claimed.
            me.transparent = touchTransparent;

            if (me.isDown())
                onTouchBegan(me);
            else if (me.isMove())
                onMove(me);
            else if (me.isUp())
                onTouchEnd(me);
        }
    };

    private void onMove(RsMotionEvent event) {

        boolean rtl = supportsRtl && RsLocale.rtl;

        if (myIsDragged) {
            event.transparent = false;
        }
        // Moves with no preceding down, or after an up, are ignored.
        if (myDragStartPoint == null) return;

        myInertiaScrollHelper.touchDrag(event.getMotionEvent());

        boolean isHorDragged = false;

        float dx = 0;
        float dy = 0;
        float posX = 0;

        float x = myIsHorizontal ? event.getX() : event.getY();
        float y = myIsHorizontal ? event.getY() : event.getX();
        dx = (x - myDragStartPoint.x);
        dy = (y - myDragStartPoint.y);

        if (Math.abs(dx) > DeviceProfile.dragThreshold) {
            isHorDragged = true;
        }
        if (Math.abs(dy) > DeviceProfile.dragThreshold) {
            // The vertical flag sticks for the rest of the gesture once set.
            myIsVerticalDragged = true;
        }

        // ignore horizontal motion if vertical is detected
        boolean isHorDraggedProcessed = isHorDragged;
        // This only stops a drag from starting. A drag already under way keeps scrolling, because
        // myIsDragged stays true.
        if (cancelOnVerticalDrag && myIsVerticalDragged) {
            isHorDraggedProcessed = false;
        }

        if (isHorDraggedProcessed) {
            if (!myIsDragged) {
                myIsDragged = true;
                myTouchSource.dragged();
                onDragStart.dispatch(null);
            }
        }
        if (myIsDragged) {
            // Content follows the finger one to one, measured from where the scroll was at touch
            // down.
            posX = myDragStartContentPoint.x + dx;
            float maxWidth = myCellCount * (myCellWidth + mySeparatorWidth);
            float maxScrollX = 0;
            // The left-to-right range is [-(content - screen), 0]. Ten cells of 100 on a 300
            // screen give [-700, 0].
            float minScrollX = -(maxWidth - resolveScreenWidth());

            // Mirrors the range for right-to-left, giving [0, 700] in the same example.
            if (rtl) {
                myTempFloat = maxScrollX;
                maxScrollX = -minScrollX;
                minScrollX = -myTempFloat;
            }

            if (posX > maxScrollX) {
                float offset = posX - maxScrollX;
                if (mySideGap != 0) {
                    // Overshoot maps to gap·(1 − e^(−offset/gap)), which nears the gap but never
                    // reaches it. With gap 40, a finger 40 past the edge moves the content about
                    // 25.3.
                    float x3 = (float) ((1 - Math.exp(-offset / mySideGap)) * mySideGap);
                    posX = maxScrollX + x3;
                }
                else {
                    posX = maxScrollX;
                }
            }
            if (posX < minScrollX) {
                float offset = minScrollX - posX;
                if (mySideGap != 0) {
                    float x3 = (float) (mySideGap * (1 - Math.exp(-offset / mySideGap)));
                    posX = minScrollX - x3;
                }
                else {
                    posX = minScrollX;
                }
            }

            setScrollX(posX);
        }

    }

    private float resolveScreenWidth() {
        // A screen width of 0 means one cell fills the view.
        return myScreenWidth == 0 ? myCellWidth : myScreenWidth;
    }

    private void onTouchEnd(RsMotionEvent e) {
        myDragStartPoint = null;
        // A touch that never became a drag is a tap; it fires onAction only when action tracking
        // is on.
        if (!myIsDragged) {
            if (myTrackAction) {
                onAction.dispatch(null);
            }
        }
        else {
            myIsDragged = false;
            myIsVerticalDragged = false;
            myLastMs = System.currentTimeMillis();
            // Uses only the samples from the last 150 ms before release.
            myVx = myInertiaScrollHelper.findSwipeVx();

            // adjust velocity for proper animation timing
            float vxThreshold = (((myPageCellCount * (myCellWidth + mySeparatorWidth)) / 2) * 2.5f) / 322;

            // A slow but real fling is raised to a floor of half a page width × 2.5 / 322. One
            // cell of width 322 per page gives 1.25. Speeds of 0.1 or less are left as they are,
            // so the spring alone settles the scroll.
            if (Math.abs(myVx) < vxThreshold && Math.abs(myVx) > 0.1) {
                myVx = (myVx > 0) ? vxThreshold: -vxThreshold;
            }

            // The timer starts even at zero velocity, so a released drag always snaps to a target.
            myMotionTimer.start();
        }
    }

    private void tickMotion() {

        boolean rtl = supportsRtl && RsLocale.rtl;
        int dir = rtl ? 1 : -1;

        long ms = System.currentTimeMillis();
        // Elapsed milliseconds since the previous tick, or since release or manualSwipeTo, which
        // set myLastMs.
        long dt = ms - myLastMs;
        myLastMs = ms;

        float s = myScrollX;
        float targetX = myManualTargetX;
        // get destination coordinates
        float leftTargetX = Float.NaN;
        float rightTargetX = Float.NaN;

        if (Float.isNaN(myManualTargetX)) {
            // Left-to-right candidates: the left index times the stride, capped so the last page
            // ends at the screen edge, and the right index times the stride, not past 0, both
            // negated. With stride 100, 10 cells, screen 300 and indices 4 and 2, this gives -400
            // and -200; index 9 would cap at -700.
            leftTargetX = -Math.min(mySwipeLeftIndex * (myCellWidth + mySeparatorWidth), myCellCount * (myCellWidth + mySeparatorWidth) - resolveScreenWidth());
            rightTargetX = -Math.max(mySwipeRightIndex * (myCellWidth + mySeparatorWidth), 0);

            if (rtl) {
                // In right-to-left the positions are positive, and the end cap moves to the right
                // target, which holds the larger index after the swap in onTouchBegan.
                leftTargetX = mySwipeLeftIndex * (myCellWidth + mySeparatorWidth);
                rightTargetX = Math.min(mySwipeRightIndex * (myCellWidth + mySeparatorWidth), myCellCount * (myCellWidth + mySeparatorWidth) - resolveScreenWidth());
            }

            // determine target scroll position
            if (Float.isNaN(leftTargetX) || Math.abs(s - rightTargetX) < Math.abs(s - leftTargetX)) {
                targetX = rightTargetX;
            }
            else {
                // The nearer candidate pulls the scroll; on a tie the left one wins.
                targetX = leftTargetX;
            }
        }

        // acceleration
        myAx = (targetX - s) * 4e-05f;
        // A spring with no damping: acceleration is the distance times 4e-5. At 200 away this
        // gives 0.008, which adds 0.128 to the velocity over 16 ms.
        myVx += myAx * dt;

        float dx = myVx * dt;

        boolean arrived;
        float x;
        // without a manual target the stop point follows the direction of motion
        if (Float.isNaN(myManualTargetX)) {
            // The stop point follows the direction of travel, so a fling can overshoot the pulling
            // target and stop at the other one. Moving negative or at rest stops on the left
            // target, moving positive on the right one.
            targetX = Float.NaN;
            if (!Float.isNaN(leftTargetX) && myVx <= 0) {
                targetX = leftTargetX;
            }
            if (!Float.isNaN(rightTargetX) && myVx > 0) {
                targetX = rightTargetX;
            }
        }

        // Arrival means this step would reach or cross the stop point; otherwise x is unused and
        // the scroll advances by dx below.
        if (dx >= 0) {
            if (s + dx >= targetX) {
                arrived = true;
                x = targetX;
            }
            else {
                arrived = false;
                x = s;
            }
        }
        else {
            if (s + dx <= targetX) {
                arrived = true;
                x = targetX;
            }
            else {
                arrived = false;
                x = s;
            }
        }

        // On arrival the scroll lands exactly on the target, the motion state resets, and any
        // manual target is cleared.
        if (arrived) {
            myMotionTimer.stop();
            setScrollX(x);
            myAx = 0;
            myVx = 0;
            myManualTargetX = Float.NaN;

            if (myPageCellCount == 1) {
                // The index uses the same round-up as onTouchBegan: -300 with stride 100 gives 3.
                // setSelectedIndex then calls updateScrollX, which sets scrollX again from that
                // index.
                float index = (dir * targetX) / (myCellWidth + mySeparatorWidth);
                index = (float) Math.floor(index + 0.99);
                if (mySelectedIndex != index) {
                    setSelectedIndex((int) index);
                }
            }

            onFinish.dispatch(null);
        }
        else {
            setScrollX(myScrollX + dx);
        }
    }


    // external control of the cell scrolling
    public void manualSwipeTo(float targetX) {
        // The target is in scrollX coordinates. Velocity starts from rest, so the spring alone
        // moves the scroll there, and no touch state is touched.
        myManualTargetX = targetX;
        myVx = 0;
        myLastMs = System.currentTimeMillis();
        myMotionTimer.start();

        onDragStart.dispatch(null);
    }

    public void manualSwipeToPage(float pageIndex) {
        // The page index is scaled to a cell index: page 2 with 3 cells per page is cell 6.
        manualSwipeToCell(myPageCellCount * pageIndex);
    }

    /**
     * Scrolls only as far as needed to show the cell plus a half-cell margin; the first and last
     * cells get no margin. Stride 100, screen 300, scrollX 0 and cell 4 give x 400 and drawX 250,
     * so the target is -250. A cell already in view gives drawX 0, and the swipe still runs to the
     * current position.
     */
    public void manualSwipeToCell(float cellIndex) {

        boolean rtl = supportsRtl && RsLocale.rtl;

        float screenWidth = resolveScreenWidth();
        float vshift = myCellWidth / 2;
        if (cellIndex == 0 || cellIndex == myCellCount - 1) {
            vshift = 0;
        }
        float drawX = 0;
        float x = myScrollX + cellIndex * (myCellWidth + mySeparatorWidth);
        if (rtl) {
            // Right-to-left cells are laid out leftward from the screen's right edge.
            x = myScrollX + screenWidth - (cellIndex + 1) * (myCellWidth + mySeparatorWidth);
        }

        if (x + myCellWidth + vshift > screenWidth) {
            drawX = x + myCellWidth + vshift - screenWidth;
        }
        else if (x - vshift < 0) {
            drawX = x - vshift;
        }

        float newScrollX = myScrollX - drawX;
        manualSwipeTo(newScrollX);
    }

    /**
     * Returns -1 when the cell starts before the view, 1 when it ends past the screen width, and 0
     * when it fits. An index of -1 logs a stack trace and returns 0.
     */
    public float getCellInViewRelation(float cellIndex) {

        boolean rtl = supportsRtl && RsLocale.rtl;

        float screenWidth = resolveScreenWidth();

        float res = 0;
        if (cellIndex == -1) {
            D.severeStackTrace("isCellInsideView(), cellIndex is -1");
        }
        else {
            float x = myScrollX + cellIndex * (myCellWidth + mySeparatorWidth);
            if (rtl) {
                x = myScrollX + screenWidth - (cellIndex + 1) * (myCellWidth + mySeparatorWidth);
            }

            if (x < 0) {
                res = -1;
            }
            else if (x + myCellWidth > screenWidth) {
                res = 1;
            }
        }

        return res;
    }

    public float getScrollX() {
        return myScrollX;
    }

    public void updateScrollX() {

        boolean rtl = supportsRtl && RsLocale.rtl;
        int dir = rtl ? 1 : -1;

        float index = mySelectedIndex;
        // The index is clamped to [0, cellCount − pageCellCount]. The edge shift resets to 0 at
        // the start, becomes the edge width at the end, and keeps its last value in between. With
        // 10 cells, page 3 and stride 100, index 8 becomes 7, giving -700 plus the edge width.
        if (index <= 0) {
            myCurrentEdgeShift = 0;
            index = 0;
        }
        else if (index >= myCellCount - myPageCellCount) {
            index = myCellCount - myPageCellCount;
            myCurrentEdgeShift = myEdgeWidth;
        }

        float x = dir * Math.max(0, index * (myCellWidth + mySeparatorWidth));

        setScrollX(x + myCurrentEdgeShift);
    }

    public void setOrientation(String value) {
        if (!RsUtil.equal(myOrientation, value)) {
            myOrientation = value;
            myIsHorizontal = !RsUtil.equal(myOrientation, "vertical");

            // Forwarded so the sampled drag axis matches the axis used here.
            myInertiaScrollHelper.setOrientation(value);
        }
    }

    public void setTrackAction(boolean v) {
        myTrackAction = v;
    }

    public float getVx() {
        return myVx;
    }
}
