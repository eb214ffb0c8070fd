/*
 * Lays out an icon and a text field side by side and sizes the control to fit them. Either part
 * may be null, and then it is neither added nor measured. Changing the text or the gap invalidates
 * the control, so doLayout runs again.
 */
package rs.lib.controls;

import rs.lib.font.TextField;
import rs.lib.pixi.Sprite;

/**
 * An optional icon followed by a text field, both centred vertically; sized to its content.
 */
public class IconLabel extends RsControl {
	private Sprite myIcon;
	private TextField myTxt;
	private float myGap = 0;

	public IconLabel(Sprite icon, TextField txt) {
		myIcon = icon;
		myTxt = txt;
		if (icon != null) addChild(icon);
		if (txt != null) addChild(txt);
	}

	public TextField getTxt() {
		return myTxt;
	}

	public void setText(String value) {
		// This requires a text field, since myTxt is used without a null check.
		myTxt.setText(value);
		invalidate();
	}

	public Sprite getIcon() {
		return myIcon;
	}

	public void setGap(float value) {
		if (myGap == value) return;
		myGap = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		float iw = myIcon != null ? myIcon.getWidth() : 0;
		float ih = myIcon != null ? myIcon.getHeight() : 0;
		float tw = myTxt != null ? myTxt.getWidth() : 0;
		float th = myTxt != null ? myTxt.getHeight() : 0;
		// The gap counts only when both parts exist. For an icon of 20x20, text of 50x12 and a gap
		// of 4, w is 74 and h is 20.
		float w = iw + tw + (myIcon != null && myTxt != null ? myGap : 0);
		float h = Math.max(ih, th);
		setSizeInternal(w, h, false);
		// The height is read back after setSizeInternal, so the centring uses the control's actual
		// height. In the example the text lands at x 24 and y floor(4) = 4.
		h = getHeight();
		if (myIcon != null) {
			myIcon.setX(0);
			myIcon.setY((float) Math.floor((h - ih) / 2));
		}
		if (myTxt != null) {
			myTxt.setX(myIcon != null ? iw + myGap : 0);
			myTxt.setY((float) Math.floor((h - th) / 2));
		}
	}
}
