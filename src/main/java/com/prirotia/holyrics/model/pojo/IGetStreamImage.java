package com.prirotia.holyrics.model.pojo;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Receiver of a stream of preview images (or text) polled from the PC. The methods are called from
 * the polling thread.
 */
public interface IGetStreamImage {

    Context getContext();

    boolean isWidescreen();

    /**
     * imageBitmap may be null.
     */
    void callback(Bitmap imageBitmap);

    void callback(String content);

    /**
     * The PC could not be reached.
     */
    void offline();

    /**
     * The image has not changed since the last request.
     */
    void same();

    /**
     * The PC has the stream turned off.
     */
    void disabled();
}
