/*
 * Presents the floating menu as a web view plus a bar of radio buttons, one per float item from
 * the login result, where checking a button loads its page with the current role's server and role
 * ids. Orientation is fixed at construction: portrait places a horizontal bar under the page and
 * slides up from the bottom, landscape places a vertical bar beside it on the floating button's
 * side. Each button starts with transparent icons that FloatItemListener and IconDownloadListener
 * later replace with downloaded unchecked and checked images. The web view is resumed and paused
 * with the dialog's start and stop and released on dismiss.
 */
package com.quatavan.android.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quatavan.android.R;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.YWLoginResult;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.android.widget.YWWebView;

import java.util.List;

@SuppressLint("JavascriptInterface")
public class ControlDialog extends BaseDialog implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup radioGroup;
    private YWWebView webView;
    private boolean vertical;

    public ControlDialog() {
        // Must be assigned before setContentView, because the override reads it to lay out the
        // bar.
        vertical = YWUtils.getScreenHeight() > YWUtils.getScreenWidth();

        setContentView(R.layout.quatavan_control);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        webView.release();

        YWLogger.d("");
    }

    @Override
    public void applyLayoutParams(WindowManager.LayoutParams lp) {
        super.applyLayoutParams(lp);

        int width = YWUtils.getScreenWidth();
        int height = YWUtils.getScreenHeight();
        int shortSide = Math.min(width, height);

        lp.width = shortSide;

        // Width is the short side; portrait adds a height of 1.35 times it, e.g. 1080x1920 gives
        // 1080x1458, while landscape widens it by 40dp for the side bar and docks it to the
        // floating button's side.
        if (height > width) {
            lp.windowAnimations = R.style.quatavan_bottom_in_out;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.height = (int) (shortSide * 1.35f);
        } else {
            lp.width += YWUtils.dpToPx(40);
            if (YWUIFloating.getInstance().isLeftSide()) {
                lp.windowAnimations = R.style.quatavan_left_in_out;
                lp.gravity = Gravity.LEFT;
            } else {
                lp.windowAnimations = R.style.quatavan_right_in_out;
                lp.gravity = Gravity.RIGHT;
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        webView = findViewById(R.id.ywWebView);

        radioGroup = new RadioGroup(getContext());
        webView.addJavascriptInterface(this, "appAndroidJS");

        int barSize = YWUtils.dpToPx(56);

        // The bar is 56dp thick across the layout axis: full width and 56dp high in portrait, 56dp
        // wide and full height in landscape.
        radioGroup.setLayoutParams(new FrameLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : barSize, vertical ? barSize : ViewGroup.LayoutParams.MATCH_PARENT));

        ((LinearLayout) super.getContentView()).setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        radioGroup.setOrientation(vertical ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);

        boolean leftSide = YWUIFloating.getInstance().isLeftSide();
        int padding = YWUtils.dpToPx(16);

        // In landscape with the floating button on the left the bar is inserted first, left of the
        // page; otherwise it is appended after the page, always with 16dp padding on its outer
        // edge.
        if (!vertical && leftSide) {
            radioGroup.setPadding(padding, 0, 0, 0);
            ((LinearLayout) super.getContentView()).addView(radioGroup, 0);
        } else {
            if (vertical) {
                radioGroup.setPadding(0, 0, 0, padding);
            } else {
                radioGroup.setPadding(0, 0, padding, 0);
            }
            ((LinearLayout) super.getContentView()).addView(radioGroup);
        }

        radioGroup.setBackgroundColor(Color.WHITE);
        radioGroup.setOnCheckedChangeListener(this);
        radioGroup.setGravity(vertical ? Gravity.BOTTOM : leftSide ? Gravity.LEFT : Gravity.RIGHT);
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.onResume();

        YWLogger.d("");
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();

        YWLogger.d("");
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        List<YWLoginResult.FloatItem> items = SdkStore.getLoginResult().getFloatItems();

        if (YWUtils.isNotEmpty(items)) {
            for (YWLoginResult.FloatItem item : items) {
                radioGroup.addView(createFloatButton(item));
            }

            // Checking the first button fires onCheckedChanged, so the first item's page loads as
            // soon as the dialog shows.
            RadioButton button = (RadioButton) radioGroup.getChildAt(0);
            button.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String url = String.valueOf(group.findViewById(checkedId).getTag());

        String serverId = YWUtils.isNotEmpty(SdkStore.getRole()) ? SdkStore.getRole().getServerId() : "";
        String roleId = YWUtils.isNotEmpty(SdkStore.getRole()) ? SdkStore.getRole().getRoleId() : "";
        // The item URL is expected to carry a query string already, since the ids are appended
        // with '&'; with no role both values are empty, e.g. 'page?a=1' becomes
        // 'page?a=1&cpServerId=&cpRoleId='.
        webView.loadUrl(String.format("%s&cpServerId=%s&cpRoleId=%s", url, serverId, roleId));
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    private RadioButton createFloatButton(YWLoginResult.FloatItem item) {
        Resources resources = getContext().getResources();
        RadioButton button = new RadioButton(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                centerCompoundDrawable(this, canvas);

                super.onDraw(canvas);
            }
        };

        applyButtonPadding(button);

        setStateDrawables(button, resources.getDrawable(R.drawable.quatavan_transparent), resources.getDrawable(R.drawable.quatavan_transparent));
        // Icon A is fetched first; its listener chains the fetch of icon B and only then swaps in
        // both drawables, so a failed fetch leaves the transparent placeholders.
        YWUtils.httpGet(item.getIconA(), null, new FloatItemListener(this, resources, item, button));

        // Zero length along the bar plus weight 1 splits the bar evenly among the buttons, each
        // 36dp across it.
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(vertical ? 0 : YWUtils.dpToPx(36), vertical ? YWUtils.dpToPx(36) : 0);

        lp.weight = 1f;

        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}}, new int[]{resources.getColor(R.color.quatavan_theme), Color.GRAY});

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, YWUtils.spToPx(10) * SdkStore.getSysFontScale());
        button.setCompoundDrawablePadding(0);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(colorStateList);
        button.setLayoutParams(lp);
        // Removing the button drawable hides the radio circle, leaving only the top icon and text.
        button.setButtonDrawable(null);
        button.setText(item.getName());
        button.setTag(item.getUrl());

        return button;
    }

    /**
     * Adds 8dp on the side facing the page: top in portrait, right when the bar sits on the left,
     * left when it sits on the right.
     */
    private void applyButtonPadding(RadioButton button) {
        int paddingTop = vertical ? YWUtils.dpToPx(8) : 0;
        boolean leftSide = YWUIFloating.getInstance().isLeftSide();
        int paddingLeft = vertical || leftSide ? 0 : YWUtils.dpToPx(8);
        int paddingRight = vertical || !leftSide ? 0 : YWUtils.dpToPx(8);
        button.setPadding(paddingLeft, paddingTop, paddingRight, 0);
    }

    // Lets the icon download listeners swap in the loaded state drawables
    public static void applyStateDrawables(ControlDialog dialog, RadioButton button, Drawable unChecked, Drawable checked) {
        dialog.setStateDrawables(button, unChecked, checked);
    }

    private void setStateDrawables(RadioButton button, Drawable unChecked, Drawable checked) {
        // Icons are drawn 24dp square whatever the bitmap size, since setCompoundDrawables uses
        // these bounds.
        int side = YWUtils.dpToPx(24);

        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.setBounds(0, 0, side, side);
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, unChecked);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checked);

        button.setCompoundDrawables(null, stateListDrawable, null, null);
    }

    /**
     * Vertically centres icon plus text: the top padding pushes the block to the bottom, then the
     * canvas moves up by half the slack; e.g. height 100, text 14, icon 24 gives total 38, padding
     * 62 and a shift of -31, so content spans 31 to 69.
     */
    private void centerCompoundDrawable(RadioButton button, Canvas canvas) {
        Drawable drawable = button.getCompoundDrawables()[1];
        if (YWUtils.isNotEmpty(drawable)) {
            Paint paint = button.getPaint();
            Paint.FontMetrics metrics = paint.getFontMetrics();

            float fontHeight = metrics.bottom - metrics.top;
            float containerHeight = button.getHeight();

            float totalHeight = fontHeight + drawable.getBounds().height() + button.getCompoundDrawablePadding();

            button.setPadding(button.getPaddingLeft(), (int) (containerHeight - totalHeight), button.getPaddingRight(), 0);
            canvas.translate(0, (totalHeight - containerHeight) / 2);
        }
    }
}
