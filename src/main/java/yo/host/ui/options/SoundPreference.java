/*
 * Adds a preference row that sets a volume from 0 to 100 with a seek bar, playing a looping rain
 * sample while the user drags. The sound manager and loop are created on the first touch, reused
 * on later drags, and released by clean(), which the settings fragment calls on pause and which
 * also runs when the row is removed. Until a seek bar is bound, the value lives in myInitialValue;
 * after binding, the seek bar's progress is the value.
 */
package yo.host.ui.options;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import rs.lib.sound.RsGaplessLoop;
import rs.lib.sound.RsSoundManager;

import yo.app.R;

public class SoundPreference extends Preference {
    private RsGaplessLoop mySoundLoop;
    private RsSoundManager mySoundManager;
    private SeekBar mySeekBar;
    private TextView myNameView;
    /**
     * Value used before the first bind, and carried over from the old seek bar when the row is
     * rebound.
     */
    private int myInitialValue = 0;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
        // Frees the preview audio if the row is taken out of the preference hierarchy.
        clean();
    }

    /**
     * Can be called any number of times. Nulling the fields makes the next touch build fresh
     * objects.
     */
    public void clean() {
        if (mySoundLoop != null) {
            mySoundLoop.dispose();
            mySoundLoop = null;
        }
        if (mySoundManager != null) {
            mySoundManager.dispose();
            mySoundManager = null;
        }
    }
     private SeekBar.OnSeekBarChangeListener OnSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mySoundLoop != null) {
                    // Lifting the finger pauses the loop but keeps it for the next drag.
                    mySoundLoop.run(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mySoundManager == null) {
                    mySoundManager = new RsSoundManager(getContext(), "sound");
                    // Sets the new manager to the seek bar's current position, so the preview
                    // starts at the volume being shown.
                    updateVolume();
                }
                if (mySoundLoop == null) {
                    mySoundLoop = new RsGaplessLoop(mySoundManager, "yolib/rain_universal1.ogg");
                    // The loop's own volume is fixed at 0.6; the seek bar scales the manager
                    // instead, so progress 50 sets the manager volume to 0.5.
                    mySoundLoop.setVolume(0.6f);
                }
                mySoundLoop.run(true);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateVolume();
            }

            private void updateVolume() {
                if (mySoundManager != null) {
                    float v = (float)mySeekBar.getProgress()/100f;
                    mySoundManager.setVolume(v);
                }
            }

           
        };

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // On rebind, the old seek bar's progress is kept and its listener detached, so only the
        // newly bound view drives the sound.
        if (mySeekBar != null) {
            myInitialValue = mySeekBar.getProgress();
            mySeekBar.setOnSeekBarChangeListener(null);
        }
        mySeekBar = (SeekBar)view.findViewById(R.id.seekBar);
        mySeekBar.setProgress(myInitialValue);
        mySeekBar.setOnSeekBarChangeListener(OnSeekBarChange);
        myNameView = (TextView)view.findViewById(R.id.soundName);
        myNameView.setText(getTitle());
    }

    public void setValue(int value) {
        myInitialValue = value;
    }

    /**
     * Before the first bind, this returns the value given to setValue.
     */
    public int getValue() {
        if (mySeekBar == null) {
            return myInitialValue;
        }
        else {
            return mySeekBar.getProgress();
        }
    }
}
