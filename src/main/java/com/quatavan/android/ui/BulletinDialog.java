/*
 * Shows the login result's notices as a swipeable pager of web pages, one per notice, with an
 * indicator tracking the current page. The constructor inflates the layout through the overridden
 * setContentView, which wires the pager, adapter and indicator together; prepare then copies the
 * notices from SdkStore and refreshes the adapter and indicator count. The adapter caches one web
 * view per position in a SparseArray that the dialog itself reads. Back navigates within the
 * visible page's history, and dismissal releases every cached view.
 */
package com.quatavan.android.ui;

import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.YWLoginResult;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.android.widget.YWIndicator;
import com.quatavan.android.widget.YWWebView;
import com.quatavan.android.widget.pager.PagerAdapter;
import com.quatavan.android.widget.pager.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class BulletinDialog extends BaseDialog {

    private ViewPager viewPager;
    private YWIndicator indicator;
    private NoticePagerAdapter adapter;
    private List<YWLoginResult.Notice> notices = new ArrayList<>();

    public BulletinDialog() {
        setContentView(R.layout.quatavan_bulletin);

        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is consumed only when the current notice's web view exists and has history to go
        // back to; otherwise the key falls through to the base dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            int position = viewPager.getCurrentItem();
            YWWebView webView = adapter.webViews.get(position);
            if (YWUtils.isNotEmpty(webView) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Each key is looked up by index, so every view ever created is released, including pages
        // the pager has already detached from its container.
        for (int index = 0; index < adapter.webViews.size(); index++) {
            adapter.webViews.get(adapter.webViews.keyAt(index)).release();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);

        setTitleText(BaseDialog.getString(R.string.quatavan_bulletin_text));

        adapter = new NoticePagerAdapter();
        viewPager = findViewById(R.id.ywViewPage);
        indicator = findViewById(R.id.ywIndicator);

        int normalColor = getContext().getResources().getColor(R.color.quatavan_theme50);
        int selectedColor = getContext().getResources().getColor(R.color.quatavan_theme);
        indicator.setColors(normalColor, selectedColor);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setCurrentIndex(position);
            }
        });
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);

        int screenWidth = YWUtils.getScreenWidth();
        int screenHeight = YWUtils.getScreenHeight();

        // Landscape gets a square window of the short side at the bottom, e.g. 1920x1080 gives
        // 1080x1080; a square or portrait screen takes the other branch, where 1080x1920 gives
        // width 1080 and, in portrait, height 1920*2/3 = 1280.
        if (screenWidth > screenHeight) {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.width = Math.min(screenHeight, screenWidth);
            lp.height = Math.min(screenHeight, screenWidth);
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.height = YWUtils.isPortrait() ? screenHeight * 2 / 3 : screenWidth;
            lp.width = Math.min(screenWidth, screenHeight);
        }

        lp.windowAnimations = R.style.quatavan_bottom_in_out;
    }

    @Override
    public void prepare() {
        // When the login result has no notices, nothing is added and super.prepare is skipped, so
        // the base preparation only runs with at least one page to show.
        if (YWUtils.isNotEmpty(SdkStore.getLoginResult().getNotices())) {
            notices.addAll(SdkStore.getLoginResult().getNotices());
            if (YWUtils.isNotEmpty(notices)) {
                super.prepare();
                indicator.setIndicatorCount(notices.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    private YWWebView createPage(int position, YWLoginResult.Notice notice) {
        YWWebView webView = new YWWebView();
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    public class NoticePagerAdapter extends PagerAdapter {

        /**
         * Position-keyed cache owned by the adapter but read by the outer dialog for Back handling
         * and release; entries are only ever added, never removed, before dismissal.
         */
        private SparseArray<YWWebView> webViews = new SparseArray<>();

        private NoticePagerAdapter() {

        }

        public YWWebView getWebView(int index) {
            return webViews.get(index);
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A page is created and its URL loaded only the first time a position is requested;
            // later calls reattach the cached view, keeping its loaded page and history.
            if (webViews.indexOfKey(position) < 0) {
                YWLoginResult.Notice notice = notices.get(position);
                webViews.put(position, createPage(position, notice));
                webViews.get(position).loadUrl(notice.getUrl());
            }

            container.addView(webViews.get(position));

            return webViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view; the cached web view stays in webViews for reuse and is freed
            // in onDismiss.
            container.removeView((View) object);
        }
    }
}
