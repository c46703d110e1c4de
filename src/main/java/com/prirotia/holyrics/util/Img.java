/*
 * Turns image bytes, Base64 text and content URIs into drawables, byte arrays or compressed
 * thumbnails, and loads, tints and rasterizes drawable resources. decode and decodeFrom64 fall
 * back to a theme-dependent default drawable when decoding fails, while the other helpers return
 * null or leave the result unchanged. To make a thumbnail, the EXIF orientation is read first,
 * then the stream is decoded, scaled to fit a box, rotated to match that orientation and
 * compressed.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.prirotia.holyrics.MainActivity;
import com.prirotia.holyrics.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Img {

    public static final String IC_FOLDER_64x36 = "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAMAAADW3miqAAAABlBMVEUAAAAAAAClZ7nPAAAAAXRSTlMAQObYZgAAAAJJREFUeJxipJErAAAALUlEQVRjYBjKgBEBiFGDWxkZinCoYsQLBkwRntAZVTRiFNEz0eFVhcu1QwIAANQwAXl93yVkAAAAAElFTkSuQmCC";
    public static final String IC_PREVIOUS_64x36 = "iVBORw0KGgoAAAANSUhEUgAAACQAAAAkCAYAAADhAJiYAAABe0lEQVR42u3Xu0oDQRTG8cR4qSVLsqLRSm20thB9DdHKQkElVQTB24soREG84AsIPoZFSBVLDWiCVmri5T/wCWG1yCYys8Ie+EFImo+ZM2cmiURcccX1o1JIw9Nnp9WLEaxgDTl952xlTJh11PCEZa2W9UrCRx51fOINh5hwESiDAu7xoTCXCmO9j8zKbKOCdzzjHJPotx1mEFsooYlHXGDaRTP7CnOjLariBLPqKasNnNE2lRTmDseYt90zKa1MQT3TVCMfKUyPi6GXVwjTwK+4woJ+G+6QmVUDnQ69uo62mTUPOMMedrqwiNEwgdK6DmoK8teuteX/N1A7W7bbhaWwW9ZOU+e6aGovbFMHj/1m4NgXMWf72LcOxqxORxkNDcaiprSTUN9Xx76mdUMrZab1jO2ro7WGFKrccrmeYsrlS9HX9t0Gnh/mLdTnKlRWjV4NPNDGXT30k9q+4BP2wNUT9rfh+aLp7kXhb9AqNjDmsrkj+UcxrrgiV18nUJfgXZdbYgAAAABJRU5ErkJggg==";

    /**
     * BitmapFactory returns null for bytes it can't decode, and a null array throws inside the try
     * block. Both cases give the default image, so callers never receive null here.
     */
    public static Drawable decode(Context context, byte[] array) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            if (bitmap == null) {
                return defaultImage(context);
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception ex) {
            return defaultImage(context);
        }
    }

    /**
     * Any failure while converting the Base64 text, as well as any failure inside decode, ends in
     * the default image.
     */
    public static Drawable decodeFrom64(Context context, String data) {
        try {
            return decode(context, Utils.base64ToBytes(data));
        } catch (Exception ex) {
            return defaultImage(context);
        }
    }

    /**
     * Add support for dark and light theme
     */
    public static int attrToId(int light, int dark) {
        // Reads the static MainActivity.DARK_THEME flag each time it is called, so the result
        // follows the theme that is current at the call.
        return MainActivity.DARK_THEME ? dark : light;
    }

    public static Drawable defaultImage(Context context) {
        // The drawable is picked fresh on each call, following the current theme flag.
        return AppCompatResources.getDrawable(context, attrToId(R.drawable.computer_theme_tint_default, R.drawable.computer_theme_tint_dark));
    }

    /**
     * Copies the whole stream behind the URI into memory. Any exception, including one from a URI
     * that can't be opened, returns null rather than partial bytes.
     */
    public static byte[] getBytes(Context context, Uri uri) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[2048];
            int len;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 2048
            // bytes is appended as it is read.
            while ((len = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (Exception ex) {
        }
        return null;
    }

    public static String encodeToBase64(Context context, Uri uri) {
        byte[] data = getBytes(context, uri);
        // A null from getBytes passes through as null instead of being encoded.
        return data == null ? null : Utils.bytesToBase64(data);
    }

    /**
     * Scales the image to fit inside width x height while keeping its aspect ratio, then rotates
     * it and encodes it as JPEG at quality 70. Any failure returns null, for example a stream that
     * doesn't decode (decodeStream gives null) or a scaled side that truncates to 0.
     */
    public static byte[] generateThumbnail(Context context, Uri uri, double width, double height) {
        int orientation = getCameraPhotoOrientation(context, uri);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            Bitmap b = BitmapFactory.decodeStream(is);
            double factor;
            // A source wider than the box in aspect ratio is limited by width, any other by
            // height. For example, 4000x3000 into 200x100: 1.33 is not above 2, so factor =
            // 100/3000 and the result is 133x100. For 4000x1000, 4 is above 2, so factor =
            // 200/4000 and the result is 200x50.
            if ((b.getWidth() / (double) b.getHeight()) > (width / height)) {
                factor = width / (double) b.getWidth();
            } else {
                factor = height / (double) b.getHeight();
            }
            b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), (int) (b.getHeight() * factor), false);
            // Rotation comes after scaling, so the box applies to the stored, unrotated size, and
            // a 90 degree turn swaps the final width and height.
            b = rotate(b, orientation);
            b.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            return baos.toByteArray();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same fit-to-box scaling and rotation as generateThumbnail, but the output is PNG. Being
     * lossless, PNG ignores the quality value of 100.
     */
    public static byte[] generateThumbnailPNG(Context context, Uri uri, double width, double height) {
        int orientation = getCameraPhotoOrientation(context, uri);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            Bitmap b = BitmapFactory.decodeStream(is);
            double factor;
            if ((b.getWidth() / (double) b.getHeight()) > (width / height)) {
                factor = width / (double) b.getWidth();
            } else {
                factor = height / (double) b.getHeight();
            }
            b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * factor), (int) (b.getHeight() * factor), false);
            b = rotate(b, orientation);
            b.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        } catch (Exception ex) {
        }
        return null;
    }

    public static Bitmap rotate(Bitmap source, int angle) {
        // With an angle of 0 the same instance is returned; any other angle creates a new filtered
        // bitmap and leaves the source as it is.
        if (angle == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Loads the resource and tints it with the given color. A missing resource or any exception
     * gives null.
     */
    public static Drawable load(Context context, int resId, int color) {
        try {
            Drawable resources = context.getResources().getDrawable(resId);
            if (resources == null) {
                return null;
            }
            return tint(resources, color);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Drawable load(Context context, int resId) {
        try {
            return context.getResources().getDrawable(resId);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * mutate gives the drawable its own state, so the tint does not spread to other drawables
     * loaded from the same resource; the wrapped drawable is what gets returned.
     */
    public static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        try {
            Drawable tintIcon = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(tintIcon.mutate(), color);
            return tintIcon;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Draws the resource into an ARGB_8888 bitmap at its intrinsic size. tintRes is passed
     * straight to setTint as a color value. If bitmap creation fails, for example because the
     * intrinsic size is -1, the unrasterized drawable is returned; if loading fails, the result is
     * null.
     */
    public static Drawable loadAsBitmapDrawable(Context context, int drawableRes, Integer tintRes) {
        Drawable drawable = null;
        try {
            drawable = context.getResources().getDrawable(drawableRes);

            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );

            if (tintRes != null) {
                DrawableCompat.setTint(drawable, tintRes);
            }

            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas, or the drawable would paint at its previous
            // bounds, possibly empty.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception ex) {
        }
        return drawable;
    }

    /**
     * Maps the EXIF orientation to degrees: 90, 180, or -90 for ROTATE_270, which Matrix treats
     * the same as 270. Other values, mirrored ones included, give 0.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri) {
        int result = 0;
        try {
            // The URI path is used as a file path. If that path can't be read, the exception is
            // swallowed and the result stays 0.
            ExifInterface exif = new ExifInterface(imageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = -90;
                    break;
            }
        } catch (Exception ex) {
        }
        return result;
    }
}
