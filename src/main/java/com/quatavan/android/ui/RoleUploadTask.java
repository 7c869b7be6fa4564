/*
 * Sends a game role's details to the server and reports the outcome to the platform callback.
 * open() first stores the role in SdkStore, then postRole turns the role into form fields and
 * posts them to the "/game_role" endpoint. The HTTP listener sends failures to reportError and
 * checked responses to reportSuccess. Both of these log the message and call onUpRole with the
 * same role. open() does not call super.open().
 */
package com.quatavan.android.ui;

import okhttp3.Response;
import com.quatavan.android.bean.QuataVanRole;
import com.quatavan.android.bean.QuataVanState;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;
import com.quatavan.android.data.ApiResponse;
import com.quatavan.android.event.YWHttpListener;
import com.quatavan.android.utils.YWHashMap;
import com.quatavan.android.utils.YWLogger;
import com.quatavan.android.utils.YWUtils;

public class RoleUploadTask extends BaseDialog {

    /**
     * The role whose fields are uploaded; it is also passed back with every result callback.
     */
    private final QuataVanRole role;

    public RoleUploadTask(QuataVanRole sdkRole) {
        role = sdkRole;
    }

    /**
     * Logs the message, then passes it to the platform as an error state together with the role.
     */
    private void reportError(String msg) {
        YWLogger.d("%s", msg);
        SdkCore.getPlatform().onUpRole(QuataVanState.ofError(msg), role);
    }

    /**
     * The server's message becomes the text of the success state handed to the platform.
     */
    private void reportSuccess(ApiResponse response) {
        YWLogger.d("%s", response.getMessage());
        SdkCore.getPlatform().onUpRole(QuataVanState.ofSuccess(response.getMessage()), role);
    }

    @Override
    public void open() {
        // The role is stored before the request starts, so the store holds it whether or not the
        // upload succeeds.
        SdkStore.getInstance().setRole(role);
        postRole(role);
    }

    private void postRole(QuataVanRole role) {
        // Field names are the ones the endpoint receives, so some differ from the getters: the VIP
        // level goes out as "roleVip" and the role power as "fightingCapacity". Gender and role
        // event are sent through value().
        YWHashMap params = new YWHashMap().put("sex", role.getGender().value())
                .put("roleId", role.getRoleId())
                .put("roleName", role.getRoleName())
                .put("roleLevel", role.getRoleLevel())
                .put("roleVip", role.getVipLevel())
                .put("serverId", role.getServerId())
                .put("serverName", role.getServerName())
                .put("balance", role.getBalance())
                .put("fightingCapacity", role.getRolePower())
                .put("partyId", role.getPartyId())
                .put("partyName", role.getPartyName())
                .put("reincarnation", role.getReincarnation())
                .put("profession", role.getProfession())
                .put("createTime", role.getCreateTime())
                .put("uploadType", role.getRoleEvent().value());

        YWUtils.httpPost(SdkStore.getUserPhoneUrl("/game_role"), params, new YWHttpListener() {
            @Override
            public void onFailure(Throwable error, String content) {
                YWLogger.e(error, content);
                reportError(content);
            }

            @Override
            public void onSuccess(Response response) throws Throwable {
                // reportSuccess is reached only when checkSuccess returns without throwing.
                ApiResponse apiResponse = checkSuccess(response);
                reportSuccess(apiResponse);
            }
        });
    }

}
