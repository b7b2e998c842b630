/* Stand-in for the UnionPay payment plug-in (not served by any registry): the base of its pages - a RelativeLayout with a title container above a scrolling content container, the shared pay info, the page's dialogs, requests and images, and the page moves it asks its host (PayActivity) for. */
package merchant.callback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.unionpay.mobile.android.net.c;
import com.unionpay.uppay.PayActivity;

import merchant.cashier.Flagged;
import merchant.strings.ResourceStrings;

import org.json.JSONObject;

public abstract class BaseView extends RelativeLayout {
    public final Context context;
    public final Flagged caller;
    public final PayInfo payInfo;
    public final DialogManager dialogManager;
    public final ApiManager apiManager;
    public final ResourceManager resourceManager = new ResourceManager();
    public int pageType;
    protected RelativeLayout topContainer;
    protected RelativeLayout contentContainer;

    public BaseView(Context context) {
        this(context, null);
    }

    public BaseView(Context context, Flagged caller) {
        super(context);
        this.context = context;
        this.caller = caller;
        payInfo = PayInfo.of(context);
        dialogManager = new DialogManager(context);
        apiManager = new ApiManager(this);
    }

    /** Builds the containers, then the title bar, the content and the footer. */
    protected void initViews() {
        topContainer = new RelativeLayout(context);
        topContainer.setId(View.generateViewId());
        addView(topContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        contentContainer = new RelativeLayout(context);
        scroll.addView(contentContainer, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, topContainer.getId());
        addView(scroll, lp);
        createTitleBar();
        createContent();
        createFooter();
    }

    protected abstract void createTitleBar();

    protected abstract void createContent();

    protected void createFooter() {
    }

    /** A successful reply of the page's last request. */
    public abstract void onResponse(JSONObject json);

    public void onError(int errorCode) {
        showErrorCode(errorCode);
    }

    /** Errors every page handles alike: the transport ones (no reply at all). */
    public boolean isCommonError(int errorCode) {
        return errorCode == c.NO_CONNECTION;
    }

    public String getErrorMessage(int errorCode) {
        String text = apiManager.errorMessage(errorCode);
        if (text == null) {
            text = errorCode == c.NO_CONNECTION ? ResourceStrings.current.networkFailed
                    : ResourceStrings.current.systemError;
        }
        return text != null ? text : ResourceStrings.current.dialogTitle + " (" + errorCode + ")";
    }

    public void showErrorMessage(String message) {
        showMessage(message, false);
    }

    public void showErrorCode(int errorCode) {
        showErrorMessage(getErrorMessage(errorCode));
    }

    /** An alert with the message; with leave, its button also leaves the page. */
    public void showMessage(String message, boolean leave) {
        dialogManager.setButtonListeners(leave ? v -> {
            dialogManager.dismiss();
            goBack();
        } : null, null);
        dialogManager.showAlert(ResourceStrings.current.dialogTitle, message,
                ResourceStrings.current.confirmText);
    }

    public void finishLoading() {
        dialogManager.dismiss();
    }

    public boolean isProcessing() {
        return apiManager.isBusy();
    }

    public int getButtonTextColor() {
        return 0xFFFFFFFF;
    }

    /** Asks the host to show the page of the given type. */
    public void goToPage(int type) {
        if (context instanceof PayActivity) {
            ((PayActivity) context).showPage(type);
        }
    }

    public void goBack() {
        if (context instanceof PayActivity) {
            ((PayActivity) context).backPage();
        }
    }

    /** Opens the service terms at url. */
    public void showServiceTerms(String title, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    /** Stops the page's requests and closes its dialog. */
    public void release() {
        apiManager.cancel();
        dialogManager.dismiss();
    }
}
