package com.wn.wnbase.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A titled list of actions in a dialog; a tapped row reports its action id to the listener. */
public class ActionMenu {

    /** Told the action id of the row the user tapped. */
    public interface ActionListener {
        void onActionSelected(int action);
    }

    private final AlertDialog dialog;

    public ActionMenu(Context context, String title, String[] items, final int[] actions,
            final ActionListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null && which < actions.length) {
                            listener.onActionSelected(actions[which]);
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
