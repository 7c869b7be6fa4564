package com.quatavan.android.widget.pager;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link ViewPager}: each page is an object made by instantiateItem, whose
 * view the adapter adds to the container itself.
 */
public abstract class PagerAdapter {
    // 当前绑定的分页控件
    ViewPager viewPager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * The returned object is the page's key. isViewFromObject must match it to the view added
     * here.
     */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * Must remove the view that instantiateItem added.
     */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /**
     * Makes the pager this adapter is set on build its pages again from the adapter.
     */
    public void notifyDataSetChanged() {
        // Does nothing until the adapter is set on a pager, or after another adapter has replaced
        // it.
        if (viewPager != null) {
            viewPager.populate();
        }
    }
}
