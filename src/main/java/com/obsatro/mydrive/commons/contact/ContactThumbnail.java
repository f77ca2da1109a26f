package com.obsatro.mydrive.commons.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;

/**
 * Round drawables made from a contact's photo (its thumbnail URI).
 */
@Log(tag = "ContactThumbnail")
public final class ContactThumbnail {

    /** Part of the marker's width the photo takes; the rest is the marker's rim. */
    private static final float MARKER_PHOTO_SCALE = 0.7f;

    private ContactThumbnail() {
    }

    /**
     * @return the photo cut to a circle, or null if it cannot be read.
     */
    public static Drawable circleDrawable(final Context context, final Uri uri) {
        final Bitmap photo = loadPhoto(context, uri);
        return photo == null ? null : new BitmapDrawable(context.getResources(), circle(photo, 1.0f));
    }

    /**
     * @return the photo cut to a circle and centred, smaller, in the top square of a map marker,
     * or null if it cannot be read.
     */
    public static Drawable circleMarkerDrawable(final Context context, final Uri uri) {
        final Bitmap photo = loadPhoto(context, uri);
        return photo == null ? null : new BitmapDrawable(context.getResources(), circle(photo, MARKER_PHOTO_SCALE));
    }

    private static Bitmap loadPhoto(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Logger.w(e, "Cannot read contact photo %s", uri);
            return null;
        }
    }

    /** A square bitmap with the photo's centre in a circle of {@code scale} times its side. */
    private static Bitmap circle(final Bitmap photo, final float scale) {
        final int side = Math.max(1, Math.min(photo.getWidth(), photo.getHeight()));
        final Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final android.graphics.Matrix matrix = new android.graphics.Matrix();
        // centre the photo's middle square in the result
        matrix.setTranslate(-(photo.getWidth() - side) / 2f, -(photo.getHeight() - side) / 2f);
        matrix.postScale(scale, scale, side / 2f, side / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(side / 2f, side / 2f, side * scale / 2f, paint);
        return result;
    }
}
