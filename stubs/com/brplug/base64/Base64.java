// Stand-in for the maker's Base64 helper (com.brplug.base64): String to String Base64 of UTF-8,
// written on android.util.Base64 (no line wraps).
package com.brplug.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {
    /** Base64 of the text's UTF-8 bytes. */
    public static String encode(String text) {
        return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /** UTF-8 text of the Base64 input; throws IllegalArgumentException on bad Base64. */
    public static String decode(String base64) {
        return new String(android.util.Base64.decode(base64, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
