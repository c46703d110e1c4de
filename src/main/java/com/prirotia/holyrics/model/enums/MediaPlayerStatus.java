/*
 * Four media player states: downloading, preparing, done and canceled.
 */
package com.prirotia.holyrics.model.enums;

public enum MediaPlayerStatus {

    DOWNLOADING, PREPARING, DONE, CANCELED
}
