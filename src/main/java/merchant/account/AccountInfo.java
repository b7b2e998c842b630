/*
 * Holds one account's profile, session token, counters and message-notification flags as a
 * serializable bean. toContentValues maps only part of it to table columns: password, nickname,
 * city code, avatar data, counters and notification flags are not written. currentFlag is public
 * and set directly rather than through an accessor. getLocalUserType reads the application
 * singleton, so it works only once that exists.
 */
package merchant.account;

import android.content.ContentValues;

import com.wn.wnbase.application.WNBaseApplication;

import java.io.Serializable;

/**
 * The signed-in account: filled from the service's account_info by JsonParser, kept in the
 * wn_account table by merchant.storage.AccountAdapter (toContentValues gives its columns).
 */
public class AccountInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored or passed instances readable while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String accountId;
    private String token;
    private String userName;
    private String password;
    private String nickname;
    private String email;
    private String gender;
    private String country;
    private String cityCode;
    private String phone_number;
    private String avatarName;
    private String avatarData;
    private int version;
    private String momentID;
    /**
     * This field and has_owner_entity have getters but no setters, so they get values only by
     * direct field filling, such as deserialization.
     */
    private int number_entities;
    private int has_owner_entity;
    private int cart_product_amount;
    /**
     * The notification flags are ints held only in memory. None of them reaches toContentValues.
     */
    private int newMsgDoNotDisturbFlag;
    private int newMsgVibrationFlag;
    private int newMsgSoundFlag;
    private int newMsgPublicUpdateFlag;
    private int newMsgHelperUpdateFlag;
    private int newMsgMomentsUpdateFlag;

    /** 1 for the account that is signed in on this device (wn_acct_current). */
    public int currentFlag;

    /** The user type that this app's own chat address carries: "customer" in the user app, else "entity". */
    public static String getLocalUserType() {
        // A null WNBaseApplication instance here throws a NullPointerException.
        return WNBaseApplication.getInstance().isUserApp() ? "customer" : "entity";
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // parseInt throws NumberFormatException when accountId is null or not a decimal integer,
        // e.g. "12a". "00042" is stored as 42.
        values.put("wn_acct_id", Integer.parseInt(accountId));
        // The avatar path column receives avatarName, not avatarData.
        values.put("wn_avatar_path", avatarName);
        values.put("wn_acct_cellphone", phone_number);
        // currentFlag is 0 unless set, so a bean written without setting it is stored as not
        // current.
        values.put("wn_acct_current", currentFlag);
        values.put("wn_acct_email", email);
        values.put("wn_acct_gender", gender);
        values.put("wn_acct_token", token);
        // The version number is what fills the last-update-time column.
        values.put("wn_acct_last_updatetime", version);
        values.put("wn_country", country);
        values.put("wn_moment_ID", momentID);
        values.put("wn_acct_user_name", userName);
        return values;
    }

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getCityCode() { return cityCode; }
    public void setCityCode(String cityCode) { this.cityCode = cityCode; }
    public String getPhone_number() { return phone_number; }
    public void setPhone_number(String phone_number) { this.phone_number = phone_number; }
    public String getAvatarName() { return avatarName; }
    public void setAvatarName(String avatarName) { this.avatarName = avatarName; }
    public String getAvatarData() { return avatarData; }
    public void setAvatarData(String avatarData) { this.avatarData = avatarData; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getMomentID() { return momentID; }
    public void setMomentID(String momentID) { this.momentID = momentID; }
    public int getNumber_entities() { return number_entities; }
    public int getHas_owner_entity() { return has_owner_entity; }
    public int getCart_product_amount() { return cart_product_amount; }
    public void setCart_product_amount(int amount) { this.cart_product_amount = amount; }
    public int getNewMsgDoNotDisturbFlag() { return newMsgDoNotDisturbFlag; }
    public void setNewMsgDoNotDisturbFlag(int flag) { this.newMsgDoNotDisturbFlag = flag; }
    public int getNewMsgVibrationFlag() { return newMsgVibrationFlag; }
    public void setNewMsgVibrationFlag(int flag) { this.newMsgVibrationFlag = flag; }
    public int getNewMsgSoundFlag() { return newMsgSoundFlag; }
    public void setNewMsgSoundFlag(int flag) { this.newMsgSoundFlag = flag; }
    public int getNewMsgPublicUpdateFlag() { return newMsgPublicUpdateFlag; }
    public void setNewMsgPublicUpdateFlag(int flag) { this.newMsgPublicUpdateFlag = flag; }
    public int getNewMsgHelperUpdateFlag() { return newMsgHelperUpdateFlag; }
    public void setNewMsgHelperUpdateFlag(int flag) { this.newMsgHelperUpdateFlag = flag; }
    public int getNewMsgMomentsUpdateFlag() { return newMsgMomentsUpdateFlag; }
    public void setNewMsgMomentsUpdateFlag(int flag) { this.newMsgMomentsUpdateFlag = flag; }
}
