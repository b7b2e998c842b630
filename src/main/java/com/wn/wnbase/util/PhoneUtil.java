/*
 * Accepts a string only when it is exactly eleven ASCII digits, such as 12345678901; spaces or a
 * plus sign fail.
 */
package com.wn.wnbase.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtil {
	
	public static boolean isValidPhone(String phone) {
		String expression = "^[0-9]{11}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

}
