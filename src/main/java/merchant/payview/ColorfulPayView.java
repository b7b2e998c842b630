/*
 * Drives a card-reader payment page: it opens a device session when attached, swaps a status label
 * for an input form when a reply carries rules, submits the entered data, and polls payment status
 * until it succeeds, fails or runs out of queries. The int field state records which step is
 * waiting, and onResponse, onError, onPageScrolled and start each branch on it, so state is set
 * before each request to route the reply to the matching branch. Device start and stop callbacks
 * toggle deviceReady, and replies arriving while it is false are dropped. Listener classes in this
 * package call back into package-private fields and methods such as cancelSession, ruleView and
 * dialogManager.
 */
package merchant.payview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.mobile.android.widgets.y;

import java.util.HashMap;

import merchant.callback.BaseView;
import merchant.cashier.Flagged;
import merchant.cw.PageListener;
import merchant.metrics.LayoutMetrics;
import merchant.metrics.Palette;
import merchant.session.PaySession;
import merchant.strings.ResourceStrings;
import merchant.timer.PasswordPad;
import merchant.ui.ScrollTopController;
import merchant.util.DensityUtil;
import merchant.util.JsonUtil;
import merchant.util.Logger;
import merchant.util.SpanText;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ColorfulPayView extends BaseView implements PageListener,
        PasswordPad.Listener {
    private static HashMap<String, String> FIELD_MAP = new HashMap<String, String>();

    static {
        FIELD_MAP.put("tm", "submit_time");
        FIELD_MAP.put("randomNumber", "dynamic_key_data");
        FIELD_MAP.put("expiryDate", "expiryDate");
        FIELD_MAP.put("encTrack3", "track3_data");
        FIELD_MAP.put("encTrack2", "track2_data");
        FIELD_MAP.put("maskedPAN", "pan");
    }

    /**
     * Read by ConfirmClickListener for the "tm" value sent along with the submitted input.
     */
    HashMap<String, String> orderParams;
    /**
     * Filled from a state-3 reply; rules and rulesButton must both be present or the form is not
     * built.
     */
    JSONArray rules;
    JSONObject f55Data;
    JSONObject rulesButton;
    String title;
    String timeoutMessage;
    JSONObject serviceCheckbox;
    String cardNumber;
    ScrollTopController serviceCheckboxView;
    /**
     * These initializers run after the BaseView constructor returns, so the format strings read
     * payInfo.payJson as that constructor left it, substituting its "label" field into each
     * resource format.
     */
    private final String initialText = ResourceStrings.current.deviceConnectHint;
    private final String ruleLabelText = String.format(ResourceStrings.current.deviceStartFormat,
            JsonUtil.getString(payInfo.payJson, "label"));
    private final String verifyText = String.format(ResourceStrings.current.deviceVerifyFormat,
            JsonUtil.getString(payInfo.payJson, "label"));
    private final String errorText = String.format(ResourceStrings.current.deviceStartFormat,
            JsonUtil.getString(payInfo.payJson, "label"));
    private final String waitingText = ResourceStrings.current.deviceWaitHint;
    /**
     * While this is false, onResponse drops every response and onError only logs. Start sets it
     * and stop clears it.
     */
    private boolean deviceReady = false;
    /**
     * Set in the constructor from PaySession.getInstance(); attach, detach, release, start and
     * stop all act on it.
     */
    PaySession sessionManager = null;
    PasswordPad ruleView;
    /**
     * Step marker: 1 after opening the session, 2 after cancelling, 3 when a reply carries the
     * input rules, 4 after submitting, 5 when a reply carries query data, 6 while polling status,
     * 0 when idle or finished.
     */
    int state = 0;
    /**
     * Status queries still allowed; set to 20 by a state-5 reply and decremented by each
     * queryStatus call.
     */
    private int retryCount = 0;
    /**
     * Step that started polling, passed again on every repeated query.
     */
    private int pendingQueryType = 0;
    private y loadingView;
    private LabelView topLabelView = null;
    private LinearLayout contentLayout = null;
    private TextView confirmButton = null;
    /**
     * Created once per view, so every confirm button built by later state-3 replies shares this
     * listener.
     */
    private final View.OnClickListener confirmListener = new ConfirmClickListener(
            this);
    private final View.OnClickListener checkboxListener = new KeyboardHideClickListener(
            this);

    public ColorfulPayView(Context context, Flagged caller) {
        super(context, caller);
        pageType = 15;
        setBackgroundColor(0xFFEFEFF4);
        // Views are built here, after the field initializers, because the explicit null
        // initializers of topLabelView, contentLayout and confirmButton would reset anything
        // created during super(); the calls below rely on initViews having created topLabelView
        // and loadingView.
        initViews();
        topLabelView.setText(initialText);
        loadingView.a(View.GONE);
        // Shows the label and hides the still-empty form layout.
        setContentVisible(true);
        sessionManager = PaySession.getInstance();
        Logger.debug("uppay", " UPViewColorful0 :" + this.toString());
    }

    @Override
    protected final void createTitleBar() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        String payLabel = "";
        // The null check keeps the title label empty when no pay JSON is present.
        if (payInfo.payJson != null) {
            payLabel = JsonUtil.getString(payInfo.payJson, "label");
        }
        loadingView = new y(this
                .getContext(), payLabel, payInfo.payHint,
                this);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        topContainer.addView(loadingView, lp);
        // Tapping it opens the card list page through openCardList.
        loadingView.a(new CardListClickListener(this));
    }

    /**
     * The PasswordPad callbacks below do nothing; the input is read from ruleView when the confirm
     * button is tapped.
     */
    @Override
    public final void onTextInput(String encrypted) {
    }

    @Override
    public final void onFieldInput(String key, String value) {
    }

    @Override
    public final void onResult(PasswordPad.Result result) {
    }

    @Override
    public final void onResponse(JSONObject json) {
        if (!deviceReady) {
            Logger.debug("uppay", "parserParamJsonObj --- dev not ready!!!");
            return;
        }

        switch (state) {
            // State 3: the reply carries the input form definition.
            case 3: {
                boolean success = false;
                dialogManager.dismiss();
                rules = JsonUtil.getJSONArray(json, "rules");
                f55Data = JsonUtil.getJSONObject(json, "f55");
                rulesButton = JsonUtil.getJSONObject(json, "rules_button");
                title = JsonUtil.getString(json, "title");
                timeoutMessage = JsonUtil.getString(json, "timeout_msg");
                serviceCheckbox = JsonUtil
                        .getJSONObject(json, "service_checkbox");
                // Both rules and rules_button are required; with either missing the session is
                // cancelled, error message 2 is shown and state is left at 3.
                success = (rulesButton != null && rules != null);

                if (!success) {
                    sessionManager.cancel();
                    showErrorMessage(getErrorMessage(2));
                    return;
                }

                // Passing false hides the status label and shows contentLayout, which is cleared
                // so a repeated reply replaces the form instead of adding a second one.
                setContentVisible(false);

                contentLayout.removeAllViews();

                ruleView = new PasswordPad(context, rules, apiManager.getSessionKey(),
                        this, cardNumber, false);
                contentLayout.addView(ruleView);

                // The agreement checkbox is optional; ConfirmClickListener checks it only when
                // this view exists.
                if (serviceCheckbox != null) {
                    serviceCheckboxView = new ScrollTopController(
                            context, serviceCheckbox,
                            checkboxListener);
                    contentLayout.addView(serviceCheckboxView);
                }

                confirmButton = new TextView(context);
                confirmButton.setText(JsonUtil.getString(rulesButton, "label"));
                confirmButton.setTextSize(LayoutMetrics.largeTextSize);
                confirmButton.setOnClickListener(confirmListener);
                confirmButton.setTextColor(getButtonTextColor());
                confirmButton.setGravity(Gravity.CENTER);
                // ruleView was just assigned, so its isComplete result decides the starting
                // enabled state.
                confirmButton
                        .setEnabled(ruleView == null || ruleView.isComplete());
                int h = Palette.buttonHeight;
                Drawable bg = resourceManager.getDrawable(2008);
                confirmButton.setBackgroundDrawable(bg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, h);
                lp.topMargin = Palette.normalMargin;
                lp.leftMargin = lp.rightMargin = DensityUtil.dpToPx(context, 10);
                contentLayout.addView(confirmButton, lp);

                // Back to 0, so a further reply with no new step set falls through the switch.
                state = 0;
                break;
            }
            case 5: {
                // State 5: the whole reply, passed through SpanText.stripEnds, becomes the query
                // payload.
                payInfo.queryData = SpanText.stripEnds(json.toString());
                if (payInfo.queryData != null && payInfo.queryData.length() > 0) {
                    // With 20 allowed, the first query leaves 19; each "01" reply while retryCount
                    // is above zero sends another, so at most 20 queries go out before the reply
                    // to the 20th reaches the timeout branch.
                    retryCount = 20;
                    queryStatus(state);
                } else {
                    // An empty payload is reported as error code 2 through onError.
                    onError(2);
                }
                break;
            }
            case 6: {
                String queryStatus = JsonUtil.getString(json, "status");
                // "01" means keep polling while queries remain; any other status, or "01" after
                // the last query, ends polling and resets state to 0.
                if (retryCount > 0 && queryStatus.equalsIgnoreCase("01")) {
                    queryStatus(pendingQueryType);
                } else {
                    state = 0;
                    // "00" copies the result fields into payInfo, clears the entered input and
                    // moves to page 8; "03" shows the server's fail_msg; any other status shows
                    // the timeout message only once no queries remain, and otherwise ends polling
                    // silently.
                    if (queryStatus.equalsIgnoreCase("00")) {
                        int queryType = pendingQueryType;
                        finishLoading();
                        payInfo.result = JsonUtil.getJSONArray(json, "result");
                        payInfo.openUpgradeFlag = JsonUtil.getString(json,
                                "openupgrade_flag");
                        payInfo.temporaryPayFlag = JsonUtil.getString(json,
                                "temporary_pay_flag");
                        payInfo.temporaryPayInfo = JsonUtil.getString(json,
                                "temporary_pay_info");
                        payInfo.frontUrl = JsonUtil.getString(json, "front_url");
                        payInfo.frontRequest = JsonUtil.getString(json,
                                "front_request");
                        payInfo.title = JsonUtil.getString(json, "title");
                        payInfo.succInfo = JsonUtil.getString(json, "succ_info");
                        com.unionpay.mobile.android.nocard.utils.b.b(json, payInfo);
                        com.unionpay.mobile.android.nocard.utils.b.a(json, payInfo);
                        if (ruleView != null) {
                            ruleView.clearInput();
                        }
                        goToPage(8);
                    } else if (queryStatus.equalsIgnoreCase("03")) {
                        showErrorMessage("" + JsonUtil.getString(json, "fail_msg"));
                    } else if (retryCount <= 0) {
                        showMessage(timeoutMessage, true);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onInputStateChanged(boolean ready) {
        if (confirmButton != null) {
            confirmButton.setEnabled(!ready);
        }
    }

    @Override
    protected final void createContent() {
        topLabelView = new LabelView(context);
        // The label takes its hashCode as id so contentLayout can be placed below it.
        topLabelView.setId(topLabelView.hashCode());
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.leftMargin = labelParams.rightMargin = Palette.normalMargin;
        contentContainer.addView(topLabelView, labelParams);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentParams.addRule(RelativeLayout.BELOW, topLabelView.getId());
        contentContainer.addView(contentLayout, contentParams);
    }

    @Override
    public final void release() {
        super.release();
        // Closes the device session after the base release.
        sessionManager.close();
    }

    @Override
    public final void onPageScrolled(int state) {
        // The parameter shadows the field: the switch reads this.state, and the parameter only
        // swaps in errorText when it is -10.
        String tips = null;
        switch (this.state) {
            case 1:
                tips = String.format(ResourceStrings.current.deviceReadFormat,
                        JsonUtil.getString(payInfo.payJson, "label"));
                if (state == -10) {
                    tips = errorText;
                }
                topLabelView.setText(tips);
                break;
            case 2:
                topLabelView.setText(waitingText);
                // The label shows the wait hint and the session is cancelled again, which keeps
                // state at 2.
                cancelSession();
                break;
            case 4:
                // State 4 (after submitting) shows the device failure alert, whose button only
                // dismisses it.
                dialogManager.setButtonListeners(new DismissClickListener(this), null);
                dialogManager.showAlert(ResourceStrings.current.dialogTitle, String.format(ResourceStrings.current.deviceFailFormat, JsonUtil.getString(payInfo.payJson, "label")), ResourceStrings.current.confirmText);
                break;
        }
    }

    @Override
    public final void onPageSelected(int page) {
        switch (page) {
            case 1:
                topLabelView.setText(verifyText);
                break;
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach installs a new device object for this view and reopens the session from
        // state 1; detaching closes it.
        if (sessionManager != null) {
            sessionManager.setDevice(new com.unionpay.mobile.android.pro.vipos.colorful.a(context,
                    this));
            startSession();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (sessionManager != null) {
            sessionManager.close();
        }
    }

    private void startSession() {
        // State is set before open so any session callback is read against step 1.
        state = 1;
        sessionManager.open(this);
    }

    final void cancelSession() {
        state = 2;
        sessionManager.cancel();
    }

    final void openCardList() {
        // Page 16 is the card list page, the pageType VipCardListView sets.
        goToPage(16);
    }

    private void queryStatus(int type) {
        // State and step are recorded before sending so the reply reaches the polling branch; the
        // request goes out as a timed "query" with argument 3, and the count drops after sending.
        state = 6;
        pendingQueryType = type;
        apiManager.sendTimedRequest("query", payInfo.queryData, 3);
        --retryCount;
    }

    @Override
    public final void onError(int errorCode) {
        Logger.error("uppay", "doErrHappended +++");

        // Errors before the device starts are only logged.
        if (!deviceReady) {
            Logger.debug("uppay", "doErrHappended---dev not ready!!!");
        } else if (3 == state && !isCommonError(errorCode)) {
            dialogManager
                    .setButtonListeners(new CancelClickListener(this), null);
            dialogManager.showAlert(ResourceStrings.current.dialogTitle, getErrorMessage(errorCode),
                    ResourceStrings.current.confirmText);
            Logger.error("uppay", "doErrHappended ---");
        } else {
            super.onError(errorCode);
        }
    }

    @Override
    public final void start() {
        Logger
                .debug("uppay", " UPViewColorful1 :" + this.toString());
        deviceReady = true;
        loadingView.a(View.GONE);
        // If a reply step (3 or 5) is still pending when the device starts, the attempt is
        // abandoned with error code 2, the session closed and state reset to 0; otherwise the
        // start hint is shown and any dialog closed.
        if (state == 5 || state == 3) {
            if (dialogManager.isShowing()) {
                dialogManager.dismiss();
            }
            showErrorCode(2);
            sessionManager.close();
            state = 0;
        } else {
            topLabelView.setText(ruleLabelText);
            setContentVisible(true);
            if (dialogManager.isShowing()) {
                dialogManager.dismiss();
            }
        }
    }

    @Override
    public final void stop() {
        deviceReady = false;
        loadingView.a(View.GONE);
        topLabelView.setText(initialText);
        // Stopping resets the label and reopens the session at once, setting state back to 1 to
        // wait for the next start.
        startSession();
        if (dialogManager.isShowing()) {
            dialogManager.dismiss();
        }
    }

    /**
     * true shows the label and hides contentLayout, false does the reverse; each view changes only
     * when it is in the opposite state, so an INVISIBLE view is left as it is.
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            if ((topLabelView != null)
                    && (topLabelView.getVisibility() == RelativeLayout.GONE)) {
                topLabelView.setVisibility(RelativeLayout.VISIBLE);
            }
            if ((contentLayout != null)
                    && (contentLayout.getVisibility() == RelativeLayout.VISIBLE)) {
                contentLayout.setVisibility(RelativeLayout.GONE);
            }
        } else {
            if ((topLabelView != null)
                    && (topLabelView.getVisibility() == RelativeLayout.VISIBLE)) {
                topLabelView.setVisibility(RelativeLayout.GONE);
            }
            if ((contentLayout != null)
                    && (contentLayout.getVisibility() == RelativeLayout.GONE)) {
                contentLayout.setVisibility(RelativeLayout.VISIBLE);
            }
        }
    }

    /**
     * Wraps one centred TextView with 30 dp top and bottom margins.
     */
    private final class LabelView extends RelativeLayout {
        private Context context = null;
        private TextView label = null;

        public LabelView(Context context) {
            super(context);
            this.context = context;
            Context c = this.context;
            label = new TextView(c);
            label.setTextSize(LayoutMetrics.largeTextSize);
            label.setTextColor(0xFF5CA3DA);
            label.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            lp.topMargin = DensityUtil.dpToPx(c, 30);
            lp.bottomMargin = lp.topMargin;
            addView(label, lp);
        }

        public final LabelView setText(String text) {
            if (label != null) {
                // Text is parsed as HTML, so resource strings may carry markup; returning this
                // lets calls chain.
                label.setText(Html.fromHtml(text));
            }
            return this;
        }
    }
}
