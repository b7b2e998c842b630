/*
 * Mutable holder for payment-session state, with every member exposed as a public field and no
 * accessors or validation. It covers request, response and config JSON, trade and card data,
 * channel, bank, coupon and item lists, UI choices, and status flags. The constructor creates the
 * plugin helper and the choices list, so those two start non-null. Most other object fields start
 * null, while several string fields start empty instead.
 */
package merchant.cashier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import merchant.store.CardMode;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentContext {
	public String version = "1.8";

	public String tradeNo = null;
	public boolean needCard = false;
	public String payChannel = null;
	public JSONArray channels = null;
	public JSONObject responseJson = null;
	public JSONObject requestJson = null;
	public String serverUrl = null;
	public String message = "";
	public HashMap<String, String> params = null;
	/**
	 * The constructor sets this to an empty list with initial capacity 1. The related pageItems
	 * field gets no such setup and stays null.
	 */
	public List<SelectableItem> choices = null;
	public String title = null;
	public String subtitle = null;

	public JSONArray payTypes = null;
	public String bankName = null;
	public JSONObject cardInfo = null;
	public JSONObject userInfo = null;
	public JSONObject resultJson = null;
	public String errorCode = null;
	public JSONArray bankList = null;
	public String errorMsg = "";
	public String sign = "";
	public JSONObject headerJson = null;
	public JSONArray itemList = null;
	public String amountText = "";
	public boolean isSuccess = false;

	public JSONObject couponJson = null;
	public JSONArray couponList = null;
	public com.unionpay.mobile.android.plugin.c pluginHelper = null;

	public boolean isCardMode = false;
	public boolean isSmsMode = false;
	public boolean isOffline = false;

	/**
	 * The amount is held as text and starts at "0" rather than null or empty.
	 */
	public String amount = "0";
	public int retryCount = 0;
	public String lastRequest = "";

	public String merchantName = null;
	public String merchantId = null;
	public String remark = "";
	public String currency = "";
	public JSONArray promoList = null;
	public boolean isVerified = false;
	public String bizType = null;
	public String reqId = null;

	public JSONArray extraList = null;
	public JSONObject cashierJson = null;
	public JSONObject tokenJson = null;
	public JSONObject riskJson = null;
	public List<SelectableItem> pageItems = null;
	public JSONArray authList = null;
	public JSONArray keyList = null;
	public String signKey = null;

	public String payerName = "";
	public String payerPhone = "";

	public int pageIndex = 0;

	/**
	 * Card-entry fields start as empty strings, so calling length or equals on them never throws
	 * before input arrives.
	 */
	public String cardNo = "";
	public String expireDate = "";
	public String cvn = "";

	public JSONObject phoneJson = null;
	public JSONObject addrJson = null;
	public String smsCode = null;

	public int timeout = 0;
	public String hint = "";

	public String returnUrl = null;
	public String notifyUrl = null;
	public String errorDetail = null;
	public String bankCode = null;
	public JSONObject bankInfo = null;
	public JSONObject extraJson = null;
	public boolean isRetry = false;

	public JSONObject configJson = null;
	public String certPath = null;
	public String tokenId = null;

	/**
	 * Unlike the card-entry fields above, these start null and need a null check before use.
	 */
	public String pan = null;
	public String track = null;
	public String pinBlock = null;
	public String sessionKey = null;

	public boolean isLoggedIn = false;
	public int status = 0;
	public int count = 0;

	/**
	 * Defaults come from CardMode constants: success starts at MODE_DEFAULT and failure at
	 * MODE_LIST.
	 */
	public int successCode = CardMode.MODE_DEFAULT;
	public int failCode = CardMode.MODE_LIST;

	public String payUrl = null;
	public String qrCode = null;
	public String callbackUrl = null;
	public JSONObject stateJson = null;
	public boolean isFinished = false;
	public String lang = null;
	public String region = null;
	public String deviceId = null;
	public boolean isDirty = false;

	public PaymentContext() {
		pluginHelper = new com.unionpay.mobile.android.plugin.c();
		choices = new ArrayList<>(1);
	}
}
