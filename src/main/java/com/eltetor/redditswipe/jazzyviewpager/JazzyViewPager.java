/*
 * Adds an optional zoom transition to ViewPager's scrolling. The adapter must register each page
 * object with setObjectForPosition. During a scroll, onPageScrolled maps position and position + 1
 * back to child views through findViewFromObject and the adapter's isViewFromObject, and zoom
 * scales and fades them about their centre. With the Standard effect no view is touched and the
 * pager scrolls as a plain ViewPager.
 */
package com.eltetor.redditswipe.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;

/**
 * A ViewPager that animates the two pages around the scroll offset. It finds their views through
 * the objects its adapter registers with setObjectForPosition.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, ZoomIn
    }

    private static final float MIN_SCALE = 0.5f;
    private static final float MIN_ALPHA = 0.5f;

    private TransitionEffect effect = TransitionEffect.Standard;
    /**
     * Entries are only added or overwritten, never removed, so a position keeps the last object
     * registered for it.
     */
    private HashMap<Integer, Object> objects = new HashMap<Integer, Object>();

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
    }

    /**
     * Keeps the adapter's object for a page, as instantiateItem returned it.
     */
    public void setObjectForPosition(Object object, int position) {
        objects.put(Integer.valueOf(position), object);
    }

    /**
     * The child view that shows the page at position, or null if it has none now.
     */
    public View findViewFromObject(int position) {
        Object object = objects.get(Integer.valueOf(position));
        PagerAdapter adapter = getAdapter();
        if (object == null || adapter == null) {
            return null;
        }
        // The object's view may not be attached, for example once the pager has dropped that page;
        // the scan then ends with null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, object)) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (effect == TransitionEffect.ZoomIn) {
            View left = findViewFromObject(position);
            View right = findViewFromObject(position + 1);
            // The page being left shrinks and fades while the next one grows to full size; at rest
            // (offset 0) both are full size.
            if (left != null) {
                // At offset 0.4 the left page gets scale and alpha 1 - 0.5 * 0.4 = 0.8, falling
                // toward 0.5 as offset nears 1.
                zoom(left, 1 - (1 - MIN_SCALE) * offset, 1 - (1 - MIN_ALPHA) * offset);
            }
            if (right != null) {
                // The formula below would give 0.5 at offset 0, so the next page is set back to
                // full size instead.
                if (offset == 0) {
                    zoom(right, 1, 1);
                } else {
                    // At offset 0.4 the right page gets 0.5 + 0.5 * 0.4 = 0.7, rising toward full
                    // size as offset nears 1.
                    zoom(right, MIN_SCALE + (1 - MIN_SCALE) * offset, MIN_ALPHA + (1 - MIN_ALPHA) * offset);
                }
            }
        }
        // Called for both effects, so the base pager's own scroll handling always runs.
        super.onPageScrolled(position, offset, offsetPixels);
    }

    private void zoom(View view, float scale, float alpha) {
        // The pivot is at the centre so a shrunken page stays centred rather than being pulled
        // toward its top-left corner.
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(alpha);
    }
}
