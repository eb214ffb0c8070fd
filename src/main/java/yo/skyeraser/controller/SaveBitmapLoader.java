/*
 * Saves a bitmap to temporary photo storage on a background thread through the support loader
 * framework, reporting true on success and false when PhotoIO throws an IOException. deliverResult
 * records a successful save, so a restarted loader delivers true again without writing the file a
 * second time unless its content has changed. The tag and horizon level are only held for callers
 * to read back.
 */
package yo.skyeraser.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;

import yo.skyeraser.core.PhotoIO;

public class SaveBitmapLoader extends AsyncTaskLoader<Boolean> {

    private final PhotoIO photoIO;
    private final String photoTag;
    private final Bitmap bitmap;
    private final int horizonLevel;
    /**
     * Set from each delivered result; once true, later starts reuse it instead of saving again.
     */
    private boolean bitmapSaved;

    public SaveBitmapLoader(Context context, PhotoIO photoIO, String photoTag, int horizonLevel, Bitmap bitmap) {
        super(context);

        this.photoIO = photoIO;
        this.photoTag = photoTag;
        this.horizonLevel = horizonLevel;
        this.bitmap = bitmap;
    }

    @Override
    public void deliverResult(Boolean data) {
        bitmapSaved = data;

        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged also clears the pending-change flag, so one content change forces
        // exactly one reload.
        if(takeContentChanged()) {
            forceLoad();
        } else if(bitmapSaved) {
            deliverResult(true);
        } else {
            forceLoad();
        }
    }

    @TargetApi(12)
    @Override
    public Boolean loadInBackground() {
        // Marks the bitmap as having alpha before it is written; setHasAlpha needs API 12, which
        // the target annotation declares.
        bitmap.setHasAlpha(true);

        try {
            photoIO.savePhotoToTmpStorage(bitmap, photoTag);
        } catch (IOException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    public String getPhotoTag() {
        return photoTag;
    }

    public int getHorizonLevel() {
        return horizonLevel;
    }
}
