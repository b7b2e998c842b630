/* Stand-in for the UnionPay payment plug-in (not served by any registry): a page's dialogs - one at a time, a loading dialog or an alert with one button. */
package merchant.callback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class DialogManager {
    private final Context context;
    private Dialog dialog;
    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;

    public DialogManager(Context context) {
        this.context = context;
    }

    /** What the next alert's button and its cancel (back key) do; null button = just close it. */
    public void setButtonListeners(View.OnClickListener ok, View.OnClickListener cancel) {
        okListener = ok;
        cancelListener = cancel;
    }

    public void showAlert(String title, String message, String button) {
        dismiss();
        final View.OnClickListener ok = okListener;
        final View.OnClickListener cancel = cancelListener;
        okListener = cancelListener = null;
        AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(button, null).setCancelable(cancel != null).create();
        if (cancel != null) {
            alert.setOnCancelListener(d -> cancel.onClick(null));
        }
        dialog = alert;
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok != null ? ok : v -> dismiss());
    }

    public void showLoading(String text) {
        dismiss();
        ProgressDialog loading = new ProgressDialog(context);
        loading.setMessage(text);
        loading.setCancelable(false);
        dialog = loading;
        loading.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
