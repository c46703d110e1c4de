/*
 * Turns touches on a TextView into clicks on its link spans. The touch point is mapped to a
 * character offset, and the span found there is highlighted on press and clicked on release. The
 * fix method installs one shared instance as the view's movement method.
 */
package com.prirotia.pojo;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class FixedLinkMovementMethod extends LinkMovementMethod {

    private static final FixedLinkMovementMethod INSTANCE = new FixedLinkMovementMethod();

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Moves from view coordinates into layout coordinates: padding is removed and scroll
            // is added, so links stay hittable after the text scrolls.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Spans are fetched as CharacterStyle and unwrapped with getUnderlying, so a clickable
            // span wrapped in another style is still found. The first clickable one wins.
            CharacterStyle[] links = spannable.getSpans(off, off, CharacterStyle.class);
            ClickableSpan link = null;
            for (CharacterStyle h : links) {
                if (h.getUnderlying() instanceof ClickableSpan) {
                    link = (ClickableSpan) h.getUnderlying();
                    break;
                }
            }

            if (link != null) {
                if (action == MotionEvent.ACTION_UP) {
                    link.onClick(textView);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // On press the whole link range is selected as visual feedback, and the
                    // release then clicks it.
                    Selection.setSelection(spannable, spannable.getSpanStart(link), spannable.getSpanEnd(link));
                }
                // Consumes both press and release on a link, so the superclass never handles them.
                return true;
            } else {
                // Clears any highlight left by an earlier press when the touch misses every link,
                // then falls back to default handling.
                Selection.removeSelection(spannable);
            }
        }

        return super.onTouchEvent(textView, spannable, event);
    }

    public static void fix(TextView textView) {
        textView.setMovementMethod(INSTANCE);
    }
}
