// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's callers
// (util/AdsUtils, MainActivity and the activities holding an AdView). No ad network here: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A banner slot for layouts. Every request ends with no fill, so the banner stays empty and takes
 * no room unless the layout gives it a fixed size.
 */
public class AdView extends View {

    private static final String TAG = "Ads";
    private boolean paused;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        if (paused) {
            return;
        }
        Log.i(TAG, "Banner failed to load: " + new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad content: wrap_content measures to nothing.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
