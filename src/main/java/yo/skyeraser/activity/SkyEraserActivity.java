/*
 * Hosts the editor's steps as fragments and holds the PhotoData and PhotoIO they share through
 * SeDataHolder. The photo comes from one of three places: the activity's own intent data, a picker
 * started for a result, or, on recreation, the saved instance state. Either of the first two goes
 * through start(), which makes sure LandscapeInfo exists and opens the crop step. Each step then
 * reports its code to onAccept, which opens the next fragment.
 */
package yo.skyeraser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.util.UUID;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.ui.fragment.SkyEraserBaseFragment;
import yo.skyeraser.ui.helper.FragmentTransactionHelper;

/**
 * The photo-to-landscape editor: crop, horizon, sky erasing, title and save, share. A photo uri
 * or a yowindow landscape uri in the starting intent is edited; without one the user picks a photo
 * first.
 */
public class SkyEraserActivity extends AppCompatActivity
		implements SkyEraserBaseFragment.SeDataHolder, SkyEraserBaseFragment.OnAcceptListener {
	/** Codes the steps report to onAccept. */
	public static final int STEP_FRAME = 1, STEP_HORIZON = 2, STEP_ERASED = 3, STEP_SAVED = 5, STEP_TO_START = 7;
	private static final String KEY_PHOTO_DATA = "photoData";

	private PhotoIO myPhotoIo;
	private PhotoData myPhotoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sky_eraser_activity);
		myPhotoIo = new PhotoIO(this);
		if (savedInstanceState != null) {
			// On recreation the saved PhotoData is restored and no picker is started. It is null
			// if no photo had been chosen before the state was saved.
			myPhotoData = savedInstanceState.getParcelable(KEY_PHOTO_DATA);
			return;
		}
		if (getIntent().getData() != null) {
			// Data in the starting intent is parsed as if the picker had returned it with
			// RESULT_OK.
			start(myPhotoIo.parseActivityResult(PhotoIO.PICTURE_SELECTED, RESULT_OK, getIntent()));
			return;
		}
		try {
			startActivityForResult(myPhotoIo.getOpenPhotoIntent(), PhotoIO.PICTURE_SELECTED);
		} catch (Exception e) {
			// Any failure to launch the picker closes the editor, as there is no photo to edit.
			D.severe(e);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored.
		if (requestCode == PhotoIO.PICTURE_SELECTED) {
			start(myPhotoIo.parseActivityResult(requestCode, resultCode, data));
		}
	}

	private void start(PhotoIO.ActivityResult result) {
		// A result that is not ok ends the editor after an error toast.
		if (!result.isOk()) {
			Toast.makeText(this, RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		LandscapeInfo info = result.getLandscapeInfo();
		// A camera photo comes without landscape info: it is a new picture landscape too.
		if (info == null) {
			info = new LandscapeInfo();
			info.setType("picture");
			// A random UUID gives the new landscape its id, and the landscape is put into the
			// shared collection before editing begins.
			info.setId(UUID.randomUUID().toString());
			LandscapeInfoCollection.geti().put(info);
		}
		myPhotoData = new PhotoData(info, result.sourecePhotoUri);
		FragmentTransactionHelper.toCutFrameFragment(getSupportFragmentManager(), true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (myPhotoData != null)
			outState.putParcelable(KEY_PHOTO_DATA, myPhotoData);
	}

	@Override
	public PhotoData getPhotoData() {
		return myPhotoData;
	}

	@Override
	public PhotoIO getPhotoIo() {
		return myPhotoIo;
	}

	@Override
	public void onAccept(int step) {
		// Codes without a case, such as 4 or 6, do nothing.
		switch (step) {
			case STEP_FRAME:
				FragmentTransactionHelper.toCutHorizonFragment(getSupportFragmentManager());
				break;
			case STEP_HORIZON:
				FragmentTransactionHelper.toSkyEraserFragment(getSupportFragmentManager());
				break;
			case STEP_ERASED:
				FragmentTransactionHelper.toSkyEraserPreferenceFragment(getSupportFragmentManager());
				break;
			case STEP_SAVED:
				FragmentTransactionHelper.toSkyEraserShareFragment(getSupportFragmentManager());
				break;
			case STEP_TO_START:
				FragmentTransactionHelper.toStart(getSupportFragmentManager());
				break;
		}
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
		// The visible step gets Back first; if it handles it, nothing else happens.
		if (f instanceof SkyEraserBaseFragment && ((SkyEraserBaseFragment) f).handleBackPressed())
			return;
		// The first step is the bottom of the back stack: leaving it leaves the editor.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
			return;
		}
		// Otherwise the back stack is popped, going back to the previous step.
		super.onBackPressed();
	}
}
