/*
 * Checks what the Application's onAppCreate set up (the game's application class, the platform
 * name, the default QuataVanPlatform and a server-based URL), and that YWUtils.toString reads
 * multi-byte UTF-8 text longer than its buffer without damage.
 */
package com.quatavan.android;

import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.example.GameApplication;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest extends SdkTestBase {

    @Test
    public void appCreateReadsTheGameConfigAndPicksThePlatform() {
        // Robolectric creates the application class named in the manifest, here the example
        // game's.
        assertTrue(SdkCore.getApplication() instanceof GameApplication);
        assertEquals("example", SdkStore.getPlatformName());
        assertEquals(QuataVanPlatform.class, SdkCore.getPlatform().getClass());
        // The UserPhone base read from the config points at this test's server.
        assertEquals(server.baseUrl() + "/init", SdkStore.getUserPhoneUrl("/init"));
    }

    /** The config assets are read through YWUtils.toString: UTF-8 text over its 1 KB buffer stays whole. */
    @Test
    public void assetTextOverOneBufferKeepsItsCharacters() throws Exception {
        // Each "配置" adds 2 characters of 3 UTF-8 bytes each; the loop stops at exactly 1000
        // characters, which is 3000 bytes. Since 1024 is not a multiple of 3, some characters
        // straddle the buffer boundaries, and decoding each buffer on its own would garble them.
        StringBuilder text = new StringBuilder();
        while (text.length() < 1000) text.append("配置");
        assertEquals(text.toString(), YWUtils.toString(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8))));
    }
}
