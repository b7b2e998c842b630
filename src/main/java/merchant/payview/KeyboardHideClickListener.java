/*
 * Handles taps from the service agreement control: it finishes pad input, hides the soft keyboard
 * for the owner's window, and opens the terms named by the control.
 */
package merchant.payview;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class KeyboardHideClickListener implements View.OnClickListener {
    final ColorfulPayView owner;

    KeyboardHideClickListener(ColorfulPayView parent) {
        owner = parent;
    }

    @Override
    public final void onClick(View v) {
        // This listener goes only to the ScrollTopController built after ruleView in a state-3
        // reply, so both fields are set when it runs.
        owner.ruleView.finishInput();
        InputMethodManager imm = (InputMethodManager) owner.context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(owner.getWindowToken(), 0);
        owner.showServiceTerms(owner.serviceCheckboxView.getTermsTitle(), owner.serviceCheckboxView
                .getTermsUrl());
    }
}
