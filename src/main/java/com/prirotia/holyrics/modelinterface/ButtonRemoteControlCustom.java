/*
 * Button that, once setUpdateMaxLines(true) is called, caps its line count on each size change to
 * the number of lines that fit its height. The flag starts false and only takes effect at the next
 * size change.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ButtonRemoteControlCustom extends AppCompatButton {

    private boolean updateMaxLines = false;

    public ButtonRemoteControlCustom(Context context) {
        super(context);
    }

    public ButtonRemoteControlCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonRemoteControlCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // limit the lines to what fits in the height without padding
        if (updateMaxLines && getLineHeight() != 0) {
            // For h = 100, top and bottom padding of 10 each and a line height of 20, this gives
            // (100 - 20) / 20 = 4 lines; integer division drops a partial line.
            int maxLines = (h - (getPaddingBottom() + getPaddingTop())) / getLineHeight();
            // A height below one line gives 0, which is skipped, so the previous limit stays.
            if (maxLines > 0) {
                setMaxLines(maxLines);
            }
        }
    }

    public void setUpdateMaxLines(boolean update) {
        this.updateMaxLines = update;
    }

}
