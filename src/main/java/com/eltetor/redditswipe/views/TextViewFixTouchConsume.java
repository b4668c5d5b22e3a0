/*
 * Decides per gesture whether to handle a touch. onTouchEvent runs isOnLink on the ACTION_DOWN,
 * which maps the touch to a character offset through the text layout and looks for a ClickableSpan
 * there. Accepted gestures go on to TextView, where the LinkMovementMethod set by setTextViewHTML
 * fires the link.
 */
package com.eltetor.redditswipe.views;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView with clickable links that takes only the touches that start on a link. Any other
 * touch goes on to the views around it, so a click on the card that holds it still works.
 */
public class TextViewFixTouchConsume extends TextView {

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows text already made from HTML (its links as ClickableSpans) and makes the links work.
     */
    public void setTextViewHTML(CharSequence html) {
        setText(html);
        setMovementMethod(LinkMovementHelper.getInstance());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that does not start on a link is not taken, so none of its later events come here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnLink(event)) {
            return false;
        }
        // Later events of an accepted gesture skip the link test, so moving off the link still
        // reaches TextView.
        return super.onTouchEvent(event);
    }

    private boolean isOnLink(MotionEvent event) {
        CharSequence text = getText();
        Layout layout = getLayout();
        // Plain text, or a view not yet laid out, has no link to hit, so the touch is declined.
        if (!(text instanceof Spanned) || layout == null) {
            return false;
        }

        // Touch coordinates are in view pixels; removing padding and adding scroll gives layout
        // coordinates. For example, x 50 with left padding 10 and no scroll becomes 40.
        int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
        int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
        int line = layout.getLineForVertical(y);
        // The nearest character on that line is used, so a touch beside the text can still count
        // when that character lies in a link.
        int offset = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0;
    }
}
