/* Stand-in for the UnionPay payment plug-in (not served by any registry): its PIN and input pad - one field per rule ({name, label, type, tip}) of the server's rules, reporting input to its listener; it has no keys, so the session key is unused and values go on as typed. */
package merchant.timer;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordPad extends LinearLayout {
    public interface Listener {
        /** The text of a password field. */
        void onTextInput(String encrypted);

        void onFieldInput(String key, String value);

        /** The pad's result when input is finished. */
        void onResult(Result result);

        /** missing is true while a field is still empty. */
        void onInputStateChanged(boolean missing);
    }

    public static class Result {
        public final String message;
        private final boolean valid;

        Result(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }
    }

    private final Listener listener;
    private final ArrayList<EditText> fields = new ArrayList<EditText>();
    private final ArrayList<JSONObject> fieldRules = new ArrayList<JSONObject>();

    public PasswordPad(Context context, JSONArray rules, String sessionKey, Listener listener,
                       String cardNumber, boolean showCard) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        if (showCard && cardNumber != null) {
            TextView card = new TextView(context);
            card.setText(cardNumber);
            addView(card);
        }
        for (int i = 0; rules != null && i < rules.length(); i++) {
            final JSONObject rule = rules.optJSONObject(i);
            if (rule != null) {
                addField(context, rule);
            }
        }
    }

    private void addField(Context context, final JSONObject rule) {
        final boolean password = "password".equals(rule.optString("type"));
        EditText field = new EditText(context);
        field.setHint(rule.optString("label"));
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (password) {
                    listener.onTextInput(s.toString());
                }
                listener.onFieldInput(rule.optString("name"), s.toString());
                listener.onInputStateChanged(!isComplete());
            }
        });
        fields.add(field);
        fieldRules.add(rule);
        addView(field);
    }

    public boolean isComplete() {
        for (EditText field : fields) {
            if (field.getText().length() == 0) {
                return false;
            }
        }
        return true;
    }

    public void clearInput() {
        for (EditText field : fields) {
            field.setText("");
        }
    }

    /** Ends input and reports the result. */
    public void finishInput() {
        for (EditText field : fields) {
            field.clearFocus();
        }
        listener.onResult(getResult());
    }

    /** Valid with name=value&... when every field is filled, else the first empty field's tip. */
    public Result getResult() {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject rule = fieldRules.get(i);
            String value = fields.get(i).getText().toString();
            if (value.isEmpty()) {
                return new Result(false, rule.optString("tip", rule.optString("label")));
            }
            values.append(values.length() > 0 ? "&" : "").append(rule.optString("name")).append('=')
                    .append(value);
        }
        return new Result(true, values.toString());
    }
}
