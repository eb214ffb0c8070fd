/*
 * Final form before saving a landscape: it shows a thumbnail of the photo and fields for the
 * title, photo author and landscape author, plus a permission switch. The title is prefilled from
 * the landscape info. Forward checks the id and title, writes the title into the landscape info,
 * builds a gallery-size preview, and hands the photo data to PhotoIO. PhotoIO reports back through
 * onComplete, which calls onAccept(5).
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.cv.ImageProcessing;

public class SkyEraserPreferenceFragment extends SkyEraserBaseFragment implements PhotoIO.OnCompleteListener
{
  private ImageView myPreview;
  private TextView myLandscapeTitle;
  private TextView myPhotoOwner;
  private TextView myLandscapeOwner;

  @Override protected boolean requiresPhotoData()
  {
    return true;
  }

  @Override public void onPhotoDataLoaded(PhotoData photoData)
  {
    // The thumbnail is drawn after the base class handles the data, at the preview_thumb_side
    // size.
    super.onPhotoDataLoaded(photoData);
    int side = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
    myPreview.setImageBitmap(ImageProcessing.createThumbnail(photoData, side));
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    myPreview = (ImageView) view.findViewById(R.id.thumb_preview);
    myLandscapeTitle = (TextView) view.findViewById(R.id.landscape_title);
    myLandscapeTitle.setHint(RsLocale.get("Title"));
    myPhotoOwner = (TextView) view.findViewById(R.id.photo_owner);
    myPhotoOwner.setHint(RsLocale.get("Photo author"));
    myLandscapeOwner = (TextView) view.findViewById(R.id.landscape_owner);
    myLandscapeOwner.setHint("Landscape author");
    SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
    switchCompat.setText(
        RsLocale.get("I give my permission to include this landscape inside YoWindow collection"));
    // Reads photo data directly from the holder, so it must already be present when the view is
    // created.
    presetText(getSeDataHolder().getPhotoData().landscapeInfo);
  }

  private void presetText(LandscapeInfo li)
  {
    // An empty stored name leaves the field blank, showing its hint.
    if(!TextUtils.isEmpty(li.getName()))
    {
      myLandscapeTitle.setText(li.getName());
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.landscape_preference_fragment, container, false);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean res;
    int id = item.getItemId();
    if (id == R.id.forward)
    {
      try
      {
        save();
      } catch (ValidationException e)
      {/*Do nothing*/}
      res = true;
    } else
    {
      res = super.onOptionsItemSelected(item);
    }
    return res;
  }

  @Override public void onComplete()
  {
    getOnAcceptListener().onAccept(5);
  }

  private void save() throws ValidationException
  {
    if (!validateLandscapeInfo(getSeDataHolder().getPhotoData().landscapeInfo))
    {
      throw new ValidationException();
    }
    PhotoData pd = getSeDataHolder().getPhotoData();
    // The gallery-size preview is attached to the photo data before saving; this fragment is
    // passed as the listener, so onComplete follows a finished save.
    pd.preview = ImageProcessing.createThumbnail(pd,
        getResources().getDimensionPixelSize(R.dimen.preview_gallery_size));
    getSeDataHolder().getPhotoIo().saveLandscape(getActivity(), pd, this);
  }

  private boolean validateLandscapeInfo(LandscapeInfo li)
  {
    // Fails silently when the id is empty. An empty title sets an error and focus. The title is
    // written into the landscape info before the check, so even an empty title is stored.
    boolean isValid = false;
    String id = li.getId();
    if(!TextUtils.isEmpty(id))
    {
      String title = myLandscapeTitle.getText().toString();
      li.setName(title);
      if(TextUtils.isEmpty(title))
      {
        myLandscapeTitle.setError(RsLocale.get("Title"));
        myLandscapeTitle.requestFocusFromTouch();
      }
      else
      {
        isValid = true;
      }
    }
    return isValid;
  }

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override protected String getTitle()
  {
    return RsLocale.get("Save");
  }

  private static class ValidationException extends Exception
  {
  }
}
