// Stand-in for the maker's native library (com.brplug.brgame.BRNative, a JNI .so): no debug flag,
// keeps the base URL, and a reversible encoding for cached passwords (UTF-8 bytes XORed with a
// fixed key, then Base64), so d(e(x)) gives x.
package com.brplug.brgame;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class BRNative {
    private static final byte[] KEY = "QuataVan".getBytes(StandardCharsets.UTF_8);
    private static String baseUrl;

    /** Debug flag of the native build: off. */
    public static boolean ddd() {
        return false;
    }

    /** Keeps the SDK's base URL. */
    public static void set(String url) {
        baseUrl = url;
    }

    /** Encodes a password for the local cache; null gives "". */
    public static String e(String text) {
        if (text == null) return "";
        return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /** Decodes what {@link #e(String)} gave; null gives "". */
    public static String d(String encoded) {
        if (encoded == null) return "";
        return new String(xor(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return bytes;
    }
}
