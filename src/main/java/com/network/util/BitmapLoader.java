/*
 * Static helpers for network content: guessing a MIME type from a URL, decoding a request's bytes
 * into a Bitmap, and streaming a response body to a file. decodeBitmap reads the whole source into
 * memory. When a target size is given, it decodes the bounds only, gets the target width and
 * height from computeTargetSize per axis, picks a power-of-two sample size with computeSampleSize,
 * decodes, then scales down anything still larger than the target. A failed decode comes back as
 * an error Resource holding a LoadException, not as a thrown exception.
 */
package com.network.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import okhttp3.ResponseBody;

import okio.Okio;

import com.network.core.Request;
import com.network.core.Resource;
import com.network.error.LoadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class BitmapLoader {
    public static String getMimeType(String url) {
        String type = URLConnection.getFileNameMap().getContentTypeFor(url);
        // Unknown or missing extensions fall back to the generic binary type.
        if (type == null)
            type = "application/octet-stream";
        return type;
    }

    public static Resource<Bitmap> decodeBitmap(final Request request, final int requestWidth, final int requestHeight, final Bitmap.Config preferredConfig, final ImageView.ScaleType scaleType) {
        // Starts empty, so a read failure leads to a decode of zero bytes, a null bitmap and an
        // error Resource.
        byte[] data = new byte[0];
        try {
            data = Okio.buffer(request.source)
                    .readByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        // Zero in both dimensions means decode at full size with no scaling.
        if (requestWidth == 0 && requestHeight == 0) {
            options.inPreferredConfig = preferredConfig;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            int desiredWidth = computeTargetSize(requestWidth, requestHeight, actualWidth, actualHeight, scaleType);
            // Same helper with the axes swapped, so height is worked out as the primary axis.
            int desiredHeight = computeTargetSize(requestHeight, requestWidth, actualHeight, actualWidth, scaleType);

            options.inJustDecodeBounds = false;
            // Example: a 4000x3000 image with a 1000x750 target gives ratios of 4 and 4, so
            // inSampleSize is 4.
            options.inSampleSize = computeSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Sampling divides only by powers of two, so the result can still exceed the target;
            // e.g. 3000 wide to 1000 samples by 2 to 1500 and is then scaled to 1000.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth
                    || tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }
        return bitmap == null ? Resource.error(new LoadException(request)) : Resource.success(bitmap);
    }

    /**
     * Calculates the target size for decoding.
     *
     * @param requestPrimary   Primary axis of the request (e.g. width).
     * @param requestSecondary Secondary axis of the request (e.g. height).
     * @param actualPrimary    Primary axis of the actual data.
     * @param actualSecondary  Secondary axis of the actual data.
     * @param scaleType        The ImageView.ScaleType of the view.
     */
    private static int computeTargetSize(int requestPrimary, int requestSecondary, int actualPrimary,
                                         int actualSecondary, ImageView.ScaleType scaleType) {

        // If no dominant value at all, just return the actual.
        if ((requestPrimary == 0) && (requestSecondary == 0)) {
            return actualPrimary;
        }

        // If ScaleType.FIT_XY fill the whole rectangle, ignore ratio.
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            if (requestPrimary == 0) {
                return actualPrimary;
            }
            return requestPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (requestPrimary == 0) {
            // Example: a request of 0x200 for an 800x400 image gives a ratio of 0.5 and a primary
            // size of 400.
            double ratio = (double) requestSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (requestSecondary == 0) {
            // Only the primary axis is given, so it is used as is; the call for the other axis
            // reaches the ratio branch above.
            return requestPrimary;
        }

        // If ScaleType.CENTER_CROP fill the whole rectangle, preserve aspect ratio.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // Example: a 1000x1000 request for 4000x3000 gives 1000*0.75=750, which is below 1000,
            // so the width grows to 1333 to cover the height.
            if ((requestPrimary * ratio) < requestSecondary) {
                return (int) (requestSecondary / ratio);
            }
            return requestPrimary;
        }

        // Otherwise fit into rectangle, preserve aspect ratio.
        if ((requestPrimary * ratio) > requestSecondary) {
            // The fit case mirrors crop: a 1000x500 request for 4000x3000 gives 750, which is
            // above 500, so the width shrinks to 666 to stay inside.
            return (int) (requestSecondary / ratio);
        }
        return requestPrimary;
    }

    /**
     * Return the sample size to scale down an image to the specified size.
     */
    public static int computeSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        double widthRatio = (double) actualWidth / desiredWidth;
        double heightRatio = (double) actualHeight / desiredHeight;
        double scale = Math.min(widthRatio, heightRatio);

        // Largest power of two not above the smaller ratio, so the sampled image stays at least as
        // large as the target on both axes; ratios below 2 give 1.
        float n = 1.0f;
        while ((n * 2) <= scale) {
            n *= 2;
        }
        return (int) n;
    }

    /**
     * Copies the response body into fileName under destinationFolderName in 2 KB chunks, creating
     * missing folders first and overwriting any existing file.
     */
    public static void writeToFile(ResponseBody responseBody, String destinationFolderName, String fileName) throws IOException {
        byte[] buf = new byte[2048];
        int len;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = responseBody.source().inputStream();
            File dest = new File(destinationFolderName);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            File destFile = new File(dest, fileName);
            fos = new FileOutputStream(destFile);
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } finally {
            // Each stream is closed in its own try, so a failing input close still lets the output
            // close; close errors are printed, while copy errors propagate to the caller.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
