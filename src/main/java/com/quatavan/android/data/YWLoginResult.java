/*
 * Holds a login result: the user's session data, the game name, notices and floating-ball items.
 * It derives from the user's flag strings whether the real-name, phone-binding and 小号 screens
 * apply. All four fields start with non-null defaults (an empty UserData and GameData, and empty
 * immutable lists), so the getters do not return null unless something replaces them. Each flag
 * check first tests userData with YWUtils.isNotEmpty and then compares text with TextUtils.equals,
 * so a null flag reads as false. Methods such as getUser, getAccount, isIdentifyRequired and
 * getBulletin forward to the primary ones.
 */
package com.quatavan.android.data;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.quatavan.android.utils.YWUtils;

import java.util.Collections;
import java.util.List;

/**
 * @Description:登录返回的结果
 */
public class YWLoginResult {

    /**
     * 用户需要认证
     */
    private static final String MAY_NEED_IDENTIFY_1 = "1";
    /**
     * 用户需要认证
     */
    private static final String MAY_NEED_IDENTIFY_2 = "2";


    /**
     * 用户信息
     */
    @Keep
    private UserData userData = new UserData();
    /**
     * 游戏信息
     */
    @Keep
    private GameData gameData = new GameData();
    /**
     * 公告
     */
    @Keep
    private List<Notice> noticeData = Collections.emptyList();
    /**
     * 悬浮数据
     */
    @Keep
    private List<FloatItem> floatItemData = Collections.emptyList();

    /**
     * 用户信息
     */
    @Keep
    public static class UserData {
        /**
         * 是否需要后续展示实名认证
         */
        @Keep
        private String isShowIdentify;
        /**
         * 是否需要后续展示手机绑定
         */
        @Keep
        private String isShowPhone;
        /**
         * 是否关闭小号
         */
        @Keep
        private String closeTrumpet;
        /**
         * 账号
         */
        @Keep
        private String account;
        /**
         * 用户token
         */
        @Keep
        private String userToken;
        /**
         * 用户id
         */
        @Keep
        private String userId;
        /**
         * 游戏token
         */
        @Keep
        private String gameToken;
        /**
         * 小号数据
         */
        @Keep
        private TrumpetData trumpetData;
        /**
         * The account's password, Base64 (sent with an open-id login so the account can be saved)
         */
        @Keep
        private String userTemp;

        /**
         * These static accessors dereference their argument, so they need a non-null UserData. The
         * outer checks guard this with YWUtils.isNotEmpty.
         */
        public static String getIsShowIdentify(UserData userData) {
            return userData.isShowIdentify;
        }

        public static String getIsShowPhone(UserData userData) {
            return userData.isShowPhone;
        }

        public static String getCloseTrumpet(UserData userData) {
            return userData.closeTrumpet;
        }

        /**
         * Reads the same field as getTrumpetData and getTrumpet; only the call form differs.
         */
        public static TrumpetData getTrumpetDataOf(UserData userData) {
            return userData.trumpetData;
        }

        public TrumpetData getTrumpetData() {
            return trumpetData;
        }

        /**
         * Leaves out trumpetData and userTemp.
         */
        @Override
        public String toString() {
            return "UserData{" +
                    "account='" + account + '\'' +
                    ", userToken='" + userToken + '\'' +
                    ", userId='" + userId + '\'' +
                    ", gameToken='" + gameToken + '\'' +
                    ", isShowPhone='" + isShowPhone + '\'' +
                    ", isShowIdentify='" + isShowIdentify + '\'' +
                    ", closeTrumpet='" + closeTrumpet + '\'' +
                    '}';
        }

        public String getUserId() {
            return userId;
        }

        public String getAccount() {
            return account;
        }

        public String getUserToken() {
            return userToken;
        }

        public String getGameToken() {
            return gameToken;
        }

        /**
         * setTrumpet forwards here, so both setters replace the same field that isTrumpetVisible
         * tests.
         */
        public void setTrumpetData(TrumpetData trumpetData) {
            this.trumpetData = trumpetData;
        }

        public TrumpetData getTrumpet() {
            return getTrumpetData();
        }

        public void setTrumpet(TrumpetData trumpet) {
            setTrumpetData(trumpet);
        }

        /**
         * getUserName and getAccountName both return account.
         */
        public String getUserName() {
            return getAccount();
        }

        public String getAccountName() {
            return getAccount();
        }

        /**
         * Returned as stored, with no decoding here.
         */
        public String getUserTemp() {
            return userTemp;
        }
    }

    /**
     * 游戏信息
     */
    @Keep
    public static class GameData {
        /**
         * 游戏名称
         */
        @Keep
        private String gameName;

