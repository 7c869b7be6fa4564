/*
 * Holds a game character's profile: ids, names, levels, server, party, power, balance,
 * reincarnation, profession and creation time as strings, plus a Gender and an Event. Every field
 * starts at a non-null default, "0" for number-like fields and placeholder text for name-like
 * ones, so a caller can set only what it knows. Setters assign and return this for chaining, and
 * QuataVanPay overrides them to narrow the return type. The nested enums pair each constant with
 * an int code that value() returns.
 */
package com.quatavan.android.bean;

import android.support.annotation.Keep;

/**
 * 角色对象
 */
@Keep
public class QuataVanRole {

    /**
     * Ids, levels, balance, power and time are strings even when numeric, so "0" here is text and
     * no range or format is checked.
     */
    @Keep
    private String roleId = "0";
    @Keep
    private String roleName = "无";
    @Keep
    private String roleLevel = "0";
    @Keep
    private String vipLevel = "0";
    @Keep
    private String serverId = "0";
    @Keep
    private String serverName = "无";
    @Keep
    private String balance = "0";
    @Keep
    private String rolePower = "0";
    @Keep
    private String partyId = "0";
    @Keep
    private String partyName = "无";
    @Keep
    private String reincarnation = "0";
    @Keep
    private String profession = "无";
    /**
     * A role reported without setGender carries unknown, whose code is 0.
     */
    @Keep
    private Gender gender = Gender.unknown;
    @Keep
    private String createTime = "0";
    /**
     * A role built without setRoleEvent carries levelUp, code 4, so callers reporting another
     * moment must set the event explicitly.
     */
    @Keep
    private Event roleEvent = Event.levelUp;

    @Keep
    public String getBalance() {
        return balance;
    }

    @Keep
    public String getCreateTime() {
        return createTime;
    }

    @Keep
    public Gender getGender() {
        return gender;
    }

    @Keep
    public String getPartyId() {
        return partyId;
    }

    @Keep
    public String getPartyName() {
        return partyName;
    }

    @Keep
    public String getProfession() {
        return profession;
    }

    @Keep
    public String getReincarnation() {
        return reincarnation;
    }

    @Keep
    public Event getRoleEvent() {
        return roleEvent;
    }

    @Keep
    public String getRoleId() {
        return roleId;
    }

    @Keep
    public String getRoleLevel() {
        return roleLevel;
    }

    @Keep
    public String getRoleName() {
        return roleName;
    }

    @Keep
    public String getRolePower() {
        return rolePower;
    }

    @Keep
    public String getServerId() {
        return serverId;
    }

    @Keep
    public String getServerName() {
        return serverName;
    }

    @Keep
    public String getVipLevel() {
        return vipLevel;
    }

    /**
     * No setter checks its argument; passing null replaces the default, and the matching getter
     * then returns null.
     */
    @Keep
    public QuataVanRole setBalance(String balance) {
        this.balance = balance;
        return this;
    }

    @Keep
    public QuataVanRole setCreateTime(String createTime) {
        this.createTime = createTime;
        return this;
    }

    @Keep
    public QuataVanRole setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    @Keep
    public QuataVanRole setPartyId(String partyId) {
        this.partyId = partyId;
        return this;
    }

    @Keep
    public QuataVanRole setPartyName(String partyName) {
        this.partyName = partyName;
        return this;
    }

    @Keep
    public QuataVanRole setProfession(String profession) {
        this.profession = profession;
        return this;
    }

    @Keep
    public QuataVanRole setReincarnation(String reincarnation) {
        this.reincarnation = reincarnation;
        return this;
    }

    @Keep
    public QuataVanRole setRoleEvent(Event roleEvent) {
        this.roleEvent = roleEvent;
        return this;
    }

    @Keep
    public QuataVanRole setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    @Keep
    public QuataVanRole setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }

    @Keep
    public QuataVanRole setRoleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    @Keep
    public QuataVanRole setRolePower(String rolePower) {
        this.rolePower = rolePower;
        return this;
    }

    @Keep
    public QuataVanRole setServerId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public QuataVanRole setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    @Keep
    public QuataVanRole setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
        return this;
    }

    /**
     * Only role fields appear here; a QuataVanPay prints under the same QuataVanRole label and omits its
     * pay fields.
     */
    @Override
    public String toString() {
        // Enums print by constant name, not by int code, so gender shows as 'male' rather than 1.
        return "QuataVanRole{" +
                "roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel='" + roleLevel + '\'' +
                ", vipLevel='" + vipLevel + '\'' +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", balance='" + balance + '\'' +
                ", rolePower='" + rolePower + '\'' +
                ", partyId='" + partyId + '\'' +
                ", partyName='" + partyName + '\'' +
                ", reincarnation='" + reincarnation + '\'' +
                ", profession='" + profession + '\'' +
                ", gender='" + gender + '\'' +
                ", createTime='" + createTime + '\'' +
                ", roleEvent=" + roleEvent +
                '}';
    }

    @Keep
    public enum Event {
        /**
         * Event codes run from 1 to 7 with unknown at 1, while Gender.unknown is 0, so the two
         * enums' codes cannot be compared or swapped.
         */
        unknown(1),
        online(2),
        create(3),
        levelUp(4),
        toParty(5),
        offline(6),
        other(7)
        ;
        public int value;

        Event(int value) {
            this.value = value;
        }

        /**
         * Returns the code given in the constant's declaration, not its ordinal: levelUp gives 4
         * although its ordinal is 3.
         */
        public int value() {
            return value;
        }
    }

    @Keep
    public enum Gender {
        /**
         * Codes are 0, 1 and 2, here equal to the ordinals, but value() reads the declared number.
         */
        unknown(0),
        male(1),
        female(2);

        public int value;

        Gender(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
