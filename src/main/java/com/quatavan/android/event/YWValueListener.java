package com.quatavan.android.event;

/**
 * Hands one value back to the caller, e.g. the dialog whose button was tapped.
 */
public interface YWValueListener<T> {
    /**
     * Called once per value. T fixes what the caller gets, e.g. a Dialog.
     */
    void onValue(T value);
}
