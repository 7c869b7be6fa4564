// Stand-in for the device OAID service (the MSA mdid SDK, wrapped by the maker as
// com.brplug.oaid.MdidSdkCore): answers as a device without OAID does, OnSupport(false, supplier
// with an empty OAID), synchronously on the caller's thread.
package com.brplug.oaid;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkCore {
    /** Asks the device for its ids; the answer goes to {@code listener}. */
    public static void InitSdk25(Context context, boolean logOn, IIdentifierListener listener) {
        listener.OnSupport(false, new IdSupplier() {
            @Override
            public String getOAID() {
                return "";
            }
        });
    }
}
