/*
 * Provides a minimal paging view. Pages exist in items only for positions within
 * offscreenPageLimit of currentItem, and populate is the one place that destroys pages, creates
 * them and picks the visible child. setAdapter, setCurrentItem, setOffscreenPageLimit and the
 * adapter's notifyDataSetChanged all end in populate; touch handling turns a horizontal swipe into
 * setCurrentItem.
 */
package com.quatavan.android.widget.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The SDK's own pager: shows one page of its adapter at a time, keeps the pages within the offscreen
 * limit of the current one attached, and changes page on a horizontal swipe.
 */
public class ViewPager extends FrameLayout {

    /**
     * Told when another page becomes the current one.
     */
    public interface OnPageChangeListener {
        /**
         * Called only from setCurrentItem, and only when the page actually changes; the reset to
         * page 0 in setAdapter does not call it.
         */
        void onPageSelected(int position);
    }

    /**
     * Maps each position that has a page to the object the adapter returned for it.
     */
    private final SparseArray<Object> items = new SparseArray<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private float downX, downY;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The old adapter's pages are destroyed and the adapter is detached first, so its
     * notifyDataSetChanged can no longer repopulate this pager.
     */
    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                this.adapter.destroyItem(this, items.keyAt(i), items.valueAt(i));
            }
            items.clear();
            this.adapter.viewPager = null;
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.viewPager = this;
        }
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        // A limit below 1 becomes 1, so the pages next to the current one always exist.
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // With 3 pages, item 5 becomes 2 and item -1 becomes 0; no page change means nothing is
        // rebuilt or reported.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item != currentItem) {
            currentItem = item;
            populate();
            if (listener != null) {
                listener.onPageSelected(item);
            }
        }
    }

    /**
     * Destroys the pages out of range, makes the missing ones and shows only the current one.
     */
    void populate() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // With 0 pages this gives min(current, -1) = -1, then 0, and the creation loop below runs
        // over an empty range.
        currentItem = Math.max(0, Math.min(currentItem, count - 1));
        // For example, current 2 and limit 1 keep positions 1 to 3.
        int first = currentItem - offscreenPageLimit, last = currentItem + offscreenPageLimit;
        // The loop walks backwards because removeAt shifts the later entries.
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            if (position < first || position > last || position >= count) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = Math.max(0, first); position <= Math.min(last, count - 1); position++) {
            if (items.indexOfKey(position) < 0) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        Object current = items.get(currentItem);
        // Other pages are set INVISIBLE, not removed, so they stay attached and laid out; when
        // there is no current page, all children are hidden.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean shown = current != null && adapter.isViewFromObject(child, current);
            child.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(event.getX() - downX);
            // Takes the gesture from the children once horizontal movement passes the touch slop
            // and is larger than the vertical movement.
            return dx > touchSlop && dx > Math.abs(event.getY() - downY);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                // A swipe to the left (dx < 0) moves to the next page and a swipe to the right to
                // the previous one; setCurrentItem clamps the result at either end.
                setCurrentItem(currentItem + (dx < 0 ? 1 : -1));
            }
        }
        // Returns true for every event so that the pager keeps receiving the rest of the gesture
        // up to ACTION_UP.
        return true;
    }
}
