/*
 * Hosts the sky-removal editor: photo data loaded by the base class is pushed into a DrawingView,
 * where the user paints the mask with a pen or an eraser, or picks the sky with a colour-based
 * tool. The colour tool runs inside an ActionMode that hides the bottom bar until it ends. The
 * forward menu item copies the edited mask and photo back into the shared photo data before
 * calling onAccept(3). The preview button stores the current photo under PREVIEW_TAG and then
 * opens PreviewActivity. myActionMode is non-null only while that mode is active, and this keeps a
 * second mode from starting.
 */
package yo.skyeraser.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.R;
import yo.skyeraser.activity.PreviewActivity;
import yo.skyeraser.core.ColorsView;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.model.PhotoManager;
import yo.skyeraser.ui.callback.ColorKillerCallback;

public class SkyEraserFragment extends SkyEraserBaseFragment
    implements ActionMode.Callback, NumberPicker.OnValueChangeListener
{
  private static final String TAG = SkyEraserFragment.class.getCanonicalName();
  /**
   * The same tag is passed to PreviewActivity.newIntent and used as the PhotoManager.keepBitmap
   * key, and this pairs the stored bitmap with the launched preview.
   */
  public static final String PREVIEW_TAG = "preview";
  private ActionMode myActionMode;
  private BottomBarViewHolder myBottomBarViewHolder;
  /**
   * Generation id of the bitmap last recorded by previewBitmapChanged; it is compared with that
   * bitmap's current id to notice in-place pixel edits.
   */
  private int oldBitmapGenId;
  private DrawingView myDrawingView;
  private ColorKiller myColorKiller;

  @Override protected boolean requiresPhotoData()
  {
    return true;
  }

  /**
   * Relies on myDrawingView having been set in onViewCreated; photo, mask and horizon go into the
   * view before the base class handles the data.
   */
  @Override public void onPhotoDataLoaded(PhotoData photoData)
  {
    myDrawingView.setPhoto(photoData.photo);
    myDrawingView.setDefaultMask(photoData.mask);
    myDrawingView.setHorizonLevel(photoData.landscapeInfo.getHorizonLevel());
    super.onPhotoDataLoaded(photoData);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    setClickListeners(view);
    DrawingView dv = (DrawingView) view.findViewById(R.id.drawing);
    // The ColorKiller is built with the view's own mask colour, and it must exist before
    // setCallbacks at the end of this method, which hands it to the view.
    myColorKiller = new ColorKiller(dv.getMaskColor());
    dv.setContext(getActivity());

    Display display = getActivity().getWindowManager().getDefaultDisplay();
    dv.setScreenHeight(display.getHeight());
    dv.setScreenWidth(display.getWidth());

    dv.setColorsView((ColorsView) view.findViewById(R.id.colorsView));
    dv.setBrushType(DrawingView.BrushType.PEN);
    myDrawingView = dv;
    myBottomBarViewHolder = new BottomBarViewHolder(view);
    setCallbacks(dv);
  }

  private void setClickListeners(View v)
  {
    v.findViewById(R.id.penButton).setOnClickListener(myOnDrawButtonsClickListener);
    v.findViewById(R.id.eraserButton).setOnClickListener(myOnDrawButtonsClickListener);
    v.findViewById(R.id.colorKillerButton).setOnClickListener(myOnDrawButtonsClickListener);
    v.findViewById(R.id.undoButton).setOnClickListener(myOnControlButtonsClickListener);
    v.findViewById(R.id.previewButton).setOnClickListener(myOnControlButtonsClickListener);
  }

  /**
   * Back never leaves directly; it always shows the warning and consumes the event.
   */
  @Override public boolean handleBackPressed()
  {
    showBackWarning();
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean res;
    if (itemId == R.id.forward)
    {
      // The mask and photo must be written back before onAccept(3) so that the next step sees the
      // edits rather than the originally loaded data.
      getSeDataHolder().getPhotoData().mask = myDrawingView.getReleaseMask();
      getSeDataHolder().getPhotoData().photo = myDrawingView.getPhoto();
      getOnAcceptListener().onAccept(3);
      res = true;
    } else
    {
      res = super.onOptionsItemSelected(item);
    }
    return res;
  }

  private View.OnClickListener myOnDrawButtonsClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View v)
    {
      changeButtonsById(v.getId());
      // Don't deselect wand
      if (!myDrawingView.isInColorKillerAreaState())
      {
        // While the colour tool is selecting an area, the bar's selection state is left as it is.
        myBottomBarViewHolder.setSelected(v.getId());
      }
    }
  };

  private View.OnClickListener myOnControlButtonsClickListener = new View.OnClickListener()
  {
    @Override public void onClick(View v)
    {
      final int id = v.getId();
      if (id == R.id.undoButton)
      {
        myDrawingView.undo();
      } else if (id == R.id.previewButton)
      {
        try
        {
          toPreviewActivity();
        } catch (NavigationException | IOException e)
        {
          // A failed preview, from keepBitmap's IOException or from navigation, only shows a
          // toast, so the editor keeps running.
          e.printStackTrace();
          Toast.makeText(getActivity(), "Preview unavailable", Toast.LENGTH_SHORT).show();
        }
      }
    }
  };
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Needed so that onOptionsItemSelected receives the forward item.
    setHasOptionsMenu(true);
  }

  private void setCallbacks(DrawingView dv)
  {
    // The callback shares the fragment's ColorKiller instance with the view, so thresholds changed
    // in onValueChange apply to later colour kills.
    dv.setColorKillerCallback(new ColorKillerCallback(myColorKiller, dv));
    dv.setColorKillerUiCallback(new DrawingView.Callback(){
      @Override public void onSelectAreaModeEnabled()
      {
        // The title only changes while an action mode is active; otherwise the event is ignored.
        if(myActionMode != null)
        {
          myActionMode.setTitle(RsLocale.get("Select the sky"));
          myActionMode.invalidate();
        }
      }

      @Override public void onSelectAreaModeDisabled() {}
    });
  }

  @Override public void onDestroyView()
  {
    super.onDestroyView();
    // Nulling the view lets onDestroyActionMode detect that the mode ended after the view was torn
    // down.
    myDrawingView = null;
    myColorKiller = null;

  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.sky_eraser_fragment, container, false);
  }

  @Override protected String getTitle() {
    return RsLocale.get("Remove the sky");
  }

  private void toPreviewActivity() throws NavigationException, IOException
  {
    LandscapeInfo li = getSeDataHolder().getPhotoData().landscapeInfo;
    Intent intent = PreviewActivity.newIntent(getActivity(), li.getHorizonLevel(), PREVIEW_TAG);
    // The bitmap is kept before startActivity so that it is stored under the tag by the time the
    // preview starts; if keepBitmap throws, the activity is not started.
    PhotoManager.keepBitmap(getActivity(), myDrawingView.getReleasePhoto(), PREVIEW_TAG);
    startActivity(intent);

  }

  /**
   * Reports a change when no bitmap is held (never set, or cleared by the collector), when the
   * view returns a different instance, or when the same instance has a new generation id. For
   * example, a stroke drawn on the same bitmap bumps its id, which gives true, and the new id and
   * reference are then recorded. getGenerationId needs API 12.
   */
  @TargetApi (12)
  private boolean previewBitmapChanged()
  {
    boolean changed;
    Bitmap previewBitmap = myPreviewBitmap.get();
    Bitmap newBitmap = myDrawingView.getReleasePhoto();
    changed = previewBitmap == null ||
        previewBitmap != newBitmap ||
        oldBitmapGenId != newBitmap.getGenerationId();
    if (changed)
    {
      oldBitmapGenId = newBitmap.getGenerationId();
      myPreviewBitmap = new WeakReference<Bitmap>(newBitmap);
    }
    return changed;
  }

  private void changeButtonsById(int id)
  {
    if (id == R.id.penButton)
    {
      myDrawingView.setBrushType(DrawingView.BrushType.PEN);
    } else if (id == R.id.eraserButton)
    {
      myDrawingView.setBrushType(DrawingView.BrushType.ERASER);
    } else if (id == R.id.colorKillerButton)
    {
      Activity a = getActivity();
      // A mode starts only if the fragment is attached and no mode is already running, so repeated
      // wand taps do not stack modes.
      if (a != null && myActionMode == null)
      {
        myActionMode = a.startActionMode(this);
      }
    }
  }

  /**
   * Held weakly so that the fragment does not keep the bitmap alive; a cleared reference counts as
   * changed.
   */
  private WeakReference<Bitmap> myPreviewBitmap = new WeakReference<>(null);

  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu)
  {
    // Entering the mode switches to the colour brush and hides every bar button except undo, so
    // undo stays available during selection.
    myDrawingView.setBrushType(DrawingView.BrushType.COLOR_KILLER);
    myBottomBarViewHolder.wand.setVisibility(View.GONE);
    myBottomBarViewHolder.preview.setVisibility(View.GONE);
    myBottomBarViewHolder.eraser.setVisibility(View.GONE);
    myBottomBarViewHolder.pen.setVisibility(View.GONE);
    mode.getMenuInflater().inflate(R.menu.sky_eraser_action_mode, menu);
    mode.setTitle("Нажмите на небо");
    return true;
  }

  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    // Returning false tells the framework that the menu was not changed.
    return false;
  }

  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item)
  {
    boolean res = false;
    // In area state, a selected sky is committed and the mode is finished, while no selection
    // shows a hint but still consumes the click. Outside area state a toast is shown and false is
    // returned, as for any other item.
    if (item.getItemId() == R.id.accept)
    {
      if(myDrawingView.isInColorKillerAreaState())
      {
        if(myDrawingView.isSkySelected())
        {
          myDrawingView.commitColorKill();
          mode.finish();
        }
        else
        {
          Toast.makeText(getActivity(), "А теперь проведите пальцем по небу", Toast.LENGTH_SHORT).show();
        }
        res = true;
      } else
      {
        Toast.makeText(getActivity(), RsLocale.get("You need to select the sky"), Toast.LENGTH_SHORT).show();
      }
    }
    return res;
  }

  @Override public void onDestroyActionMode(ActionMode mode)
  {
    // Cleared first so that the wand can start a new mode even if the view is already gone below.
    myActionMode = null;
    if (myDrawingView == null)
    {
      return;
    }
    // Restores the state that existed before the mode: the colour tool is off, the pen is active
    // and selected, and all bar buttons are visible again.
    myDrawingView.disableColorKillerMode();
    myDrawingView.setBrushType(DrawingView.BrushType.PEN);
    myBottomBarViewHolder.setSelected(R.id.penButton);
    myBottomBarViewHolder.preview.setVisibility(View.VISIBLE);
    myBottomBarViewHolder.wand.setVisibility(View.VISIBLE);
    myBottomBarViewHolder.eraser.setVisibility(View.VISIBLE);
    myBottomBarViewHolder.pen.setVisibility(View.VISIBLE);
  }

  private void showThresholdValues()
  {
    Toast.makeText(getActivity(),
        String.format("H: %2f S: %2f V: %2f",
            myColorKiller.getHue(), myColorKiller.getSaturation(), myColorKiller.getValue()),
        Toast.LENGTH_SHORT
    ).show();
  }

  @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal)
  {
    int id = picker.getId();
    if (id == R.id.hue)
    {
      myColorKiller.setHue(newVal);
    } else if (id == R.id.saturation)
    {
      // The saturation picker works in hundredths: 45 becomes 0.45. Hue and value are passed on
      // unscaled.
      myColorKiller.setSaturation(newVal / 100f);
    } else if (id == R.id.value)
    {
      myColorKiller.setValue(newVal);
    }
  }

  private class NavigationException extends Exception
  {
    public NavigationException(String error)
    {
      super(error);
    }
  }

  /**
   * Caches the bar buttons; setSelected marks only the matching one among pen, eraser and wand,
   * and undo and preview are never marked.
   */
  private class BottomBarViewHolder
  {
    private final View pen, eraser, undo, wand, preview;

    BottomBarViewHolder(View parent)
    {
      pen = parent.findViewById(R.id.penButton);
      eraser = parent.findViewById(R.id.eraserButton);
      undo = parent.findViewById(R.id.undoButton);
      wand = parent.findViewById(R.id.colorKillerButton);
      preview = parent.findViewById(R.id.previewButton);
    }

    public void setSelected(int id)
    {
      selectInternal(pen, id);
      selectInternal(eraser, id);
      selectInternal(wand, id);
    }

    private void selectInternal(View v, int id)
    {
      v.setSelected(v.getId() == id);
    }
  }
}
