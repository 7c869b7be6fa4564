/*
 * Drives the helpers QuataVanPlatform gives a channel plug-in (request relay, identity submission,
 * manifest meta-data, channel params, form POST and query GET) against the test server that
 * SdkTestBase starts, plus YWUtils.fmtInt. Each asynchronous call writes its callback result into
 * an AtomicReference, and Host.waitFor polls until that reference is set, so the assertions run
 * only after a callback has fired. The unreachable-server test points the config URLs at a dead
 * port; SdkTestBase renews SdkStore after each test, so that change does not reach other tests.
 */
package com.quatavan.android;

import android.os.Bundle;

import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.platform.QuataVanPlatform;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWUtils;
import com.quatavan.example.Host;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The helpers QuataVanPlatform gives a channel plug-in, called as a plug-in calls them, against the
 * server stand-in.
 */
public class PlatformHelpersTest extends SdkTestBase {

    /** Posts to the relay; the callback gets the relayed answer (the stand-in echoes the request). */
    @Test
    public void reqRedirectRelaysTheRequestThroughTheServer() throws Exception {
        // The reference stays null until one of the two callbacks sets it. A failed relay stores
        // "failure …", which is not JSON, so the test fails at the parse instead of passing.
        AtomicReference<String> answer = new AtomicReference<>();
        QuataVanPlatform.onReqRedirect("https://channel.example/api?a=1", QuataVanPlatform.ReqMode.postJson,
                Collections.singletonMap("X-Sign", "abc"), Collections.singletonMap("uid", "u1"),
                answer::set, info -> answer.set("failure " + info));
        Host.waitFor("relay", () -> answer.get() != null);
        // The server echoes the relayed request as JSON, so each field checked below mirrors one
        // argument: the URL, the ReqMode name, one header and one data entry.
        JSONObject echo = new JSONObject(answer.get());
        assertEquals("https://channel.example/api?a=1", echo.getString("url"));
        assertEquals("postJson", echo.getString("type"));
        assertEquals("abc", echo.getJSONObject("headers").getString("X-Sign"));
        assertEquals("u1", echo.getJSONObject("data").getString("uid"));
    }

    @Test
    public void sendIdentifyGivesTheServerTheRealName() {
        // Identification is tied to an existing account, so the account is created on the server
        // first.
        server.addAccount("longmao_p1", "pw123456");
        AtomicReference<Boolean> sent = new AtomicReference<>();
        QuataVanPlatform.onSendIdentify("longmao_p1", "张三", "110101199001011234", "pi-1",
                QuataVanPlatform.PiStatus.success, sent::set);
        Host.waitFor("identify", () -> sent.get() != null);
        assertTrue(sent.get());
        // The server keeps the submitted ID number under the account, which shows that the call
        // reached it.
        assertEquals("110101199001011234", server.idNumber("longmao_p1"));

        // Clearing the reference lets the next wait see only the result of the second call.
        sent.set(null);
        // The same call with a four-digit ID number is refused by the server, and the callback
        // gets false instead of true.
        QuataVanPlatform.onSendIdentify("longmao_p1", "张三", "1101", "pi-1", QuataVanPlatform.PiStatus.success, sent::set);
        Host.waitFor("refused identify", () -> sent.get() != null);
        assertFalse(sent.get());
    }

