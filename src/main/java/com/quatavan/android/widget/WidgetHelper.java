/*
 * Declares WidgetHelper, a final class that has no fields or methods.
 */
package com.quatavan.android.widget;

public final class WidgetHelper {

}
