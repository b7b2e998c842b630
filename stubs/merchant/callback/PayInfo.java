/* Stand-in for the UnionPay payment plug-in (not served by any registry): the pay information its pages share - the pay JSON the host was started with and what the pages learn on the way. */
package merchant.callback;

import android.content.Context;

import com.unionpay.uppay.PayActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayInfo {
    public JSONObject payJson;
    public String payHint;
    public String serverUrl;
    public String sessionKey;
    public String queryData;
    public JSONArray result;
    public String openUpgradeFlag;
    public String temporaryPayFlag;
    public String temporaryPayInfo;
    public String frontUrl;
    public String frontRequest;
    public String title;
    public String succInfo;

    /** The pay information the host activity keeps (one per host), or a new one outside a host. */
    public static PayInfo of(Context context) {
        if (!(context instanceof PayActivity)) {
            return new PayInfo();
        }
        PayActivity host = (PayActivity) context;
        PayInfo info = (PayInfo) host.a(PayInfo.class.toString());
        if (info == null) {
            info = new PayInfo();
            host.register(PayInfo.class.toString(), info);
        }
        return info;
    }
}
