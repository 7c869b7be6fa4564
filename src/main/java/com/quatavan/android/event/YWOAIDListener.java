package com.quatavan.android.event;

import android.support.annotation.Keep;

/**
 * Receives the device OAID ("unknown" when the device has none).
 */
@Keep
public interface YWOAIDListener {
    /**
     * Check for "unknown" before using the value as an id.
     */
    @Keep
    void onFinished(String oaid);
}
