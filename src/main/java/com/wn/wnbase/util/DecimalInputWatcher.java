/*
 * Attaches a watcher that rewrites an EditText's text as the user types and moves the cursor after
 * each rewrite.
 */
package com.wn.wnbase.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DecimalInputWatcher {
  // Keeps at most two decimal places and normalizes leading "." and "0"
  public static void addDecimalFilter(final EditText editText) {
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (charSequence.toString().contains(".")) {
          // Digits after the dot are length minus one minus the dot's index; for 12.345 that is
          // 6-1-2=3, so the text is cut at index 2+3 to 12.34.
          if (charSequence.length() - 1 - charSequence.toString()
              .indexOf(".") > 2) {
            charSequence = charSequence.toString()
                .subSequence(0,
                    charSequence.toString().indexOf(".") + 3);
            editText.setText(charSequence);
            editText.setSelection(charSequence.length());
          }
        }
        // Text that is only a dot becomes 0., with the cursor after it.
        if (charSequence.toString().trim().substring(0).equals(".")) {
          charSequence = "0" + charSequence;
          editText.setText(charSequence);
          editText.setSelection(2);
        }

        // A leading 0 not followed by a dot is cut back to 0 alone, so typing 05 leaves 0. Each
        // setText fires this watcher again on the corrected text.
        if (charSequence.toString().startsWith("0")
            && charSequence.toString().trim().length() > 1) {
          if (!charSequence.toString().substring(1, 2).equals(".")) {
            editText.setText(charSequence.subSequence(0, 1));
            editText.setSelection(1);
            return;
          }
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }
    });
  }
}
