/*
 * Wraps a SeekBar and keeps a text badge centred over the thumb. The inner SeekBar reports to this
 * layout, which rebuilds the badge in updateProgress from the axis geometry given by getAxisStart
 * and getAxisWidth, then forwards each callback to the external listener. Labels come from an
 * optional list indexed by progress, otherwise the number itself is shown, and adjustedPaddings
 * sizes the seek bar's margins from the widest label. getProgressPositionOnScreen and
 * getNearestProgress convert between progress steps and x positions using the same axis geometry.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Px;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

import static yo.lib.radar.utils.LayoutUtils.isRtl;
import static yo.lib.radar.utils.LayoutUtils.performRtlDependantAddition;

/**
 * Wrapper of {@link SeekBar} which shows a text label at the thumb position.
 *
 */
public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    public static final String LOG_TAG = Constants.LOG_TAG + "::SeekBarWithLabel";
    private TextView myLabel;
    private SeekBar mySeekBar;
    private ArrayList<String> myProgressLabels;
    private SeekBar.OnSeekBarChangeListener myExtSeekBarChangeListener;
    private boolean myIsLabelVisible = true;
    private String myLabelText;
    private ViewGroup myBadgeSection;

    public SeekBarWithLabel(Context context) {
        super(context);
        init(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBar getSeekBar() {
        return mySeekBar;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);

        myLabel = (TextView) findViewById(R.id.tv_progress);
        mySeekBar = (SeekBar) findViewById(R.id.bar);
        // This layout listens to the inner SeekBar itself; outside callers register through
        // setOnSeekBarChangeListener and are called from here.
        mySeekBar.setOnSeekBarChangeListener(this);
        myBadgeSection = (ViewGroup) findViewById(R.id.badge_section);

        // The thumb drawable is wrapped so that tinting it with the progress colour works through
        // the compat path.
        Drawable thumb = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle));
        DrawableCompat.setTint(thumb, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        mySeekBar.setThumb(thumb);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        if (mySeekBar.getWidth() == 0) //onLayout has not finished
            return;

        // A change that arrives before layout is dropped entirely, including the external listener
        // call, since the badge position depends on the axis width.
        myLabelText = getLabelForProgress(progress);
        updateProgress(progress);

        // The external listener runs later from the message queue, after the badge has been
        // rebuilt, with the values captured from this call.
        post(new Runnable() {
            @Override
            public void run() {
                if (myExtSeekBarChangeListener != null)
                    myExtSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Badges built while dragging are created invisible; the current badge keeps its
        // visibility until the next update.
        myIsLabelVisible = false;
        if (myExtSeekBarChangeListener != null)
            myExtSeekBarChangeListener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Lifting the finger shows the latest badge at once, without waiting for another progress
        // change.
        myIsLabelVisible = true;
        if (myLabel != null)
            myLabel.setVisibility(myIsLabelVisible ? View.VISIBLE : View.INVISIBLE);
        if (myExtSeekBarChangeListener != null)
            myExtSeekBarChangeListener.onStopTrackingTouch(seekBar);
    }

    /**
     * Width usable by the thumb; for example, a seek bar 400 wide with 24 padding at each end
     * gives 352.
     */
    public int getAxisWidth() {
        return mySeekBar.getWidth() - (ViewCompat.getPaddingStart(mySeekBar) + ViewCompat.getPaddingEnd(mySeekBar));
    }

    @Px
    public int getAxisStart() {
        int starPadding = ViewCompat.getPaddingStart(mySeekBar);
        final ViewGroup.LayoutParams lp = mySeekBar.getLayoutParams();
        if (lp instanceof MarginLayoutParams)
            starPadding += MarginLayoutParamsCompat.getMarginStart((MarginLayoutParams) lp);
        return starPadding;
    }

    @Px
    public int getAxisEnd() {
        int endPadding = ViewCompat.getPaddingEnd(mySeekBar);
        final ViewGroup.LayoutParams lp = mySeekBar.getLayoutParams();
        if (lp instanceof MarginLayoutParams)
            endPadding += MarginLayoutParamsCompat.getMarginEnd((MarginLayoutParams) lp);
        return endPadding;
    }

    private void updateProgress(int prg) {
        Logger.v(LOG_TAG, "updateProgress: prg=%d, myIsLabelVisible=%b", prg, myIsLabelVisible);
        // Only one badge exists at a time; the previous one is discarded and a fresh one is
        // inflated.
        myBadgeSection.removeAllViews();
        final TextView label = (TextView) ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_seekbar_label, this, false);

        float widthFraction = (float) prg / (float) mySeekBar.getMax();
        final int axisStart = getAxisStart();
        final int axisWidth = getAxisWidth();
        label.setText(myLabelText);
        // Measuring unconstrained gives the badge's natural width, and minus half of it centres
        // the badge on the thumb position.
        label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int labelViewWidth = label.getMeasuredWidth();
        int compensationWidth = -labelViewWidth / 2;

        float labelStartFrom;
        // The two ends use the axis bounds directly, and steps in between scale the fraction by
        // the axis width, truncating the result. With axisStart 24, axisWidth 352, max 10,
        // progress 3 and a badge 40 wide, the terms are 24, (int) 105.6 = 105 and -20.
        if (prg == 0)
            labelStartFrom = performRtlDependantAddition(isRtl(this), axisStart, compensationWidth);
        else {
            if (prg == mySeekBar.getMax())
                labelStartFrom = performRtlDependantAddition(isRtl(this), axisStart, axisWidth, compensationWidth);
			else
				labelStartFrom = performRtlDependantAddition(isRtl(this), axisStart, (int) (widthFraction * axisWidth), compensationWidth);
        }
        // The horizontal position is applied as a translation of the badge within the badge
        // section.
        ViewCompat.setTranslationX(label, labelStartFrom);
        label.setVisibility(myIsLabelVisible ? View.VISIBLE : View.INVISIBLE);
        myBadgeSection.addView(label);
        // myLabel tracks the live badge so that onStopTrackingTouch can show it.
        myLabel = label;
        invalidate();
    }

    public void onStartTrackingTouch() {
        onStartTrackingTouch(mySeekBar);
    }

    public void onStopTrackingTouch() {
        onStopTrackingTouch(mySeekBar);
    }

    /**
     * Sets the text first so it is in place when the SeekBar reports the change; onProgressChanged
     * recomputes it from the progress anyway.
     */
    protected void setProgress(String labelText, int oldProgress) {
        myLabelText = labelText;
        mySeekBar.setProgress(oldProgress);
    }

    public void setMax(int maxSteps) {
        mySeekBar.setMax(maxSteps);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.myExtSeekBarChangeListener = onSeekBarChangeListener;
    }

    @Px
    public int getProgressPositionOnScreen(int progress) {
        // The result is in window coordinates from getLocationInWindow, and in right-to-left
        // layouts it counts from the seek bar's right edge. With the seek bar at x 50, axisStart
        // 24, axisWidth 352, max 10 and progress 5, the offset terms are 24 and Math.round(176) =
        // 176.
        int[] seekBarLocation = new int[2];
        mySeekBar.getLocationInWindow(seekBarLocation);
        final boolean isRtl = isRtl(this);
        if (isRtl) {
            seekBarLocation[0] += mySeekBar.getWidth();
        }
        final float axisWidth = getAxisWidth();
        final int axisStart = getAxisStart();
        float targetProgressFraction = (float) progress / (float) mySeekBar.getMax();
        int internalSeekBarProgressPositionX = performRtlDependantAddition(isRtl, axisStart, Math.round(axisWidth * targetProgressFraction));
        seekBarLocation[0] += internalSeekBarProgressPositionX;
        return seekBarLocation[0];
    }

    /**
     * The steps are scanned in order, and the first one whose absolute position is at or past x is
     * compared with the step before it, with ties going to the later step. Returns the last step if
     * x lies beyond every step.
     */
    public int getNearestProgress(float x) {
        // Step positions are compared with x as absolute values. For example, with step positions
        // 100 and 140 and x 125, the distances are 15 and 25, so the later step wins; at x 115
        // they are 25 and 15, and the earlier step wins.
        int nearestProgress = mySeekBar.getMax();
        final float axisWidth = getAxisWidth();
        final int axisStart = getAxisStart();
        float previousProgressX = performRtlDependantAddition(isRtl(this), axisStart);
        for (int i = 0; i <= mySeekBar.getMax(); i++) {
            float targetProgressFraction = (float) i / (float) mySeekBar.getMax();
            int progressPositionFromLeftX = performRtlDependantAddition(isRtl(this), axisStart, Math.round(axisWidth * targetProgressFraction));
            int progressX = Math.abs(progressPositionFromLeftX);
            if (progressX >= x) {
                // A first match at step 0 or at the last step is returned without comparing it
                // with a neighbour.
                if (i == mySeekBar.getMax() || i == 0)
                    return i;
                final float nextMinPositionX = Math.abs(progressX - x);
                final float previousMinPositionX = Math.abs(x - Math.abs(previousProgressX));
                return nextMinPositionX > previousMinPositionX ? i - 1 : i;
            } else
                previousProgressX = progressPositionFromLeftX;
        }
        return nearestProgress;
    }

    public void setProgress(int currentProgress) {
        Logger.v(LOG_TAG, "setProgress: progress=%d", currentProgress);
        // Reading the old progress before the set lets the unchanged case be detected below.
        final String labelText = getLabelForProgress(currentProgress);
        int oldProgress = mySeekBar.getProgress();
        setProgress(labelText, currentProgress);
        if (oldProgress == currentProgress) // unchanged progress doesn't trigger onProgressChanged, so update the label view here
            updateProgress(currentProgress);
    }

    private String getLabelForProgress(int prg) {
        // Falls back to the decimal progress when no list is set or the list is shorter than the
        // step.
        return myProgressLabels != null && prg < myProgressLabels.size() ? myProgressLabels.get(prg) : Integer.toString(prg);
    }

    public void setProgressLabels(ArrayList<String> progressLabels) {
        // Replacing the list does not relabel the current badge; the new text appears on the next
        // progress update.
        this.myProgressLabels = progressLabels;
        invalidate();
    }

	/**
	 * Makes padding plus margin on each side equal half the widest label, so getAxisStart and
	 * getAxisEnd both return that half. For a widest label of 60 and a padding of 16, the margin
	 * becomes 30 - 16 = 14, and it goes negative when the padding exceeds that half. A null or
	 * empty list leaves the layout untouched, as do layout params without margins.
	 */
	public void adjustedPaddings(List<String> labelTexts) {
        Logger.v(LOG_TAG, "adjustedPaddings");
        if (labelTexts == null || labelTexts.isEmpty()) {
            return;
        }

        int maxLabelWidth = 0;
        // One scratch label is reused for every measurement and is never added to the view tree.
        final TextView label = (TextView) ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_seekbar_label, this, false);

        for (int i = 0; i < labelTexts.size(); i++) {
            label.setText(labelTexts.get(i));
            label.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            maxLabelWidth = Math.max(maxLabelWidth, label.getMeasuredWidth());
        }
        int extraPadding = maxLabelWidth / 2;
        
        final ViewGroup.LayoutParams lp = mySeekBar.getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            final MarginLayoutParams mlp = (MarginLayoutParams) lp;
            final int startPadding = ViewCompat.getPaddingStart(mySeekBar);
            final int endPadding = ViewCompat.getPaddingEnd(mySeekBar);
            MarginLayoutParamsCompat.setMarginStart(mlp, extraPadding - startPadding);
            MarginLayoutParamsCompat.setMarginEnd(mlp, extraPadding - endPadding);
            mySeekBar.setLayoutParams(mlp);
        }

        postInvalidate();
    }
}
