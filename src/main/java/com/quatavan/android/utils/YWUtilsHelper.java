/*
 * Declares an empty final class with no members or behavior.
 */
package com.quatavan.android.utils;

public final class YWUtilsHelper {
}
