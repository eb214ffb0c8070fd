/*
 * Shows a tree image with a day countdown near a fixed year-end date: 24 December, or 31 December
 * when the location info reports isCis. update recomputes the day delta and visibility whenever
 * the day changes or the moment model reports a full change. doLayout then overlays the number on
 * the image and sizes the control to the image.
 */
package yo.lib.ui.eventBox;

import java.util.Date;

import rs.lib.controls.RsControl;
import rs.lib.controls.RsTheme;
import rs.lib.display.RsShadow;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.font.TextField;
import rs.lib.pixi.Sprite;
import rs.lib.pixi.Stage;
import rs.lib.pixi.Texture;
import rs.lib.texture.TextureAtlas;
import rs.lib.time.TimeUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class ChristmasBadge extends RsControl {
	
	/**
	 * When set, the badge and number are always shown, and the moment model's local date is used
	 * instead of the current local time.
	 */
	public static boolean DEBUG = false;
	
    private EventBox myHost;
	private MomentModel myMomentModel;
	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Only full-model changes trigger a recompute; partial deltas are ignored.
			MomentModelDelta delta = (MomentModelDelta) ((DeltaEvent) e).delta;
			if (delta.all) {
				update();
			}
		}
	};
	private TextField myTxt;
	private EventListener onDayChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public ChristmasBadge(Stage stage, TextureAtlas atlas, MomentModel momentModel) {
		myMomentModel = momentModel;
		Texture christmasTrees = atlas.createTexture("holy");
		myHolyImage = new Sprite(christmasTrees);
        addChild(myHolyImage);

		RsTheme theme = stage.getUiManager().theme;
		TextField tf = new TextField(theme.getTimeFontStyle());
		tf.setText("?");
		tf.align = 0;
		RsShadow s = new RsShadow(0x888888, 0.8f);
		s.y = 2;
		s.x = 2;
		tf.setShadow(s);
		addChild(tf);
		myTxt = tf;

        // The image is scaled so that 80% of its height matches 89% of the text height. For
        // example, text 50 and image 100 give 44.5 / 80 ≈ 0.556.
        myTextHeight = myTxt.getHeight() * 0.89f;
        float scale = myTextHeight / (myHolyImage.getHeight() * 0.8f);
        myHolyImage.setScaleX(scale);
        myHolyImage.setScaleY(scale);

		myMomentModel.onChange.add(onMomentModelChange);
		myMomentModel.day.onChange.add(onDayChange);
		update();
	}

	@Override
	protected void doDispose() {
		myMomentModel.day.onChange.remove(onDayChange);
		myMomentModel.onChange.remove(onMomentModelChange);
	}

	@Override
	protected void doLayout() {
		myHolyImage.setX(0);
		myHolyImage.setY(0);
		
		// The number is centred at 45% of the image width and raised by 20% of the image height.
		myTxt.setX(myHolyImage.getWidth() * 0.45f - myTxt.getWidth() / 2);
		myTxt.setY(-myHolyImage.getHeight() * 0.2f);
		
		setSize(myHolyImage.getWidth(), myHolyImage.getHeight());
	}

	private boolean myIsNeeded = false;
	private Sprite myHolyImage;
    private float myTextHeight;

	private void update() {

        Date momentDate = TimeUtil.createLocalTime(myMomentModel.moment.getTimeZone());
        if (DEBUG) momentDate = myMomentModel.moment.createLocalDate();

        // The target year comes from the device clock. Date months are zero-based, so 11 is
        // December.
        Date christmasTime = new Date();
        christmasTime.setMonth(11);
        christmasTime.setDate(24);
        if (myMomentModel.location.getInfo().isCis()) {
            christmasTime.setMonth(11);
            christmasTime.setDate(31);
        }

        if (DEBUG) {
        }

		long delta = TimeUtil.getDayDelta(christmasTime, momentDate);
		// The image shows for deltas from −1 to 7, and the number only for 1 to 7. For example,
		// delta 3 shows the image with "3", delta 0 shows the image only, and delta −2 hides both.
		myIsNeeded = (delta >= -1 && delta <= 7) || DEBUG;
		myHolyImage.setVisible(myIsNeeded);
		boolean isTextVisible = (delta > 0 && delta <= 7) || DEBUG;
		myTxt.setVisible(isTextVisible);
		if (isTextVisible) myTxt.setText("" + delta);
		invalidate();
	}

	/**
	 * The date argument is ignored; the method returns the flag computed by the last update call.
	 */
	public boolean need(Date date) {
		return myIsNeeded;
	}

}
