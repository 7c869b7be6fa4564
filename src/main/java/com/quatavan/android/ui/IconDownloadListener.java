/*
 * Finishes a float button's icon pair: decodes the second downloaded icon as the checked drawable
 * and hands it, with the unchecked one from FloatItemListener, to ControlDialog so the button's
 * state drawable is rebuilt. Failures are ignored, keeping the icons the button already has.
 */
package com.quatavan.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import okhttp3.Response;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWValueListener;

class IconDownloadListener extends YWHttpListener {

    public final FloatItemListener itemListener;
    public final Drawable uncheckedDrawable;

    public IconDownloadListener(FloatItemListener itemListener, Drawable uncheckedDrawable) {
        this.itemListener = itemListener;
        this.uncheckedDrawable = uncheckedDrawable;
    }

    @Override
    public boolean checkNetwork(YWValueListener<ConfirmDialog> listener) {
        return true;
    }

    @Override
    public void onFailure(Throwable error, String message) {

    }

    @Override
    public void onSuccess(Response response) throws Throwable {
        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
        BitmapDrawable checkedDrawable = new BitmapDrawable(itemListener.resources, bitmap);
        // Both states are replaced together, so the button never mixes a placeholder with a
        // downloaded icon.
        ControlDialog.applyStateDrawables(itemListener.dialog, itemListener.button, uncheckedDrawable, checkedDrawable);
    }
}
