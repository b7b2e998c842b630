/*
 * Caps an EditText at maxLength characters by replacing its whole filter array with a single
 * length filter, which drops any filters set before.
 */
package com.wn.wnbase.util;

import android.text.InputFilter;
import android.widget.EditText;

public class InputLimiter {

    public static void setMaxLength(EditText editText, int maxLength){
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }

}
