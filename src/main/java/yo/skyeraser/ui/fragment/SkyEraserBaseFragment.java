/*
 * Base of the sky eraser steps. It reaches the activity through two casts, loads the photo on
 * demand and sets the activity's title each time the step resumes. Loading starts in
 * onActivityCreated, after the step's views exist. It ends in onPhotoDataLoaded on the main
 * thread, either at once or after a background load.
 */
package yo.skyeraser.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import java.io.IOException;

import rs.lib.D;
import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;

/**
 * A step of the sky eraser. The activity holds the photo data (SeDataHolder) and moves on when a
 * step reports acceptance (OnAcceptListener). A step that requires photo data gets
 * onPhotoDataLoaded after its views are made, once the photo is in memory.
 */
public abstract class SkyEraserBaseFragment extends Fragment {

	public interface SeDataHolder {
		PhotoData getPhotoData();

		PhotoIO getPhotoIo();
	}

	public interface OnAcceptListener {
		/** step: the code of the accepted step. */
		void onAccept(int step);
	}

	protected abstract String getTitle();

	protected boolean requiresPhotoData() {
		return false;
	}

	public void onPhotoDataLoaded(PhotoData photoData) {
	}

	/** Returns true when the step handled Back itself. */
	public boolean handleBackPressed() {
		return false;
	}

	public SeDataHolder getSeDataHolder() {
		// The activity must implement SeDataHolder, or this cast throws ClassCastException;
		// getOnAcceptListener below has the same rule for OnAcceptListener.
		return (SeDataHolder) getActivity();
	}

	public OnAcceptListener getOnAcceptListener() {
		return (OnAcceptListener) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!requiresPhotoData())
			return;
		final PhotoData data = getSeDataHolder().getPhotoData();
		// A photo already in memory, as when a later step needs the same data, is handed over
		// without a new load.
		if (data.photo != null) {
			onPhotoDataLoaded(data);
			return;
		}
		final PhotoIO io = getSeDataHolder().getPhotoIo();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs off the main thread; loadPhoto fills data in place, and onPostExecute
					// then passes that same object on.
					io.loadPhoto(data);
					return true;
				} catch (IOException e) {
					D.severe(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// The step may have been detached while loading; getActivity would then return
				// null, so the result is dropped.
				if (!isAdded())
					return;
				if (ok) {
					onPhotoDataLoaded(data);
				} else {
					// On failure onPhotoDataLoaded is never called, so the step stays without
					// photo data.
					Toast.makeText(getActivity(), RsLocale.get("Error"), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getTitle());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_menu, menu);
	}

	/** Asks before leaving the step, as its edits are lost; yes goes one step back. */
	protected void showBackWarning() {
		new AlertDialog.Builder(getActivity())
				.setMessage(RsLocale.get("Discard changes?"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// popBackStackImmediate returns false when no earlier step is on the back
						// stack; then the whole activity closes instead.
						if (!getFragmentManager().popBackStackImmediate()) {
							getActivity().finish();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
