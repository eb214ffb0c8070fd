/*
 * Lays out a play/pause button beside a timeline seek bar and widens the seek bar's touch target.
 * The button's tag holds its state, 0 for play and 1 for pause; a click reports the current tag to
 * the listener and then flips tag and icon through setActionState. onInterceptTouchEvent takes a
 * gesture only when its down event lands in the strips around the seek bar axis that
 * isBelongsSeekBarAdditionalSection tests. onTouch then drives the seek bar's tracking calls from
 * that gesture, and myIsIntercepting carries the decision between the two methods.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * Container for the radar map time control views. Intercepts touches around the seek bar axis and passes them to the seek bar.
 */
public class RadarTimeControlBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    public static final String LOG_TAG = Constants.LOG_TAG + "::RadarTimeControlBar";
    private TimeLineSeekBar mySeekBar;
    private AppCompatImageButton myActionButton;
    private RadarControlActionListener myActionListener;
    private boolean myIsIntercepting = false;
    private ViewGroup mySeekBarSection;

    public RadarTimeControlBar(Context context) {
        super(context);
        init();
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TimeLineSeekBar getSeekBar() {
        return mySeekBar;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Inflating with attachToRoot true must come before the findViewById calls below, which
        // look up the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);

        myActionButton = (AppCompatImageButton) findViewById(R.id.btn_action);
        myActionButton.setOnClickListener(this);
        // action states: 0 - play, 1 - pause
        myActionButton.setTag(0);
        switchActionButtonBackground(R.drawable.ic_play_circle_outline_white_v);

        mySeekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
        mySeekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);

        // Setting itself as touch listener routes the events this layout intercepts into onTouch.
        setOnTouchListener(this);
    }

    private void switchActionButtonBackground(int resId) {
        myActionButton.setImageResource(resId);
    }

    public void setControlActionListener(RadarControlActionListener listener) {
        myActionListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_action) {
            handleAction(getControlActon(view));
        }
    }

    /**
     * The listener hears the state before the toggle, so a click on play reports 0 and leaves the
     * button showing pause with tag 1.
     */
    private void handleAction(int controlAction) {
        if (myActionListener != null)
            myActionListener.onControlAction(controlAction);
        switch (controlAction) {
            case 0:
                setActionState(1);
                break;
            case 1:
                setActionState(0);
                break;
        }
    }

    /**
     * Returns true for a touch in one of four strips around the axis. Two lie above the seek bar
     * (from this bar's top edge to the seek bar's top padding edge) or below it (from the seek
     * bar's bottom to this bar's height below that edge), and both also require the event's x to
     * lie between seekBarStartX and the axis end. The other two lie left or right of the axis
     * within the section's bounds; for example, a section at screen x 80 and 400 wide, with the
     * axis running from 116 to 416, gives side strips 80 to 116 and 416 to 480.
     */
    private boolean isBelongsSeekBarAdditionalSection(MotionEvent event) {
        SeekBar seekBar = mySeekBar.getSeekBar().getSeekBar();
        int[] viewLocation = new int[2];
        getLocationOnScreen(viewLocation);
        int[] seekBarLocation = new int[2];
        seekBar.getLocationOnScreen(seekBarLocation);
        // The axis start and top are screen positions shifted inward by the seek bar's left and
        // top padding.
        final float seekBarStartX = seekBarLocation[0] + seekBar.getPaddingLeft();
        final float seekBarTopY = seekBarLocation[1] + seekBar.getPaddingTop();
        final boolean belowAxisY = event.getRawY() < seekBarTopY && event.getRawY() > viewLocation[1];
        final boolean intoAxisX = (event.getX() > seekBarStartX) && (event.getX() < (seekBarStartX + mySeekBar.getSeekBar().getAxisWidth()));
        final boolean betweenAxisAndSectionBorderY = event.getRawY() > seekBarTopY + seekBar.getHeight()
                && event.getRawY() < (seekBarTopY + this.getHeight());
        final int[] sectionLocation = new int[2];
        mySeekBarSection.getLocationOnScreen(sectionLocation);
        final boolean betweenX0AndStartAxisX = event.getRawX() <= seekBarStartX && event.getRawX() >= sectionLocation[0];
        final boolean betweenEndAxisXAndX0 = event.getRawX() >= seekBarStartX + mySeekBar.getSeekBar().getAxisWidth()
                && event.getRawX() <= sectionLocation[0] + mySeekBarSection.getWidth();
        final boolean betweenAxisYAndY0Section = event.getRawY() >= sectionLocation[1]
                && event.getRawY() <= sectionLocation[1] + mySeekBarSection.getHeight();
        return (belowAxisY && intoAxisX) || (betweenAxisAndSectionBorderY && intoAxisX) || (betweenX0AndStartAxisX && betweenAxisYAndY0Section)
                || (betweenEndAxisXAndX0 && betweenAxisYAndY0Section);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = true;
        switch (event.getAction()) {
            // Only a down event in those strips is taken. Once this returns true, the framework
            // sends the rest of the gesture straight to onTouch, so the other branches only see
            // gestures a child is handling and leave them to it.
            case MotionEvent.ACTION_DOWN:
                if (isBelongsSeekBarAdditionalSection(event)) {
                    Logger.v(LOG_TAG, "onInterceptTouchEvent: intercepting action=%d", event.getAction());
                    myIsIntercepting = true;
                    result = true;
                    break;
                }
                result = false;
                myIsIntercepting = false;
                break;
            case MotionEvent.ACTION_UP:
                myIsIntercepting = false;
                result = false;
                break;
            default:
                myIsIntercepting = false;
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Events inside the strips move the seek bar: down starts tracking and jumps to the
        // touched position, move keeps updating, and up stops tracking.
        if (myIsIntercepting) {
            if (isBelongsSeekBarAdditionalSection(event)) {
                Logger.v(LOG_TAG, "onTouch: action=%d", event.getAction());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mySeekBar.onStartTrackingTouch();
                        mySeekBar.changeProgress(event);
                        return true;
                    case MotionEvent.ACTION_UP:
                        myIsIntercepting = false;
                        mySeekBar.onStopTrackingTouch();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        mySeekBar.changeProgress(event);
                        return true;
                }
            }
            // A finger that leaves the strips is not consumed, but lifting it there still ends
            // tracking and clears the flag.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                myIsIntercepting = false;
                mySeekBar.onStopTrackingTouch();
            }
        }
        return result;
    }

    /**
     * This class sets the tag only to the ints 0 or 1, so the unboxing cast holds for the action
     * button.
     */
    private int getControlActon(View view) {
        return (int) view.getTag();
    }

    /**
     * Values other than 0 and 1 are ignored, leaving the tag and icon unchanged.
     */
    public void setActionState(int action) {
        int targetAction;
        int targetIconRes;
        switch (action) {
            case 0:
                targetAction = 0;
                targetIconRes = R.drawable.ic_play_circle_outline_white_v;
                break;
            case 1:
                targetAction = 1;
                targetIconRes = R.drawable.ic_pause_circle_outline_white_v;
                break;
            default:
                return;
        }
        myActionButton.setTag(targetAction);
		switchActionButtonBackground(targetIconRes);
    }


}
