/*
 * Shows a square landscape thumbnail, taking it from a shared memory cache when present and
 * otherwise building it on a background AsyncTask. The task reads a saved .thumbnail file if one
 * exists. Otherwise it scales the photo and mask, either from separate files or from a zip
 * archive, blends the mask on top and saves the blend to disk. The result is put in the cache
 * under the photo path and displayed. setCache and setLandscapeThumbDir must be called before
 * lazyImageLoad, which reads both.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.D;

import yo.lib.utils.IoUtils;

/**
 * ImageView that builds a landscape thumbnail in the background
 * and keeps it in a shared memory cache.
 */
public class LazyImageView extends ImageView {

    /**
     * The view's single loader. An AsyncTask runs only once, so a new one is made whenever a
     * running or finished task must give way.
     */
    private AsyncTask<String, Void, Map.Entry<String, Bitmap>> loadTask;

    private LruCache<String, Bitmap> cache;
    private String landscapeThumbDir;

    public LazyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts out PENDING, so the first lazyImageLoad can execute it without replacing it.
        loadTask = getLoadTask();
    }

    public void lazyImageLoad(String path, int dim) {
        // A null mask tells the task to treat path as an archive.
        lazyImageLoad(path, null, dim);
    }

    public void lazyImageLoad(String photoPath, String maskPath, int dim) {
        String filePath = photoPath;
        Log.d(getClass().getCanonicalName(), "Try load file: " + filePath);

        Bitmap imageBitmap = cache.get(filePath);
        if (cache != null && imageBitmap != null) {
            // A task still running for an earlier item is cancelled so its result cannot replace
            // the cached image shown here. cancel(false) lets the work finish, and onCancelled
            // still caches its result.
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(false);
                loadTask = getLoadTask();
            }
           setImageBitmap(imageBitmap);
        } else {
            final AsyncTask.Status loadTaskStatus = loadTask.getStatus();
            // A PENDING task is reused; RUNNING or FINISHED ones cannot be executed again.
            if (loadTaskStatus == AsyncTask.Status.RUNNING || loadTaskStatus == AsyncTask.Status.FINISHED) {
                loadTask.cancel(false);
                loadTask = getLoadTask();
            }
            // Parameters go as strings in the order photo, mask, dimension, and doInBackground
            // reads them back by index.
            loadTask.execute(photoPath, maskPath, String.valueOf(dim));
        }
    }

    private AsyncTask<String, Void, Map.Entry<String, Bitmap>> getLoadTask() {
        return new AsyncTask<String, Void, Map.Entry<String, Bitmap>>() {

            @Override
            protected void onPostExecute(Map.Entry<String, Bitmap> thumb) {
                super.onPostExecute(thumb);
                // The key is always the file path, so this branch is skipped only when no
                // thumbnail could be decoded.
                if (thumb.getKey() != null && thumb.getValue() != null) {
                    Log.d(getClass().getCanonicalName(), "Put file thumb to cache. Key: " + thumb.getKey());
                    cache.put(thumb.getKey(), thumb.getValue());
                    setImageBitmap(thumb.getValue());
                } else {
                    D.severeStackTrace("thumb key or value is null, skipped");
                }
            }

            @Override
            protected void onCancelled(Map.Entry<String, Bitmap> thumb) {
                // After cancellation the view may show another item, so the result is cached but
                // not displayed.
                if (thumb != null && thumb.getKey() != null && thumb.getValue() != null) {
                    cache.put(thumb.getKey(), thumb.getValue());
                }
            }

            @Override
            protected Map.Entry<String, Bitmap> doInBackground(String... params) {
                Bitmap photoImage = null;
                Bitmap thumbnail = null, thumbnailMask = null;
                String photoPath = params[0];
                File file = new File(photoPath);
                String maskPath = params[1];
                int dim = Integer.parseInt(params[2]);
                // Without a separate mask path the photo is a zipped landscape archive
                boolean compressed = maskPath == null;
                File thumbFile;
                if (compressed) {
                    // Archive thumbnails go under the thumbnail directory with the archive's whole
                    // path appended. Loose photos keep theirs beside the photo file, e.g.
                    // /x/photo.jpg.thumbnail.
                    thumbFile = new File(landscapeThumbDir + File.separator + photoPath + ".thumbnail");
                } else {
                    thumbFile = new File(photoPath + ".thumbnail");
                }
                // A saved thumbnail already has the mask blended in, so it is used as is.
                if (thumbFile.exists()) {
                    thumbnail = BitmapFactory.decodeFile(thumbFile.getPath());
                } else {
                    if (!compressed) {
                        photoImage = BitmapFactory.decodeFile(photoPath);
                        thumbnail = ThumbnailUtils.extractThumbnail(photoImage, dim, dim);
                        if (maskPath != null) {
                            Bitmap maskImage = BitmapFactory.decodeFile(maskPath);
                            thumbnailMask = ThumbnailUtils.extractThumbnail(maskImage, dim, dim);
                        }
                    } else {
                        ZipInputStream zis = null;
                        try {
                            zis = new ZipInputStream(new FileInputStream(file));
                            ZipEntry zipEntry;
                            // Only entries named photo.jpg and mask.png are decoded, each read
                            // straight from the zip stream positioned at that entry. closeEntry in
                            // finally moves past the entry even when decoding throws.
                            while ((zipEntry = zis.getNextEntry()) != null) {
                                try {
                                    switch (zipEntry.getName()) {
                                        case "photo.jpg":
                                            thumbnail = streamToThumb(zis, dim);
                                            break;
                                        case "mask.png":
                                            thumbnailMask = streamToThumb(zis, dim);
                                            break;
                                    }
                                } finally {
                                    zis.closeEntry();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            IoUtils.closeSilently(zis);
                        }

                    }

                    // Only a complete photo-plus-mask blend is written to disk. A photo without a
                    // mask is still returned, but it is rebuilt on the next cache miss.
                    if (thumbnail != null && thumbnailMask != null) {
                        // Draw the mask over the photo thumbnail and store the result on disk
                        Canvas canvas = new Canvas(thumbnail);
                        Paint paint = new Paint();
                        // Alpha 180 of 255 draws the mask at about 70 percent opacity.
                        paint.setAlpha(180);
                        canvas.drawBitmap(thumbnailMask, 0, 0, paint);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(thumbFile);
                            // PNG is lossless, so the quality value 100 has no effect.
                            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Keyed by the archive or photo path; the bitmap is null when decoding failed.
                return new AbstractMap.SimpleImmutableEntry<String, Bitmap>(file.toString(), thumbnail);
            }
        };
    }

    /**
     * Decodes the whole stream and center-crops the result to dim by dim.
     */
    private static Bitmap streamToThumb(InputStream is, int dim) {
        Bitmap photoImage = BitmapFactory.decodeStream(is);
        return ThumbnailUtils.extractThumbnail(photoImage, dim, dim);
    }

    /**
     * Placeholder shown until the task delivers the real thumbnail.
     */
    public void setTempImage(Bitmap previewBitmap) {
        setImageBitmap(previewBitmap);
    }

    public void setCache(LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }

    public void setLandscapeThumbDir(String landscapeThumbDir) {
        this.landscapeThumbDir = landscapeThumbDir;
    }
}
