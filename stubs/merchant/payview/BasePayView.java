/* Stand-in for the UnionPay payment plug-in (not served by any registry): its card-reader pay page - lists the readers the device manager finds, takes the PIN on a pad when the page uses one, sends "pay" with the reader's key and the PIN data; only the server's status "00" leads to the result page (8). */
package merchant.payview;

import android.content.Context;
import android.text.Html;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.mobile.android.widgets.y;

import java.util.ArrayList;
import java.util.HashMap;

import merchant.callback.BaseView;
import merchant.cashier.Flagged;
import merchant.cashier.SelectableItem;
import merchant.device.DeviceManager;
import merchant.strings.ResourceStrings;
import merchant.timer.PasswordPad;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BasePayView extends BaseView implements PasswordPad.Listener {
    ArrayList<SelectableItem> devices;
    private SelectableItem chosen;
    private LinearLayout deviceList;
    private PasswordPad pad;
    private Button payButton;
    private DeviceReadyListener deviceListener;

    public BasePayView(Context context) {
        this(context, null);
    }

    public BasePayView(Context context, Flagged caller) {
        super(context, caller);
        initViews();
    }

    public abstract boolean usesDevice();

    public abstract boolean usesPinPad();

    public abstract DeviceManager getDeviceManager();

    @Override
    protected void createTitleBar() {
        String label = payInfo.payJson == null ? "" : payInfo.payJson.optString("label");
        topContainer.addView(new y(context, label, payInfo.payHint, this));
    }

    @Override
    protected void createContent() {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        contentContainer.addView(column, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        deviceList = new LinearLayout(context);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        column.addView(deviceList);
        refreshDevices();
        if (usesPinPad()) {
            JSONArray rules = payInfo.payJson == null ? null : payInfo.payJson.optJSONArray("rules");
            if (rules == null) {
                HashMap<String, String> pin = new HashMap<String, String>();
                pin.put("name", "pin");
                pin.put("type", "password");
                pin.put("label", ResourceStrings.current.passwordHint);
                rules = new JSONArray().put(new JSONObject(pin));
            }
            pad = new PasswordPad(context, rules, apiManager.getSessionKey(), this, null, false);
            column.addView(pad);
        }
        payButton = new Button(context);
        payButton.setText(ResourceStrings.current.confirmText);
        payButton.setOnClickListener(v -> pay());
        column.addView(payButton);
    }

    /** Shows the readers found so far; a tap chooses one. */
    void refreshDevices() {
        deviceList.removeAllViews();
        if (devices == null || devices.isEmpty()) {
            TextView hint = new TextView(context);
            hint.setText(ResourceStrings.current.deviceConnectHint);
            deviceList.addView(hint);
            return;
        }
        for (final SelectableItem device : devices) {
            TextView row = new TextView(context);
            row.setText(Html.fromHtml(String.valueOf(device.getDisplayText())));
            row.setOnClickListener(v -> chosen = device);
            deviceList.addView(row);
        }
    }

    private void pay() {
        if (isProcessing()) {
            return;
        }
        SelectableItem device = chosen != null ? chosen
                : devices != null && !devices.isEmpty() ? devices.get(0) : null;
        if (usesDevice() && device == null) {
            showErrorMessage(ResourceStrings.current.deviceConnectHint);
            return;
        }
        String fields = "\"device\":" + JSONObject.quote(device == null ? "" : device.getKey());
        if (pad != null) {
            pad.finishInput();
            PasswordPad.Result result = pad.getResult();
            if (!result.isValid()) {
                showErrorMessage(result.message);
                return;
            }
            fields += ",\"pin\":" + JSONObject.quote(result.message);
        }
        dialogManager.showLoading(ResourceStrings.current.loadingText);
        apiManager.sendRequest("pay", fields);
    }

    @Override
    public void onResponse(JSONObject json) {
        finishLoading();
        if ("00".equals(json.optString("status"))) {
            payInfo.result = json.optJSONArray("result");
            goToPage(8);
        } else {
            showErrorMessage(json.optString("fail_msg"));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DeviceManager manager = usesDevice() ? getDeviceManager() : null;
        if (manager != null && deviceListener == null) {
            deviceListener = new DeviceReadyListener(this);
            manager.searchDevices(deviceListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DeviceManager manager = deviceListener == null ? null : getDeviceManager();
        if (manager != null) {
            manager.stopSearch(deviceListener);
        }
        deviceListener = null;
    }

    @Override
    public void onTextInput(String encrypted) {
    }

    @Override
    public void onFieldInput(String key, String value) {
    }

    @Override
    public void onResult(PasswordPad.Result result) {
    }

    @Override
    public void onInputStateChanged(boolean missing) {
        payButton.setEnabled(!missing);
    }
}
