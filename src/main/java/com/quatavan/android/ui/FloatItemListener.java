/*
 * Downloads a float item's first icon, turns it into the unchecked drawable, then starts the
 * second icon's download with an IconDownloadListener that reuses this listener's dialog,
 * resources and button. Failures are ignored, leaving the button's placeholder icons, and
 * checkNetwork returns true unconditionally here.
 */
package com.quatavan.android.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RadioButton;

import okhttp3.Response;
import com.quatavan.android.data.YWLoginResult;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.event.YWValueListener;
import com.quatavan.android.utils.YWUtils;

class FloatItemListener extends YWHttpListener {

    public final ControlDialog dialog;
    public final Resources resources;
    public final YWLoginResult.FloatItem item;
    public final RadioButton button;

    public FloatItemListener(ControlDialog dialog, Resources resources, YWLoginResult.FloatItem item, RadioButton button) {
        this.dialog = dialog;
        this.resources = resources;
        this.item = item;
        this.button = button;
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
        // Decodes the whole response body; the bitmap becomes the unchecked state passed on to the
        // next request.
        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
        BitmapDrawable baseDrawable = new BitmapDrawable(resources, bitmap);

        YWUtils.httpGet(item.getIconB(), null, new IconDownloadListener(this, baseDrawable));
    }
}