    /** An unreachable server: the relay answers through its failure callback, identify answers false. */
    @Test
    public void unreachableServerReachesTheFailureCallbacks() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free loopback port; the socket closes at the end of
        // the block, so later connections to that port find no listener and fail.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
        // Both the UserPhone and UserApi bases now point at the dead port, so the relay and the
        // identify call both fail to connect.
        SdkStore.getInstance().parseAppConfig("{\"UserPhone\":\"" + url + "\",\"UserApi\":\"" + url + "\"}");
        AtomicReference<String> failure = new AtomicReference<>();
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // The success callback writes the marker "success", so either outcome sets the reference
        // and the wait cannot hang; the assertion below then rejects the marker.
        QuataVanPlatform.onReqRedirect("https://channel.example/api", QuataVanPlatform.ReqMode.get, null, null,
                value -> failure.set("success"), failure::set);
        QuataVanPlatform.onSendIdentify("longmao_p1", "张三", "110101199001011234", "",
                QuataVanPlatform.PiStatus.unknown, sent::set);
        // Both calls run at the same time, so the wait lasts until both references are set.
        Host.waitFor("failures", () -> failure.get() != null && sent.get() != null);
        assertFalse(failure.get().equals("success"));
        assertFalse(sent.get());
    }

    @Test
    public void metaDataComesFromTheGameManifest() {
        Bundle metaData = new Bundle();
        metaData.putString("longmao.app.channel", "lm-store");
        // Robolectric's shadow package manager lets the test attach meta-data to the app's own
        // ApplicationInfo, as if the manifest declared it.
        shadowOf(SdkCore.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(SdkCore.getApplication().getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("lm-store", SdkCore.getPlatform().getMetaData("longmao.app.channel", "none"));
        // An absent key returns the default given by the caller.
        assertEquals("none", SdkCore.getPlatform().getMetaData("longmao.app.key", "none"));
    }

    /** Values of the game's quatavan_channel.json, read in the type the plug-in asks for. */
    @Test
    public void paramsComeFromTheChannelConfig() {
        // The channel config is parsed from a string instead of the asset, so the values below are
        // known.
        SdkStore.getInstance().parseRemoteConfig("{\"payRate\":10,\"storeName\":\"lm\",\"floating\":true}");
        QuataVanPlatform platform = SdkCore.getPlatform();
        // The default's type decides the returned type: an Integer default gives 10 as an Integer,
        // and a String default gives "10" for the same stored number.
        assertEquals(Integer.valueOf(10), platform.getParams("payRate", 1));
        assertEquals("10", platform.getParams("payRate", ""));
        assertEquals("lm", platform.getParams("storeName", ""));
        assertEquals(Boolean.TRUE, platform.getParams("floating", false));
        // A key missing from the config returns the default.
        assertEquals("none", platform.getParams("missing", "none"));
    }

    @Test
    public void httpPostSendsTheFormAndHttpGetTheQuery() {
        AtomicReference<String> posted = new AtomicReference<>();
        // YWHashMap.put returns the map, so fields chain; the same form object is sent twice
        // below.
        YWHashMap form = new YWHashMap("userName", "lm_helper").put("userTemp", "pw123456");
        YWHttpListener listener = new YWHttpListener() {
            @Override
            public void onSuccess(Response response) throws Throwable {
                // checkSuccess unwraps the server's response envelope, and the new account's name
                // sits at data.userData.account.
                posted.set(checkSuccess(response).getData().getJSONObject("userData").getString("account"));
            }

            @Override
            public void onFailure(Throwable t, String info) {
                posted.set("failure " + info);
            }
        };
        QuataVanPlatform.httpPost(SdkStore.getUserPhoneUrl("/reg/user_name"), form, listener);
        Host.waitFor("post", () -> posted.get() != null);
        assertEquals("lm_helper", posted.get());
        posted.set(null);
        // Registering the same user name again makes the server refuse it, and the listener
        // receives the server's message through onFailure.
        QuataVanPlatform.httpPost(SdkStore.getUserPhoneUrl("/reg/user_name"), form, listener);
        Host.waitFor("second post", () -> posted.get() != null);
        assertEquals("failure 账号已存在", posted.get());

        AtomicReference<String> page = new AtomicReference<>();
        // The '#' in the appId checks that httpGet encodes query values: unencoded, it would start
        // a URL fragment and the server would not see the full value.
        QuataVanPlatform.httpGet(SdkStore.getSdkWebUrl("/contract"), new YWHashMap("type", 2).put("appId", "lm#7"),
                new YWHttpListener() {
                    @Override
                    public void onSuccess(Response response) throws Throwable {
                        page.set(response.body().string());
                    }
                });
        Host.waitFor("get", () -> page.get() != null);
        // The page must carry both the policy text and the whole appId "lm#7"; the page text is
        // the assertion's message if this fails.
        assertTrue(page.get(), page.get().contains("隐私政策") && page.get().contains("应用 lm#7 的条款"));
    }

    /** YWUtils' number helper a plug-in calls: out of int range gives the default, as the others do. */
    @Test
    public void fmtIntGivesZeroBeyondIntRange() {
        assertEquals(1001, YWUtils.fmtInt("1001"));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so fmtInt returns its default 0
        // instead of a wrapped value.
        assertEquals(0, YWUtils.fmtInt("3000000000"));
    }
}
