/*
 * Validates form views against rule rows and collects failures as key/message pairs in a list
 * owned by the caller. validate walks the rows, each holding a View, a field name and a
 * comma-separated rule string. It passes well-formed rows to checkRule, which reads the view's
 * value through getViewValue and stops at the first failing rule of that row. Malformed rows are
 * reported under a "Rule_N" key, where N counts rows from 1. buildMessage then joins the collected
 * messages for display.
 */
package merchant.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import com.wn.merchant.R;

public class InputChecker{
	private Context context;
	public InputChecker(Context context) {
		this.context = context;
	}
	
	public void addEntry(ArrayList<String[]> failedToList, String key, String value){
		String[] entry = new String[]{key, value};
		failedToList.add(entry);
	}
	
	/**
	 * The result depends on the size of the whole list, so a list that already holds entries
	 * yields false even when every rule passes. A null or empty rules array returns true without
	 * touching the list.
	 */
	public boolean validate(Object[][] rules, ArrayList<String[]> outFailedToList){
		if (rules != null && rules.length > 0) {
			int ruleNumber = 0;
			for (Object[] item : rules) {
				ruleNumber++;
				if (item != null && item.length >= 3) {
					Object view = item[0];
					if (view instanceof View) {
						Object fieldName = item[1];
						Object ruleText = item[2];
						if (fieldName instanceof String && ruleText instanceof String) {
							checkRule(item, ruleNumber, outFailedToList);
							
						} else {
							String message = String.format(context.getString(R.string.invalid_input_rule_found),
									ruleNumber);
							addEntry(outFailedToList, "Rule_" + ruleNumber, message);
						}
						
					} else {
						String message = String.format(context.getString(R.string.invalid_input_rule_found),
								ruleNumber);
						addEntry(outFailedToList, "Rule_" + ruleNumber, message);
					}
				} else {
					String message = String.format(context.getString(R.string.invalid_input_rule_found),
							ruleNumber);
					addEntry(outFailedToList, "Rule_" + ruleNumber, message);
				}
			}
			if (outFailedToList.size() > 0) {
				return false;
			}
			return true;
		}
		return true;
	}
	
	/**
	 * EditText and CheckBox are tested before TextView because both extend TextView. Any other
	 * view type yields null, which checkRule reports as a failure to read the value.
	 */
	public Object getViewValue(View view) {
		if (view instanceof EditText) {
			return ((EditText) view).getText().toString().trim();
		} else if (view instanceof CheckBox) {
			return new Boolean(((CheckBox) view).isChecked());
		} else if (view instanceof TextView) {
			return ((TextView) view).getText().toString().trim();
		}
		return null;
	}

