/* Stand-in for the UnionPay payment plug-in (not served by any registry): its input form, one text field per field spec, locked until every field is filled and matches its regexp. */
package merchant.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputFormView extends LinearLayout {
    public interface Listener {
        void onMessage(String message);

        void onAlert(String title, String message);

        void onFieldValues(FieldValues values);

        void onInputLocked(boolean locked);
    }

    /** The fields' values by field name. */
    public static final class FieldValues extends LinkedHashMap<String, String> {
    }

    private final Map<String, EditText> fields = new LinkedHashMap<String, EditText>();
    private final Map<String, String> patterns = new LinkedHashMap<String, String>();

    public InputFormView(Context context, JSONArray specs, final Listener listener) {
        super(context);
        setOrientation(VERTICAL);
        for (int i = 0; specs != null && i < specs.length(); i++) {
            JSONObject spec = specs.optJSONObject(i);
            String name = spec.optString("name");
            EditText field = new EditText(context);
            field.setHint(spec.optString("placeholder"));
            if ("password".equals(spec.optString("type"))) {
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            field.setText(spec.optString("value"));
            fields.put(name, field);
            patterns.put(name, spec.optString("regexp"));
            addView(field);
        }
        // Watched only after the prefill, so the listener hears the user's typing alone.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onInputLocked(!isComplete());
                }
            }
        };
        for (EditText field : fields.values()) {
            field.addTextChangedListener(watcher);
        }
    }

    public boolean isComplete() {
        for (String name : fields.keySet()) {
            String value = getValue(name);
            String regexp = patterns.get(name);
            if (value.length() == 0 || (regexp.length() > 0 && !value.matches(regexp))) {
                return false;
            }
        }
        return true;
    }

    public String getValue(String name) {
        EditText field = fields.get(name);
        return field == null ? "" : field.getText().toString();
    }

    /** Null while the form is not complete. */
    public FieldValues getFieldValues() {
        if (!isComplete()) {
            return null;
        }
        FieldValues values = new FieldValues();
        for (String name : fields.keySet()) {
            values.put(name, getValue(name));
        }
        return values;
    }

    /** Clears what was typed, so no secret stays in the form. */
    public void release() {
        for (EditText field : fields.values()) {
            field.getText().clear();
        }
    }
}
