/*
 * Tests the exit dialog's two answers and the flow after a failed network request. In ExitDialog
 * the ywNegative button confirms the exit and ywPositive cancels it, which the tests rely on. The
 * network helper switches Robolectric's active connection so a role upload first fails, then runs
 * the network check and succeeds on retry.
 */
package com.quatavan.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.quatavan.android.core.QuataVanApi;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.ui.ConfirmDialog;
import com.quatavan.android.ui.ExitDialog;
import com.quatavan.android.ui.NetworkCheckDialog;
import com.quatavan.example.GameActivity;
import com.quatavan.example.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExitAndNetworkTest extends SdkTestBase {

    @Test
    public void confirmedExitEndsTheApp() {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        // Stops a real exit; Host.exited then shows whether the SDK tried to end the app.
        Host.stopExits();
        game.exit();
        Host.tap(Host.dialog(ExitDialog.class), R.id.ywNegative);
        Host.waitFor("exit", () -> Host.exited);
        assertTrue(Steps.has(game.events, "onExitFinished", "success"));
    }

    @Test
    public void cancelledExitKeepsTheApp() {
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        Host.stopExits();
        game.exit();
        Host.tap(Host.dialog(ExitDialog.class), R.id.ywPositive);
        Host.waitFor("exit cancel", () -> Steps.has(game.events, "onExitFinished", "cancel"));
        assertFalse(Host.exited);
        assertFalse(Steps.has(game.events, "onExitFinished", "success"));
    }

    /**
     * Grants ACCESS_NETWORK_STATE so connectivity can be read, then sets a WIFI network that is
     * always available and is connected only when asked.
     */
    private static void network(boolean connected) {
        shadowOf(SdkCore.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) SdkCore.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    @Test
    public void noNetworkOffersDetectAndRetry() {
        // Host lookups must come from the hosts file named by jdk.net.hosts.file; without it the
        // host check below would depend on real DNS.
        assertNotNull("the pom's surefire argLine must keep lookups local (jdk.net.hosts.file)", System.getProperty("jdk.net.hosts.file"));
        GameActivity game = Steps.loggedIn(Steps.unique("player")).get();
        network(false);
        // A role upload while disconnected brings up the disconnect ConfirmDialog instead of an
        // upload event.
        QuataVanApi.getInstance().onUpRole(GameActivity.role().setRoleId("3003").setRoleName("Monk"));
        ConfirmDialog error = Host.dialog(ConfirmDialog.class);
        assertEquals(SdkCore.getApplication().getString(R.string.quatavan_disconnect_error),
                ((TextView) error.findViewById(R.id.ywMessage)).getText().toString());

        network(true);
        // The network is turned back on first, so the check then run by ywNegative reports WIFI.
        Host.tap(error, R.id.ywNegative);
        NetworkCheckDialog check = Host.dialog(NetworkCheckDialog.class);
        TextView report = check.findViewById(R.id.ywMessage);
        // Splitting with limit -1 keeps empty parts, so four parts means exactly three occurrences
        // of the marker, one per host. The ending "ms" shows the last timing has been written.
        Host.waitFor("the SDK's three hosts checked", () -> report.getText().toString().split("服务测试", -1).length == 4
                && report.getText().toString().endsWith("ms"));
        String services = report.getText().toString().substring(report.getText().toString().indexOf("服务测试"));
        assertFalse(services, services.contains("UNKNOWN"));
        assertTrue(report.getText().toString().startsWith("网络连接：WIFI"));
        Host.tap(check, R.id.ywPositive);
        // The second ConfirmDialog's ywPositive retries the upload, which then reaches the server
        // with roleId 3003.
        Host.tap(Host.dialog(ConfirmDialog.class), R.id.ywPositive);
        Host.waitFor("upload on retry", () -> game.events.contains("onUpRoleFinished QuataVanState{code=success, msg='角色上报成功'} Monk"));
        assertEquals("3003", server.lastRole().get("roleId"));
    }
}
