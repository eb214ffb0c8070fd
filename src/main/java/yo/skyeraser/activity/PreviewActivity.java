/*
 * Loads the photo saved under the intent's tag into a full-screen ImageView and tints the view's
 * background by hour. A ChangeTimeController on the view reports drags as hours to update(), which
 * recomputes the colour with skyColor. onCreate calls update once with noon, so the first frame
 * shows the day sky. A failed read is logged and toasted, and the screen stays open showing only
 * the background.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.skyeraser.controller.ChangeTimeController;
import yo.skyeraser.core.PhotoIO;

/**
 * Shows the photo with the sky cut out over a sky colour; a horizontal drag changes the hour and
 * with it the sky, from night blue to day blue.
 */
public class PreviewActivity extends Activity implements Observer {
	private static final String EXTRA_HORIZON_LEVEL = "horizonLevel";
	private static final String EXTRA_TAG = "tag";
	/**
	 * Both sky colours are opaque; skyColor blends their channels and drops alpha.
	 */
	private static final int NIGHT_SKY = 0xFF0B1430;
	private static final int DAY_SKY = 0xFF6FA8DC;
	private ImageView myImageView;

	/** The photo is read from the private file named tag (see PhotoManager.keepBitmap). */
	public static Intent newIntent(Context context, int horizonLevel, String tag) {
		return new Intent(context, PreviewActivity.class)
				.putExtra(EXTRA_HORIZON_LEVEL, horizonLevel)
				.putExtra(EXTRA_TAG, tag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(RsLocale.get("Preview"));
		myImageView = new ImageView(this);
		myImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(myImageView);
		try {
			Bitmap photo = new PhotoIO(this).readPhotoFromTmpStorage(getIntent().getStringExtra(EXTRA_TAG));
			myImageView.setImageBitmap(photo);
		} catch (IOException e) {
			D.severe(e);
			Toast.makeText(this, RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
		}
		// The hour interval is in pixels per hour: a 1080 px wide screen gives 45 px.
		ChangeTimeController controller = new ChangeTimeController(this);
		// A drag across the whole screen width covers a full day.
		controller.setHourInterval(getResources().getDisplayMetrics().widthPixels / 24f);
		controller.addObserver(this);
		myImageView.setOnTouchListener(controller);
		update(controller, 12f);
	}

	@Override
	public void update(Observable observable, Object hour) {
		// The observer argument must be a Float hour; anything else fails the cast.
		myImageView.setBackgroundColor(skyColor((Float) hour));
	}

	/** Day light follows a sine from 6 to 18 hours and is 0 at night. */
	static int skyColor(float hour) {
		// Hour 12 gives sin(pi/2) = 1, the full DAY_SKY, and hours 6 and 18 give 0. Hour 9 gives
		// about 0.71. Hour 3 gives a negative sine that max clamps to 0, so the night is NIGHT_SKY
		// throughout.
		float light = (float) Math.max(0, Math.sin(Math.PI * (hour - 6) / 12));
		return Color.rgb(
				Math.round(Color.red(NIGHT_SKY) + (Color.red(DAY_SKY) - Color.red(NIGHT_SKY)) * light),
				Math.round(Color.green(NIGHT_SKY) + (Color.green(DAY_SKY) - Color.green(NIGHT_SKY)) * light),
				Math.round(Color.blue(NIGHT_SKY) + (Color.blue(DAY_SKY) - Color.blue(NIGHT_SKY)) * light));
	}
}
