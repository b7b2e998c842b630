/*
 * Holds the app's shared session state: the logged-in account, the current merchant entity,
 * payment keys, common addresses and many public refresh flags that screens set and read.
 * getInstance returns the store that WNBaseApplication hands out. The account is loaded lazily
 * from UserAccountManager and then cached, and setHasLogined(false) drops both the account and the
 * entity. newMessageAdvieSetting reads the cached account's notice flags to decide whether a new
 * message plays a sound, vibrates, does both or does neither.
 */
package merchant.session;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.CommonAddressProvider;
import com.wn.wnbase.managers.UserAccountManager;
import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.SoundPlayer;
import com.wn.wnbase.util.VibratorUtil;
import merchant.account.AccountInfo;
import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.help.CategoryInfo;
import merchant.storage.AccountAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AppState implements Serializable {

    public AddressInfo currentAddressInfo = null;

    private boolean mHasLogined = false;

    private AccountInfo mAccountInfo;

    private ScreenInfo mDeviceInfo;

    private MerchantEntity2 mEntity;

    private PayKeys payKey;

    public boolean needRefreshPreMessageList = false;
    public boolean refreshAnswerMap = false;
    public boolean refreshHelpMap = false;
    public boolean isAssignWorkNow = false;

    private ArrayList<AddressInfo> mCommonUseAddress;

    private boolean mInitialized = false;//是否已初始化

    public String distanceFilter;

    public boolean mNeedLogout = false;
    public boolean mCheckUpgradeFlag = false;
    public boolean mNeedRefreshTradeCommentFlag = false;
    public boolean mNeedRefreshHelpers = false;
    public String lastPayTradeID;
    public String currentLanguage;
    public ArrayList<CategoryInfo> helperCategories;

    public ArrayList<CategoryInfo> getHelperCategories(){
        return this.helperCategories;
    }
    private UserPropertyStore mAccountProperties;

    public UserPropertyStore getmAccountProperties() {
        return mAccountProperties;
    }

    public void setmAccountProperties(UserPropertyStore mAccountProperties) {
        this.mAccountProperties = mAccountProperties;
    }

    public AppState() {
    }

    public static AppState getInstance() {
        return WNBaseApplication.getShareDataStore();
    }

    /**
     * Runs once: later calls return early, so isAssignWorkNow is forced true only on the first
     * call, and a false set by callers afterwards stays.
     */
    public void initialize() {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        isAssignWorkNow = true;
    }
    /**
     * Falls back to "5km" while no filter is set; the field itself stays null.
     */
    public String getDistanceFilter(){
        if(distanceFilter == null){
            return "5km";
        }
        return distanceFilter;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public ArrayList<AddressInfo> getCommonUseAddress () {
        return mCommonUseAddress;
    }

    /**
     * Goes through getAccountInfo when nothing is cached, so reading the token may load from
     * UserAccountManager; returns null when no account is found.
     */
    public String getAuthToken () {
        if(mAccountInfo == null){
            mAccountInfo = getAccountInfo();
        }
        return mAccountInfo == null ? null : mAccountInfo.getToken();
    }

    /**
     * Caches the first non-null account from UserAccountManager; while that returns null, every
     * call asks it again.
     */
    public AccountInfo getAccountInfo() {
        if (mAccountInfo == null) {
            mAccountInfo = UserAccountManager.getAccountInfo();
        }
        return mAccountInfo == null ? null : mAccountInfo;
    }

    /**
     * A null account also drops the common address list. A non-null one reloads that list from
     * CommonAddressProvider.
     */
    public void setAccountInfo(AccountInfo value) {
        mAccountInfo = value;
        if (mAccountInfo == null) {
            mCommonUseAddress = null;
        } else {
            mCommonUseAddress = CommonAddressProvider.getCommonAddresses();
        }
    }

    /**
     * Reloads the list even when no account is set, unlike setAccountInfo(null), which clears it.
     */
    public void loadCommonAddress() {
        mCommonUseAddress = CommonAddressProvider.getCommonAddresses();
    }

    /**
     * Clears the current-account flag in AccountAdapter storage and the cached account. It leaves
     * mHasLogined, mEntity and the address list unchanged, and the next getAccountInfo call loads
     * from UserAccountManager again.
     */
    public void clearCurrentAccount() {
        AccountAdapter.getInstance().clearCurrentFlag();
        mAccountInfo = null;
    }

    /**
     * Replaces the entity's image list in place, so mEntity must be set first; with no entity this
     * throws NullPointerException.
     */
    public void setEntityCommodityImages(ArrayList<CommodityImage> entityImages) {
        mEntity.getCommodityImages().clear();
        mEntity.getCommodityImages().addAll(entityImages);
    }

    public MerchantEntity2 getEntity() {
        return mEntity;
    }

    public void setEntity(MerchantEntity2 mEntity) {
        this.mEntity = mEntity;
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public boolean hasLogined() {
        return mHasLogined;
    }

    /**
     * Passing false also drops the cached account and the entity; passing true changes nothing
     * else.
     */
    public void setHasLogined(boolean value) {
        mHasLogined = value;
        if (!mHasLogined) {
            mAccountInfo = null;
            mEntity = null;
        }
    }

    public PayKeys getPayKey() {
        return payKey;
    }

    public void setPayKey(PayKeys payKey) {
        this.payKey = payKey;
    }

    /**
     * Decides from the cached account's settings whether a message of type "public", "moments" or
     * "helper" plays a sound and vibrates; any other type, or no account, does nothing.
     */
    public void newMessageAdvieSetting(String msgType){
        if(getAccountInfo() != null){
            // A do-not-disturb value of 0 means always alert, 2 means alert only outside night
            // hours, and any other value skips every alert.
            if(getAccountInfo().getNewMsgDoNotDisturbFlag() == 0){
                // 是否接收声音与震动
                if("public".equalsIgnoreCase(msgType)){// 平台提示
                    // Each message type needs its own update flag at 1. Sound and vibration are
                    // then checked on their own, so both, either or neither may fire.
                    if(getAccountInfo().getNewMsgPublicUpdateFlag() == 1){
                        if(getAccountInfo().getNewMsgSoundFlag() == 1){
                            SoundPlayer.getInstance().playSound(3,0);
                        }
                        if(getAccountInfo().getNewMsgVibrationFlag() == 1){
                            VibratorUtil.getInstance().vibrate();
                        }
                    }
                }else if("moments".equalsIgnoreCase(msgType)){// 时刻消息
                    if(getAccountInfo().getNewMsgMomentsUpdateFlag() == 1){
                        if(getAccountInfo().getNewMsgSoundFlag() == 1){
                            SoundPlayer.getInstance().playSound(3,0);
                        }
                        if(getAccountInfo().getNewMsgVibrationFlag() == 1){
                            VibratorUtil.getInstance().vibrate();
                        }
                    }
                }else if("helper".equalsIgnoreCase(msgType)){// 助手消息
                    if(getAccountInfo().getNewMsgHelperUpdateFlag() == 1){
                        if(getAccountInfo().getNewMsgSoundFlag() == 1){
                            SoundPlayer.getInstance().playSound(3,0);
                        }
                        if(getAccountInfo().getNewMsgVibrationFlag() == 1){
                            VibratorUtil.getInstance().vibrate();
                        }
                    }
                }
            }else if(getAccountInfo().getNewMsgDoNotDisturbFlag() == 2){// 是否夜间免打扰
                // Example: with flag 2, getDayOrNight returning "night" skips everything, and any
                // other result behaves like flag 0.
                if(!"night".equalsIgnoreCase(DateTimeUtils.getDayOrNight())){
                    if("public".equalsIgnoreCase(msgType)){// 平台提示
                        if(getAccountInfo().getNewMsgPublicUpdateFlag() == 1){
                            if(getAccountInfo().getNewMsgSoundFlag() == 1){
                                SoundPlayer.getInstance().playSound(3,0);
                            }
                            if(getAccountInfo().getNewMsgVibrationFlag() == 1){
                                VibratorUtil.getInstance().vibrate();
                            }
                        }
                    }else if("moments".equalsIgnoreCase(msgType)){// 时刻消息
                        if(getAccountInfo().getNewMsgMomentsUpdateFlag() == 1){
                            if(getAccountInfo().getNewMsgSoundFlag() == 1){
                                SoundPlayer.getInstance().playSound(3,0);
                            }
                            if(getAccountInfo().getNewMsgVibrationFlag() == 1){
                                VibratorUtil.getInstance().vibrate();
                            }
                        }
                    }else if("helper".equalsIgnoreCase(msgType)){// 助手消息
                        if(getAccountInfo().getNewMsgHelperUpdateFlag() == 1){
                            if(getAccountInfo().getNewMsgSoundFlag() == 1){
                                SoundPlayer.getInstance().playSound(3,0);
                            }
                            if(getAccountInfo().getNewMsgVibrationFlag() == 1){
                                VibratorUtil.getInstance().vibrate();
                            }
                        }
                    }
                }
            }
        }

    }
}
