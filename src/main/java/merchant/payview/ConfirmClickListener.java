/*
 * Runs when the confirm button is tapped: it ignores taps while the owner is processing, finishes
 * and validates the pad input, checks the service agreement when one is shown, then shows a
 * loading dialog and submits.
 */
package merchant.payview;

import android.view.View;

import merchant.strings.ResourceStrings;
import merchant.timer.PasswordPad;

final class ConfirmClickListener implements View.OnClickListener {
    final ColorfulPayView owner;

    ConfirmClickListener(final ColorfulPayView parent) {
        owner = parent;
    }

    @Override
    public final void onClick(final View view) {
        if (owner.isProcessing()) {
            return;
        }

        owner.ruleView.finishInput();
        // The same message field holds the error text when the result is invalid and the value
        // submitted when it is valid.
        PasswordPad.Result result = owner.ruleView.getResult();
        if (!result.isValid()) {
            owner.showErrorMessage(result.message);
            return;
        }

        if (owner.serviceCheckboxView != null
                && !owner.serviceCheckboxView.isAgreed()) {
            owner.showErrorMessage(owner.serviceCheckboxView.getUncheckedMessage());
            return;
        }

        owner.dialogManager.showLoading(ResourceStrings.current.loadingText);
        // State 4 is set before submit, so a later onPageScrolled call shows the device failure
        // alert.
        owner.state = 4;
        owner.sessionManager.submit(result.message, owner.orderParams
                .get("tm"));
    }
}
