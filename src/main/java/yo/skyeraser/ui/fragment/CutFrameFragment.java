/*
 * Shows the photo in a CropView once the base fragment has loaded it, and turns the Forward menu
 * item into a stored crop. Before the base sets up, onActivityCreated clears any earlier crop so
 * that the whole photo is loaded again. Forward hands STEP_FRAME to the activity, which opens the
 * horizon step.
 */
package yo.skyeraser.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.editor.FrameLayer;
import yo.skyeraser.core.editor.LayersCoordinator;
import yo.skyeraser.core.editor.PhotoLayer;

/**
 * First step: the whole photo is shown with a crop frame. Forward stores the crop (in the pixels
 * of the loaded photo) and drops the photo, so the next step loads the cropped part.
 */
public class CutFrameFragment extends SkyEraserBaseFragment {
	private CropView myCropView;

	@Override
	protected boolean requiresPhotoData() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forward is a menu item, handled in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myCropView = new CropView(getActivity());
		return myCropView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Coming back to this step crops the whole photo again, not the earlier crop.
		PhotoData data = getSeDataHolder().getPhotoData();
		// Only Forward sets a crop, so a crop here means the user came back from a later step.
		if (data.crop != null) {
			data.crop = null;
			data.photo = null;
		}
		// The reset must come before super, so that whatever super does with the photo data sees
		// it cleared.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPhotoDataLoaded(PhotoData photoData) {
		myCropView.setPhoto(photoData.photo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// There is no coordinator until both the photo and the view size are known; until then
		// Forward falls through to super.
		if (item.getItemId() == R.id.forward && myCropView.myCoordinator != null) {
			PhotoData data = getSeDataHolder().getPhotoData();
			data.crop = myCropView.myCoordinator.getCrop();
			data.photo = null;
			// The mask is dropped too, as the photo it was made for is gone.
			data.mask = null;
			getOnAcceptListener().onAccept(SkyEraserActivity.STEP_FRAME);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getTitle() {
		return RsLocale.get("Crop");
	}

	/** Draws the photo layer under the frame layer; the frame gets touches first. */
	private static class CropView extends View {
		private LayersCoordinator myCoordinator;
		private PhotoLayer myPhotoLayer;
		private FrameLayer myFrameLayer;
		private Bitmap myPhoto;

		CropView(Context context) {
			super(context);
		}

		void setPhoto(Bitmap photo) {
			myPhoto = photo;
			// build needs both a photo and a size; whichever arrives last triggers it.
			build();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A new size rebuilds the coordinator and the layers, so the frame starts over.
			build();
		}

		private void build() {
			if (myPhoto == null || getWidth() == 0 || getHeight() == 0)
				return;
			myCoordinator = new LayersCoordinator(this);
			myCoordinator.setViewSize(getWidth(), getHeight());
			myCoordinator.setBitmapSize(myPhoto.getWidth(), myPhoto.getHeight());
			// The photo layer sets the position matrix the frame layer's start rect is mapped with.
			myPhotoLayer = new PhotoLayer(getContext(), myCoordinator, myPhoto);
			myFrameLayer = new FrameLayer(getContext(), myCoordinator);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (myPhotoLayer != null) {
				myPhotoLayer.onDraw(canvas);
				myFrameLayer.onDraw(canvas);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are refused before build and while the coordinator is locked.
			if (myPhotoLayer == null || myCoordinator.isLocked())
				return false;
			if (!myFrameLayer.onTouchEvent(event)) {
				// The photo layer gets the touch only when the frame does not take it.
				myPhotoLayer.onTouchEvent(event);
			}
			// Returning true keeps the view receiving the rest of the gesture.
			return true;
		}
	}
}
