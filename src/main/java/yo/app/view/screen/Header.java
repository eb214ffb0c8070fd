/*
 * Lays out an app header bar: a background skin stretched to full size, an optional start button
 * at the leading side, a row of end buttons packed against the trailing edge, and a title that
 * gets the space left before those end buttons. The constructor creates the two end buttons, and
 * callers attach the background and title later through the setters. Both setters invalidate the
 * control, so doLayout reruns and positions everything against the current width and height,
 * mirroring the arrangement when the locale is right-to-left.
 */
package yo.app.view.screen;

import rs.lib.D;
import rs.lib.controls.RsButton;
import rs.lib.controls.RsControl;
import rs.lib.controls.UiManager;
import rs.lib.display.DisplayUtil;
import rs.lib.font.FontStyle;
import rs.lib.locale.RsLocale;
import rs.lib.pixi.DisplayObject;

public class Header extends RsControl {
	private DisplayObject myBackgroundSkin;
	public float sideGap = 0;
	public RsButton[] endButtons;
	public RsButton landscapeButton;
	public RsButton overflowButton;
	public FontStyle fontStyle;
	private RsControl myTitle;
	private RsButton startButton;

	public Header () {
		landscapeButton = new RsButton();
		landscapeButton.name = "yo-transparent-button";
		addChild(landscapeButton);

		overflowButton = new RsButton();
		overflowButton.name = "yo-transparent-button";
		addChild(overflowButton);

		endButtons = new RsButton[] {landscapeButton, overflowButton};
	}

	@Override
	protected void doInit () {
	}

	/**
	 * Does nothing until the header is on a stage, because the DPI scale comes from the stage's UI
	 * manager.
	 */
	@Override
	protected void doLayout () {
		if (stage == null) return;
		boolean isRtl = RsLocale.rtl;
		UiManager uiManager = stage.getUiManager();
        float scale = uiManager.dpiScale;

		DisplayObject background = myBackgroundSkin;
        if (background != null) {
        	background.setX(0);
    		background.setY(0);
        	DisplayUtil.hackSetSize(background, getWidth(), getHeight());
        }
		
        // dir is +1 or -1, so each advance of x moves toward the trailing side in either text
        // direction.
        float dir = isRtl ? -1 : 1;
        int x = (int) (isRtl ? getWidth() - sideGap : Math.floor(sideGap));
        RsControl startButton = this.startButton;
        if (startButton != null && startButton.isVisible()) {
    		startButton.validate();
        	startButton.setHeight(getHeight());
        	startButton.setX(x);
        	startButton.setY((float) Math.floor(getHeight()/2 - startButton.getHeight()/2));
        	x = (int) (x + startButton.getWidth() * dir);
        }
        
        // end starts at the trailing edge and moves inward as each visible end button is placed;
        // start stays at the leading edge and anchors the title.
        int start = (int) (isRtl ? getWidth() : 0);
        int end = (int) (isRtl ? 0 : getWidth());
        int endButtonsGap = (int) (0 * scale);
       
		// The loop walks the array from last to first, so the last entry sits flush at the
		// trailing edge; with width 1000 and 100-wide buttons in left-to-right, the overflow
		// button lands at x=900 and the landscape button at x=800.
		int n = endButtons.length;
		for (int i = 0; i < n; i++) {
			RsControl button = endButtons[n - 1 - i];
			if (button == null || !button.isVisible()) continue;
			button.validate();
			button.setHeight(getHeight());
			// Left-to-right subtracts the width before placing, so the button's right side touches
			// the old end; right-to-left places first and then adds the width.
			float ebw = isRtl ? 0 : -button.getWidth();
			end = (int) (end + ebw);
			button.setX(end);
			ebw = isRtl ? button.getWidth() : 0;
			end = (int) (end + ebw);
			end = (int) (end - endButtonsGap * dir);
			button.setY(0);
		}
		if (myTitle != null) {
			myTitle.validate();
			// The title's width is the distance from start to the final end, 800 in the example
			// above, so it never overlaps the end buttons; it is validated again after resizing so
			// getHeight reflects the new size before centring.
			myTitle.setWidth(Math.abs(end - start));
			myTitle.setHeight(getHeight());
			myTitle.validate();
			myTitle.setX(start);
			myTitle.setY((float) Math.floor(getHeight()/2 - myTitle.getHeight()/2));
		}
	}

	@Override
	public void setInteractive (boolean b) {
		super.setInteractive(b);
		if (startButton != null) startButton.setInteractive(b);
		int n = endButtons.length;
		for (int i = 0; i < n; i++) {
			endButtons[i].setInteractive(b);
		}
	}
	
	/**
	 * Removes any previous skin and inserts the new one at child index 0, so it draws beneath the
	 * buttons and title.
	 */
	public void setBackgroundSkin (DisplayObject skin) {
		if (myBackgroundSkin != null) removeChild(myBackgroundSkin);
		myBackgroundSkin = skin;
		addChildAt(myBackgroundSkin, 0);
		invalidate();
	}

	/**
	 * Accepts a title only once; a second call logs an error and keeps the first title.
	 */
	public void setTitle (RsControl displayObject) {
		if (myTitle != null) {
			D.severe("title is already added");
			return;
		}
		myTitle = displayObject;
		addChild(displayObject);
		invalidate();
	}
	
	public RsControl getTitle () {
		return myTitle;
	}
	
}
