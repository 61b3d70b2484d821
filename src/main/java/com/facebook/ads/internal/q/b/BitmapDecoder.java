/*
 * Decodes images into Bitmaps, either from a Base64 payload or, with down-sampling, from a stream
 * or a file path. The stream and file paths each run two decodes: a bounds-only pass fills the
 * options with the source size, calculateInSampleSize turns that size and the requested size into
 * a power-of-two factor, and a second pass decodes at the reduced size. createDrawable wraps the
 * Base64 result in a drawable built on the context's resources.
 */
package com.facebook.ads.internal.q.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import com.facebook.ads.internal.q.a.w;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
    /**
     * Doubles the factor while the source halved at the next factor still meets both requested
     * sizes, so the result never drops below the request; for example, 4000x3000 with a 1000x750
     * request goes 1, 2, 4 and stops because 1500/4 is under 750, decoding at 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;

        if (outHeight > reqHeight || outWidth > reqWidth) {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeBase64(b encoded) {
        // Flag 0 is Base64.DEFAULT, and decodeByteArray returns null when the bytes do not form a
        // supported image.
        byte[] decodeByteArray = Base64.decode(encoded.a(w.b), 0);
        return BitmapFactory.decodeByteArray(decodeByteArray, 0, decodeByteArray.length);
    }

    @WorkerThread
    public static Bitmap decodeStream(InputStream inputStream, int reqHeight, int reqWidth) {
        inputStream = new BufferedInputStream(inputStream);
        // The bounds pass may read far into the stream (large headers), so the mark keeps it all
        inputStream.mark(Integer.MAX_VALUE);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers pass height before width, while the helper takes width first, so the arguments
        // are swapped here to match.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    @WorkerThread
    public static Bitmap decodeFile(String path, int reqHeight, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Drawable createDrawable(Context context, b encoded) {
        return new BitmapDrawable(context.getResources(), decodeBase64(encoded));
    }
}
