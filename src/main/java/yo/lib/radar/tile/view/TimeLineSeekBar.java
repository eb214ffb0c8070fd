/*
 * A compound widget that pairs a labelled seek bar with a row of clickable time labels spaced
 * along the seek bar's axis. Seek bar callbacks go to an optional TimeProgressChangeListener.
 * Tapping a label, or passing a touch event to changeProgress, snaps the progress to the nearest
 * value the seek bar reports for that x position and tells the listener it is a user change.
 * setLabels has to be called to build the label row. The row is built in a posted Runnable, so the
 * axis start and width are read from the seek bar when the Runnable runs, not when setLabels is
 * called.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String LOG_TAG = Constants.LOG_TAG + "::TimeLineSeekBar";
    private static final int DEFAULT_TIME_LINE_SIZE = 5;
    private ViewGroup myTimeLine;
    private SeekBarWithLabel mySeekBar;
    private TimeProgressChangeListener myProgressChangeListener;
    /**
     * These are the labels for the time line row. They are stored here because the Runnable posted
     * by setTimeLine reads them later.
     */
    private List<String> myLabels;

    public TimeLineSeekBar(Context pContext) {
        super(pContext);
        init(pContext);
    }

    public TimeLineSeekBar(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
        init(pContext);
    }

    @TargetApi(11)
    public TimeLineSeekBar(Context pContext, AttributeSet pAttributeSet, int pDefStyle) {
        super(pContext, pAttributeSet, pDefStyle);
        init(pContext);
    }

    /**
     * Every constructor calls this method. The layout is inflated with attachToRoot true, so its
     * children become children of this LinearLayout, and it must contain views with the ids
     * seek_bar and time_line.
     */
    private void init(Context pContext) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(pContext);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);
        mySeekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        mySeekBar.setOnSeekBarChangeListener(this);
        myTimeLine = (ViewGroup) findViewById(R.id.time_line);

    }

    /**
     * The seek bar's progress changes are passed through unchanged. A null listener simply drops
     * them.
     */
    @Override
    public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", pProgress, pFromUser);
        if (myProgressChangeListener != null)
            myProgressChangeListener.onProgressChanged(pSeekBar, pProgress, pFromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar pSeekBar) {
        Logger.v(LOG_TAG, "onStartTrackingTouch: progress=%d", pSeekBar.getProgress());
        if (myProgressChangeListener != null)
            myProgressChangeListener.onStartTackingTouch(pSeekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar pSeekBar) {
        Logger.v(LOG_TAG, "onStopTrackingTouch: progress=%d", pSeekBar.getProgress());
        if (myProgressChangeListener != null)
            myProgressChangeListener.onStopTrackingTouch(pSeekBar);
    }

    /**
     * These no-argument overloads let outside code drive the wrapped SeekBarWithLabel's touch
     * tracking. The seek bar's own tracking callbacks come in through the SeekBar-typed methods
     * above.
     */
    public void onStartTrackingTouch() {
        mySeekBar.onStartTrackingTouch();
    }

    public void onStopTrackingTouch() {
        mySeekBar.onStopTrackingTouch();
    }

    /**
     * The row is not built here. It is built in a posted Runnable, which reads whatever axis
     * metrics the seek bar reports when it runs.
     */
    private void setTimeLine(List<String> pLabels) {
        myLabels = pLabels;
        post(new Runnable() {
            @Override
            public void run() {
                initTimeLine();
            }
        });

    }

    /**
     * Each label is measured with UNSPECIFIED specs to get its natural width, and then it is
     * shifted left by half that width so it sits centred on its tick. Example, left to right:
     * axisStart 20, axisWidth 300 and 4 labels give an interval of 100. A label 40 wide at index 2
     * lands at 20 + 200 - 20 = 200. The helper combines these offsets according to the layout
     * direction.
     */
    private void initTimeLine() {
        myTimeLine.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int axisStart = mySeekBar.getAxisStart();
        int axisWidth = mySeekBar.getAxisWidth();
        // This needs at least two labels, because the divisor is size minus one. The division is
        // integer, so any remainder is dropped, which is why the last label is placed at axisWidth
        // and not at i * interval.
        int interval = (axisWidth / (myLabels.size() - 1));
        for (int i = 0; i < myLabels.size(); i++) {
            String label = myLabels.get(i);
            TextView timeLineItem = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            timeLineItem.setText(label);
            timeLineItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int halfWidth = timeLineItem.getMeasuredWidth() / 2;
            // The index is stored as the tag. onClick reads it back, but only for logging.
            timeLineItem.setTag(i);
            timeLineItem.setOnClickListener(this);
            float x;
            if (i == 0)
                x = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, -halfWidth);
            else if (i == myLabels.size() - 1)
                x = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, axisWidth, -halfWidth);
            else
                x = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), axisStart, i * interval, -halfWidth);
            ViewCompat.setTranslationX(timeLineItem, x);
            myTimeLine.addView(timeLineItem);
        }
    }

    /**
     * The progress is applied through a post on the seek bar, so it takes effect later on the UI
     * thread and not during this call.
     */
    public void setProgress(final int progress) {
        mySeekBar.post(new Runnable() {
            @Override
            public void run() {
                mySeekBar.setProgress(progress);
            }
        });
    }

    /**
     * The label's centre is its translationX plus half its width. The nearest progress to that x
     * is applied, and the listener then gets a user-flagged change followed by a stop-tracking
     * call, the same pair of calls the forwarding methods pass on when a drag ends.
     */
    @Override
    public void onClick(View pView) {
        if (pView instanceof TextView) {
            Integer timeLinePos = (Integer) pView.getTag();
            int viewX = (int) ViewCompat.getTranslationX(pView);
            viewX += pView.getWidth() / 2;
            int progress = mySeekBar.getNearestProgress(viewX);
            Logger.v(LOG_TAG, "onClick: picked progress %d for timeline position %d", progress, timeLinePos.intValue());
            mySeekBar.setProgress(progress);
            if (myProgressChangeListener != null) {
                myProgressChangeListener.onProgressChanged(mySeekBar.getSeekBar(), progress, true);
                myProgressChangeListener.onStopTrackingTouch(mySeekBar.getSeekBar());
            }

        }
    }

    /**
     * This turns a raw screen x into a distance along the axis. A touch left of the seek bar's
     * left padding gives 0 in left-to-right layouts or the full axis width in right-to-left. A
     * touch past the seek bar's left edge plus the axis width gives the full width in
     * left-to-right or 0 in right-to-left. Unlike onClick, only onProgressChanged is reported
     * here, never a stop-tracking call.
     */
    public void changeProgress(MotionEvent event) {
        int[] location = new int[2];
        mySeekBar.getSeekBar().getLocationOnScreen(location);
        int padding = mySeekBar.getSeekBar().getPaddingLeft();
        int relativeX;

        if (event.getRawX() <= (location[0] + padding)) relativeX = LayoutUtils.isRtl(this) ? mySeekBar.getAxisWidth() : 0;
        else if (event.getRawX() >= (location[0] + mySeekBar.getAxisWidth())) relativeX = LayoutUtils.isRtl(this) ? 0 : mySeekBar.getAxisWidth();
        else {
            // adjust progress for RTL
            if (LayoutUtils.isRtl(this)) location[0] += mySeekBar.getSeekBar().getWidth();
            relativeX = Math.round(event.getRawX()) - location[0];
        }

        int progress = mySeekBar.getNearestProgress(Math.abs(relativeX));

        Logger.v(LOG_TAG, "changeProgress: picked progress %d for relativeX %d", progress, relativeX);
        mySeekBar.setProgress(progress);
        if (myProgressChangeListener != null) myProgressChangeListener.onProgressChanged(mySeekBar.getSeekBar(), progress, true);
    }

    public void setMax(int pMax) {
        mySeekBar.setMax(pMax);
    }

    public SeekBarWithLabel getSeekBar() {
        return mySeekBar;
    }

    public void setProgressChangeListener(TimeProgressChangeListener pProgressChangeListener) {
        myProgressChangeListener = pProgressChangeListener;
    }

    /**
     * Both lists are merged so that adjustedPaddings sees every label text. The time line is then
     * scheduled and the progress labels are passed on, in that order.
     */
    public void setLabels(List<String> pTimeLineLabels, ArrayList<String> pProgressLabels) {
        ArrayList<String> paddedLabels = new ArrayList<String>(pTimeLineLabels.size() + pProgressLabels.size());
        paddedLabels.addAll(pTimeLineLabels);
        paddedLabels.addAll(pProgressLabels);
        mySeekBar.adjustedPaddings(paddedLabels);
        setTimeLine(pTimeLineLabels);
        mySeekBar.setProgressLabels(pProgressLabels);
    }

    /**
     * onStartTackingTouch is spelled this way in the interface, and implementations must use the
     * same name.
     */
    public interface TimeProgressChangeListener {
        void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser);

        void onStartTackingTouch(SeekBar pSeekBar);

        void onStopTrackingTouch(SeekBar pSeekBar);
    }
}
