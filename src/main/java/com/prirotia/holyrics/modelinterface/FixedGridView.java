/*
 * A GridView that measures to the full height of all its rows instead of its usual height, which
 * suits a grid inside another scrolling container.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView com altura maxima
 */
public class FixedGridView extends GridView {
    
    public FixedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public FixedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FixedGridView(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height spec from the parent is replaced with AT_MOST and a very large size, so
        // GridView measures every row. The value is shifted right by 2 because MeasureSpec keeps
        // the mode in the top two bits of the int.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
