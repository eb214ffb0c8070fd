/*
 * Shows a preference row as a button. The layout supplies a button with a known id, and each time
 * the row's view is built the stored title and click listener are put onto it. A title set before
 * any view exists is kept and applied on the next build.
 */
package rs.lib.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.R;

/**
 * Preference shown as a button
 */
public class ButtonPreference extends Preference {

    private Button myButton;
    private CharSequence myTitle;
    private View.OnClickListener myClickListener;

    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context) {
        super(context);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.button_preference_layout;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);

        myButton = (Button) view.findViewById(R.id.preference_button);
        if(myTitle != null) {
            myButton.setText(myTitle);
        }
        // A null listener clears any click handling. A listener set after this view was built
        // reaches the button only on the next getView.
        myButton.setOnClickListener(myClickListener);
        return view;
    }

    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle is not called, so the title goes only to this button.
        myTitle = title;
        // The button exists only after getView has run; before that the title is only stored.
        if(myButton != null) {
            myButton.setText(myTitle);
        }
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        myClickListener = clickListener;
    }
}
