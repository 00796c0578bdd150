/*
 * Helpers for contact pictures: checks of the running SDK level, and a two-pass decode of a photo
 * read from a content URI.
 */
package com.selsafen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.selsafen.ui2.images.ImageLoader;

import java.io.InputStream;

public final class ContactPhotos {

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Decodes the photo at the contact's photo URI, sampled down to about imageSize; null when it
     * cannot be read.
     */
    public static Bitmap loadContactPhoto(String photoData, int imageSize, Context context) {
        // The photo is decoded twice. The first pass, with inJustDecodeBounds, reads only the
        // image size, which ImageLoader.calculateInSampleSize turns into a sampling factor for
        // imageSize. The stream is opened a second time for the real decode because the first one
        // has been read through. Any failure, such as an unparsable URI or a missing photo, lands
        // in the catch and returns null.
        try {
            Uri uri = Uri.parse(photoData);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = ImageLoader.calculateInSampleSize(options, imageSize, imageSize);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
