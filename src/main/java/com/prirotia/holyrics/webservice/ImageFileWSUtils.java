/*
 * Sends images to the desktop program and prepares them for sending. show wraps a showImage
 * request in a SendParam and hands it to WebServiceUtils.sendPackMedia, which uses the popup
 * delay, timeout and repeat hook supplied here. actionExit sends a close request from a background
 * AsyncTask. getBase64 converts a content Uri into a rotated JPEG, downscaled when needed, encoded
 * as Base64.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.prirotia.holyrics.model.enums.AdjustType;
import com.prirotia.holyrics.util.Img;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageFileWSUtils {

    /**
     * JPEG compression quality on the 0 to 100 scale used by Bitmap.compress.
     */
    private static final int QUALITY = 90;
    /**
     * Bounding box for getBase64; images already inside it are encoded at their own size.
     */
    private static final double MAX_WIDTH = 1920;
    private static final double MAX_HEIGHT = 1080;

    public static void show(final Context context, final String fileOrBase64, final int delay, final AdjustType adjustType) {
        WebServiceUtils.sendPackMedia(new SendParam() {
            @Override
            public WebServiceUtils.EnumPasswordType getPasswordType() {
                return WebServiceUtils.EnumPasswordType.CONTROL_MEDIA;
            }

            @Override
            public Pack getPack() {
                return Pack.create(true)
                        .put("password", WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context))
                        .put("request", "showImage")
                        .put("adjust_type", adjustType == null ? "" : adjustType.name())
                        .put("image", fileOrBase64);
            }

            @Override
            public int getDelayPopup() {
                return delay;
            }

            @Override
            public int getTimeOut() {
                return 8000;
            }

            @Override
            public void onError() {

            }

            // Gives sendPackMedia a way to resend the same image with identical arguments.
            @Override
            public void repeat() {
                ImageFileWSUtils.show(context, fileOrBase64, delay, adjustType);
            }

            @Override
            public void response(Pack pack) {

            }

            @Override
            public void error(String message) {

            }

            @Override
            public Context getContext() {
                return context;
            }
        });
    }

    /**
     * Defaults to a 500 ms popup delay and no adjust type.
     */
    public static void show(final Context context, final String fileOrBase64) {
        show(context, fileOrBase64, 500, null);
    }

    public static void show(final Context context, final String fileOrBase64, final int delay) {
        show(context, fileOrBase64, delay, null);
    }

    public static void show(final Context context, final String fileOrBase64, final AdjustType adjustType) {
        show(context, fileOrBase64, 500, adjustType);
    }

    public static void actionExit(final Context context, final String closeIf) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String close_if = StringUtils.notNull(closeIf);
                // A close_if that starts with bytes64 is sent empty unless
                // AppAccess.minVerRequired(2, 13, 1) holds.
                if (close_if.startsWith("bytes64") && !AppAccess.minVerRequired(2, 13, 1)) {
                    close_if = "";
                }
                // Makes up to three attempts and stops at the first success. Each webService call
                // at 4000 ms may itself try twice, so up to six requests can go out. Failures are
                // silent.
                for (int i = 0; i < 3; i++) {
                    try {
                        String password = WebServiceUtils.EnumPasswordType.CONTROL_MEDIA.getPassword(context);
                        Pack pack = Pack
                                .create(true)
                                .put("password", password)
                                .put("request", "showImage")
                                .put("close", true)
                                .put("close_if", close_if);
                        // The pack is encrypted with the same password it carries before being
                        // sent, whereas show leaves packing to sendPackMedia.
                        HolyricsWS.getInstance(context).webService(pack.encrypt(password).toJSon(), 4000);
                        break;
                    } catch (Exception e) {
                    }
                }
                return null;
            }
        }.execute();
    }

    public static String getBase64(Context context, Uri uri) {
        Bitmap bd, bitmap;
        ByteArrayOutputStream baos;
        byte[] bytes;
        double w;
        double h;
        // Orientation is read from the Uri before decoding and applied after scaling.
        int angle = Img.getCameraPhotoOrientation(context, uri);
        baos = new ByteArrayOutputStream();
        try {
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                bd = BitmapFactory.decodeStream(inputStream);
                if (bd.getWidth() <= MAX_WIDTH && bd.getHeight() <= MAX_HEIGHT) {
                    bitmap = bd;
                } else {
                    // w holds the aspect ratio first, then the scale factor, then the new width. A
                    // 4000x3000 image has ratio 1.33, below 1920/1080 (about 1.78), so the factor
                    // is 1080/3000 = 0.36, giving 1440x1080. A 3840x1080 image has ratio 3.56, so
                    // the factor is 1920/3840 = 0.5, giving 1920x540.
                    w = (double) bd.getWidth() / bd.getHeight();
                    if (w > MAX_WIDTH / MAX_HEIGHT) {
                        w = MAX_WIDTH / bd.getWidth();
                    } else {
                        w = MAX_HEIGHT / bd.getHeight();
                    }
                    h = bd.getHeight() * w;
                    w = bd.getWidth() * w;
                    bitmap = Bitmap.createScaledBitmap(bd, (int) (w), (int) (h), false);
                }
                Img.rotate(bitmap, angle).compress(Bitmap.CompressFormat.JPEG, QUALITY, baos);
                bytes = baos.toByteArray();
                // Output under 128 bytes yields null. When decodeStream returns null, bd.getWidth
                // throws, and the outer catch also yields null.
                return bytes.length < 128 ? null : Utils.bytesToBase64(bytes);
            }
        } catch (Exception e) {
            return null;
        }
    }

}
