/*
 * Shows the horizon step of the sky eraser. The layout's HorizonView gets the photo data once the
 * base class has it in memory, and the forward menu item tells the activity that this step is
 * done. Because requiresPhotoData returns true, onPhotoDataLoaded comes after onCreateView, so
 * myHorizonView is already set when it is used.
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.view.HorizonView;

/** Step where the user drags the horizon line; HorizonView writes it into the landscape info. */
public class CutHorizonFragment extends SkyEraserBaseFragment {
	private HorizonView myHorizonView;

	@Override
	protected boolean requiresPhotoData() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the base class never inflates sky_eraser_menu, so the forward item could
		// never reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cut_horizon_fragment, container, false);
		myHorizonView = (HorizonView) view.findViewById(R.id.horizon_view);
		return view;
	}

	@Override
	public void onPhotoDataLoaded(PhotoData photoData) {
		myHorizonView.setPhotoData(photoData);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.forward) {
			// STEP_HORIZON tells the activity which step was accepted; the activity must implement
			// OnAcceptListener.
			getOnAcceptListener().onAccept(SkyEraserActivity.STEP_HORIZON);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getTitle() {
		return RsLocale.get("Horizon");
	}
}