        public String getGameName() {
            return gameName;
        }

        @Override
        public String toString() {
            return "GameData{" +
                    "gameName='" + gameName + '\'' +
                    '}';
        }
    }


    /**
     * 公告
     */
    @Keep
    public static class Notice {
        /**
         * 公告id
         */
        @Keep
        private String id;
        /**
         * 公告标题
         */
        @Keep
        private String title;
        /**
         * 公告链接
         */
        @Keep
        private String url;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "Notice{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * 悬浮球信息
     */
    @Keep
    public static class FloatItem {
        /**
         * 悬浮球名称
         */
        @Keep
        private String name;
        /**
         * 悬浮球图标上
         */
        @Keep
        private String iconA;
        /**
         * 悬浮球图标下
         */
        @Keep
        private String iconB;
        /**
         * 悬浮球点击url
         */
        @Keep
        private String url;

        public String getName() {
            return name;
        }

        public String getIconA() {
            return iconA;
        }

        public String getIconB() {
            return iconB;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "FloatItem{" +
                    "name='" + name + '\'' +
                    ", iconA='" + iconA + '\'' +
                    ", iconB='" + iconB + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * 用户信息对象
     *
     * @return 用户信息
     */
    public UserData getUserData() {
        return userData;
    }

    public UserData getUser() {
        return getUserData();
    }

    /**
     * Returns the whole UserData, not the account string. For the account text, use
     * UserData.getAccount.
     */
    public UserData getAccount() {
        return getUserData();
    }

    /**
     * 游戏信息对象
     *
     * @return 游戏信息
     */
    public GameData getGameData() {
        return gameData;
    }

    /**
     * 获取悬浮球数据
     *
     * @return 悬浮球
     */
    public List<FloatItem> getFloatItems() {
        return floatItemData;
    }

    /**
     * 获取公告数据
     *
     * @return 公告
     */
    public List<Notice> getNotices() {
        return noticeData;
    }

    /**
     * 判断是否有展示实名认证
     *
     * @return 是否展示
     */
    public boolean isIdentifyNeeded() {
        // Accepts "1" or "2". For example, "2" gives true here but false in isIdentifyShown, and
        // null gives false in both.
        return YWUtils.isNotEmpty(userData)
                && (TextUtils.equals(UserData.getIsShowIdentify(userData), MAY_NEED_IDENTIFY_1)
                || TextUtils.equals(UserData.getIsShowIdentify(userData), MAY_NEED_IDENTIFY_2));
    }

    /**
     * 判断是否需要展示实名认证
     *
     * @return 是否展示
     */
    public boolean isIdentifyShown() {
        // Stricter than isIdentifyNeeded: only "1" gives true.
        return YWUtils.isNotEmpty(userData) && TextUtils.equals(UserData.getIsShowIdentify(userData), MAY_NEED_IDENTIFY_1);
    }

    /**
     * 判断是否需要展示手机绑定
     *
     * @return 是否展示
     */
    public boolean isPhoneShown() {
        // isShowPhone is compared with the same "1" constant as the identify flag.
        return YWUtils.isNotEmpty(userData) && TextUtils.equals(UserData.getIsShowPhone(userData), MAY_NEED_IDENTIFY_1);
    }

    /**
     * 判断小号是否未关闭或没有小号数据
     *
     * @return 是否显示
     */
    public boolean isTrumpetVisible() {
        // True unless 小号 is closed and data is present. For example, closeTrumpet "1" with trumpet
        // data gives false, "1" with data that YWUtils.isEmpty reports empty gives true, and null
        // or "0" gives true.
        return YWUtils.isNotEmpty(userData)
                && (!TextUtils.equals(UserData.getCloseTrumpet(userData), MAY_NEED_IDENTIFY_1) || YWUtils.isEmpty(UserData.getTrumpetDataOf(userData)));
    }

    /**
     * isIdentifyRequired accepts both "1" and "2", not only the shown case.
     */
    public boolean isIdentifyRequired() {
        return isIdentifyNeeded();
    }

    public boolean isPhoneBindRequired() {
        return isPhoneShown();
    }

    public boolean isTrumpetEnabled() {
        return isTrumpetVisible();
    }

    public List<Notice> getBulletin() {
        return getNotices();
    }

    @Override
    public String toString() {
        // Prints the nested objects through their own toString methods.
        return "BRLoginResult{" +
                "userData=" + userData +
                ", gameData=" + gameData +
                ", floatItemData=" + floatItemData +
                ", noticeData=" + noticeData +
                '}';
    }
}
