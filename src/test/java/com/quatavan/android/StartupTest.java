package com.quatavan.android;

import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.example.GameApplication;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest extends SdkTestBase {

    @Test
    public void appCreateReadsTheGameConfigAndPicksThePlatform() {
        assertTrue(SdkCore.getApplication() instanceof GameApplication);
        assertEquals("example", SdkStore.getPlatformName());
        assertEquals(QuataVanPlatform.class, SdkCore.getPlatform().getClass());
        assertEquals(server.baseUrl() + "/init", SdkStore.getUserPhoneUrl("/init"));
    }
}
