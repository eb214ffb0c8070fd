/*
 * Captures the current rendered scene as a JPEG and offers it through the Android share chooser,
 * along with a text giving the place, time and weather. share() runs on the main thread, shows a
 * cancelable progress dialog and queues glShare() on the GL thread, where the frame is drawn and
 * read back and the text is built. glShare() then queues the file save and the chooser launch back
 * onto the main thread. myIsSharing blocks overlapping requests until onShareFinish(), and
 * myIsSharingCancelled, set when the dialog is cancelled, is checked on both threads so that a
 * cancelled share stops before the chooser opens.
 */
package yo.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rs.lib.D;
import rs.lib.RsSystemContext;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.locale.RsLocale;
import rs.lib.locale.TimeLocale;
import rs.lib.pixi.Stage;
import rs.lib.time.DateRange;
import rs.lib.time.Moment;
import rs.lib.unit.UnitManager;

import yo.app.view.AppView;
import yo.host.model.HostModel;
import yo.lib.YoLibrary;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;

public class ShareController {
    public static final int ID_ALL = 0;
    public static final int ID_FACEBOOK = 1;
    public static final int ID_TWITTER = 2;
    private String myText;
    private String mySelectedText;
    private String mySubject;
    private AppActivity myActivity;
    private AlertDialog myProgressDialog;
    /**
     * Cancelling the dialog only raises the flag. The GL-thread and main-thread steps poll it;
     * nothing running is interrupted.
     */
    private DialogInterface.OnCancelListener onProgressCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            myIsSharingCancelled = true;
        }
    };
    /**
     * True from share() until onShareFinish(); while it is set, further share() calls are logged
     * and ignored.
     */
    private boolean myIsSharing;
    private boolean myIsSharingCancelled;

    public ShareController(AppActivity activity) {
        myActivity = activity;
    }

    public void dispose() {
    }

    public void share() {
        // The dialog and the flags are touched from the main thread, so a call from any other
        // thread fails at once with an exception.
        if (Thread.currentThread() != RsSystemContext.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");

        if (myIsSharing) {
            D.severeStackTrace("Share requested while sharing, skipped");
            return;
        }
        myIsSharing = true;
        // Reset on each request so that cancelling an earlier share does not abort this one.
        myIsSharingCancelled = false;
        openProgressAlert();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                glShare();

            }

        };
        // Rendering and pixel readback need the GL context, so that work is queued on the GL
        // thread and share() returns immediately.
        myActivity.getApp().glThreadController.queueEvent(runnable);
    }

    private void openProgressAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        builder.setMessage(RsLocale.get("Please wait...")).setCancelable(true).setTitle("YoWindow");
        builder.setOnCancelListener(onProgressCancel);
        myProgressDialog = builder.create();
        myProgressDialog.show();
    }

    /**
     * The cancelled argument is not consulted. Cancel, save failure and success all end here,
     * which clears myIsSharing so the next share() is accepted.
     */
    private void onShareFinish(boolean cancelled) {
        myProgressDialog.hide();
        myIsSharing = false;
    }


    /**
     * Runs on the GL thread. It renders a fresh frame into a bitmap and builds two texts:
     * mySelectedText holds the place, time and weather, and myText adds a hashtag and the store
     * link. The remaining steps are handed to the main thread because file output, intents and
     * dialogs are done there.
     */
    private void glShare() {
        Bitmap bitmap = paintStageToBitmap();

        mySelectedText = glFormatInfoText();
        myText = mySelectedText + ", #" + RsLocale.get("YoWindow Weather") + " " + HostModel.getShortStoreFreeUrl();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Also covers a cancel during rendering: paintStageToBitmap() returns null when it
                // sees the flag, and this check returns before that bitmap is used.
                if (myIsSharingCancelled) {
                    onShareFinish(myIsSharingCancelled);
                    return;
                }

                // The screenshot always goes to the same file in the app's folder on external
                // storage, so each share overwrites the previous image. mkdirs() creates the
                // folder on first use.
                String externalStorage = Environment.getExternalStorageDirectory().getPath() + "/" + YoLibrary.yowindowExternalStoragePath;
                String path = externalStorage + "/yowindow_screenshot.";
                new File(externalStorage).mkdirs();

                Uri uri = null;
                // A failed save is logged and nothing is shared.
                try {
                    path += "jpg";
                    // Quality 100 is the top of compress()'s 0–100 scale.
                    exportBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100, path);
                } catch (Exception e) {
                    D.severe("file save error...\n" + e);
                    bitmap.recycle();
                    onShareFinish(myIsSharingCancelled);
                    return;
                }
                // Once the pixels are in the file, the bitmap memory is released before the
                // chooser opens.
                bitmap.recycle();

                uri = Uri.parse("file://" + path);
                openSharingIntent(uri);

                onShareFinish(myIsSharingCancelled);
            }
        };
        RsSystemContext.geti().mainThreadController.queueEvent(runnable);
    }

    /**
     * Builds one ACTION_SEND intent of type image/jpeg carrying the subject, the saved image as
     * the stream and myText. A custom "selectedText" extra carries the text without the hashtag
     * and link. The intent is wrapped in a chooser so the user picks the target app.
     */
    private void openSharingIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_SUBJECT, mySubject);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, myText);
        intent.putExtra("selectedText", mySelectedText);

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent chooser = Intent.createChooser(intent, RsLocale.get("Share"));

        // The initial-intents list is empty, so the chooser lists only the apps that match the
        // send intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
        myActivity.startActivity(chooser);
    }

    /**
     * Builds the share text from the moment model and, as a side effect, sets mySubject, so it
     * must run before openSharingIntent(). For a live moment the first line is just the place
     * name. Otherwise it is a localized Today or Tomorrow forecast phrase, a forecast-for-day
     * phrase when the time falls inside the forecast range, or "place, Month day", e.g. "Paris,
     * July 14". When weather is available, a second line adds the formatted temperature and the
     * sky description.
     */
    private String glFormatInfoText() {
        MomentModel momentModel = myActivity.getModel().getMomentModel();
        Moment moment = momentModel.moment;
        Location location = momentModel.location;
        String place = location.getInfo().getName();
        mySubject = RsLocale.get("YoWindow Weather") + ": " + place;
        String result = place;
        if (!moment.isLive()) {
            if (moment.findIsToday()) {
                result = RsLocale.format("Today in {0} (forecast)", place);
            }
            else if (moment.findIsTomorrow()) {
                result = RsLocale.format("Tomorrow in {0} (forecast)", place);
            }
            else {
                // The month and day shown come from local time; the GMT time is what gets compared
                // with the forecast range, which is kept in GMT.
                Date localDate = moment.requestLocalTime();
                Date gmtDate = moment.requestGmt();
                // Date.getMonth() is 0-based, which matches an index into the month-name list.
                // getDay() below is 0 for Sunday and indexes the day-name list the same way.
                String dateString = TimeLocale.getLongMonthNames().get(localDate.getMonth()) + " " + localDate.getDate();
                boolean isForecastTime = false;
                DateRange forecastRange = location.weather.forecast.getTimeRangeGmt();
                if (forecastRange!=null &&  forecastRange.isInside(gmtDate)) {
                    isForecastTime = true;
                }
                if (isForecastTime) {
                    String dayName = TimeLocale.getLongDayNames().get(localDate.getDay()) + " (" + dateString + ")";
                    result = RsLocale.format("Weather forecast for {0} in {1}", dayName, place);
                }
                else {
                    result = place + ", " + dateString;
                }
            }
        }
        Weather weather = momentModel.weather;
        if (weather.have) {
            String temp = "";
            YoNumber temperature = weather.temperature;
            if (temperature.isProvided()) {
                temp += UnitManager.geti().formatAspect("temperature", temperature.getValue(),true);
            }
            YoString sky = weather.sky.description;
            if (sky.isProvided()) {
                temp += ", " + RsLocale.get(sky.getValue());
            }
            result += "\n" + temp;
        }
        return result;
    }


    /**
     * Redraws the frame just before readback so the GL buffer holds the current scene, then copies
     * the full stage area starting at 0,0. Returns null if cancelled at either step. The copy is
     * marked opaque because JPEG stores no alpha.
     */
    private Bitmap paintStageToBitmap() {
        Bitmap result = null;
        AppView view = myActivity.getApp().getView();

        view.getRenderer().onDrawFrame(null);
        if (myIsSharingCancelled) return result;
        Stage s = view.getStage();

        Bitmap b = BitmapUtil.createBitmapFromOpenGl(0, 0, s.getWidth(), s.getHeight());
        if (myIsSharingCancelled) return result;
        b.setHasAlpha(false);
        result = b;
        return result;
    }

    /**
     * compress() reports failure by returning false rather than throwing. That result is turned
     * into an IOException after the stream is closed, so callers handle one failure path.
     */
    protected void exportBitmap(Bitmap b, Bitmap.CompressFormat format, int quality, String path) throws IOException {
        FileOutputStream fos = new FileOutputStream(path);

        // Writing the bitmap to the output stream
        boolean written = b.compress(format, quality, fos);

        fos.flush();
        fos.close();
        if (!written) throw new IOException("Picture not written, path=" + path);
    }

}
