package com.quatavan.android.data;

/**
 * Names of the protocols, as they stand in the protocol text.
 */
public class ContractData {
    /**
     * [0] the privacy policy (config PriPolicy), [1] the user agreement (config UserAgree)
     */
    public static String[] protocolTitles = {"隐私政策", "用户协议"};
}