	/**
	 * Only null and "" count as empty, so the Boolean from a CheckBox is never empty, whether
	 * checked or not.
	 */
	public boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			String strTemp = (String) obj;
			if (strTemp == null || strTemp.equals("")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A rule string such as "required,numerical,maxLength=10" is split on commas and checked part
	 * by part. The first failure adds one entry and returns, so a row reports at most one problem.
	 */
	public void checkRule(Object[] item, int ruleNumber, ArrayList<String[]> outFailedToList){
		String key = (String) item[1];
		String value = (String) item[2];
		Object viewValue = this.getViewValue((View) item[0]);
		if (viewValue != null) {
			String[] arr = value.split(",");
			if (arr != null && arr.length > 0) {
				for (String ruleKey : arr) {
					if (ruleKey.equals("required")) {
						if(this.isEmpty(viewValue)){
							String message = context.getString(R.string.field_is_required);
							Log.e("InputCheck", "Error " + ruleKey + "=" + message + "\n");
							addEntry(outFailedToList, key, String.format(message, key));
							return;
						}
					} 
					
					//字段必须为数字
					else if (viewValue instanceof String && !TextUtils.isEmpty((String) viewValue)) {
						// numerical is checked only on non-empty strings, so an empty optional
						// field passes. "-3.5" matches the pattern, while "1e5" and ".5" do not.
						if (ruleKey.equals("numerical")) {
							String strValue = (String) viewValue;
							if (!strValue.matches("-?\\d+(\\.\\d+)?")) {
								String message = String.format(context.getString(R.string.field_must_be_numerical),
										key);
								addEntry(outFailedToList, key, message);
								return;
							}
						}
					} 
					
					//字段的最大长度
					if (viewValue instanceof String && ruleKey.startsWith("maxLength")) {
						String strValue = (String) viewValue;
						// "maxLength=10" splits into ["maxLength", "10"]. A rule without "=value"
						// is reported as malformed, and a non-numeric limit makes parseInt throw
						// out of validate.
						String ruleParts[] = ruleKey.split("=");
						if (ruleParts.length < 2) {
							String message = String.format(context.getString(R.string.invalid_input_rule_found),
									ruleNumber);
							addEntry(outFailedToList, "Rule_" + ruleNumber, message);
							return;
						}
						// With maxLength=10, an 11-character value such as "abcdefghijk" fails,
						// and the message is formatted with the field name and the limit.
						if (strValue != null && strValue.length() > Integer.parseInt(ruleParts[1])) {
							String message = String.format(context.getString(R.string.field_exceed_max_length),
									key, ruleParts[1]);
							addEntry(outFailedToList, key, message);
							return;
						}
					}
					
					//字段的最小长度
					if (viewValue instanceof String && ruleKey.startsWith("minLength")) {
						String strValue = (String) viewValue;
						String ruleParts[] = ruleKey.split("=");
						if (ruleParts.length < 2) {
							String message = String.format(context.getString(R.string.invalid_input_rule_found),
									ruleNumber);
							addEntry(outFailedToList, "Rule_" + ruleNumber, message);
							return;
						}
						// This applies to empty strings too, so "" with minLength=2 fails even
						// when the field is not required.
						if (viewValue != null && strValue.length() < Integer.parseInt(ruleParts[1])) {
							String message = String.format(context.getString(R.string.field_too_short),
									key, ruleParts[1]);
							addEntry(outFailedToList, key, message);
							return;
						}
					}
					
					if (ruleKey.equals("func")) {
						// A func row needs the target object at item[3] and a method name at
						// item[4]. item[3] instanceof Object is false only for null.
						if (item.length < 5 || !(item[3] instanceof Object) || !(item[4] instanceof String)) {
							String message = String.format(context.getString(R.string.invalid_input_rule_found),
									ruleNumber);
							addEntry(outFailedToList, "Rule_" + ruleNumber, message);
							return;
						}
						try {
							Class clazz = item[3].getClass();
							// getDeclaredMethod looks only at the target's own class, not
							// inherited methods. The method must take (String, Object, String[]),
							// return Boolean, and write its failure text into errMsg[0].
							Method method = clazz
									.getDeclaredMethod((String) item[4], String.class, Object.class, String[].class);
							String[] errMsg = new String[1];
							Boolean func_result = (Boolean) method.invoke(item[3], key, viewValue, errMsg);
							if (!func_result) {
								addEntry(outFailedToList, key, errMsg[0]);
								return;
							}
						} catch (Exception e) {
							// Any exception lands here, including a missing method or a null
							// Boolean being unboxed. The exception's message is appended to the
							// report.
							String message = String.format(context.getString(R.string.invalid_user_function),
									ruleNumber);
							addEntry(outFailedToList, "Rule_" + ruleNumber, message + e.getMessage());
							return;
						}
					}
				}
			}
		} else {
			// Reached when getViewValue returns null, that is for a view type it does not read.
			String message = String.format(context.getString(R.string.get_value_from_view_failure),
					key);
			addEntry(outFailedToList, "Rule_" + ruleNumber, message);
		}
	}

	/**
	 * Keys are dropped, and each message is followed by a newline, so the result ends with "\n".
	 * An empty list gives "".
	 */
	public String buildMessage(ArrayList<String[]> failedList) {
		StringBuffer sf = new StringBuffer("");
		for (String str[] : failedList) {
			sf.append(str[1]).append("\n");
		}
		return sf.toString();
	}
}
