/*
 * A shared arrow-key movement method for editable text whose tokens are ClickableSpans. On a
 * finger lift it maps the touch point to a character offset. If a clickable span covers that
 * offset, it runs the span's click and consumes the event. Otherwise the touch is handled as
 * normal cursor movement.
 */
package com.belrito.android.common.view;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Cursor movement of an editable text whose tokens (clickable spans, e.g. the participants
 * of TokenTextView) react to a tap.
 */
public class TokenMovementMethod extends ArrowKeyMovementMethod {

    /**
     * Created on first use and then shared by every text view that uses it.
     */
    private static TokenMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new TokenMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the lift triggers a click. Down and move still reach the cursor logic.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates become layout coordinates: padding is removed and scroll added.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                // Spans at that offset, including spans that start or end there.
                ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                if (spans.length > 0) {
                    // Only the first span is clicked, and the touch doesn't move the cursor.
                    spans[0].onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
