/* Stand-in for the UnionPay payment plug-in (not served by any registry): the service-terms row of a pay page - an agree checkbox and the terms link, as the server's service_checkbox describes them. */
package merchant.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class ScrollTopController extends LinearLayout {
    private final JSONObject json;
    private final CheckBox agree;

    /** termsListener gets the taps on the terms link. */
    public ScrollTopController(Context context, JSONObject json, View.OnClickListener termsListener) {
        super(context);
        this.json = json;
        agree = new CheckBox(context);
        agree.setChecked(json.optBoolean("checked"));
        agree.setText(json.optString("label"));
        addView(agree);
        TextView terms = new TextView(context);
        terms.setText(getTermsTitle());
        terms.setOnClickListener(termsListener);
        addView(terms);
    }

    public boolean isAgreed() {
        return agree.isChecked();
    }

    public String getUncheckedMessage() {
        return json.optString("error_msg");
    }

    public String getTermsTitle() {
        return json.optString("title");
    }

    public String getTermsUrl() {
        return json.optString("href");
    }

    /** Scrolls the enclosing scroll view back to its top. */
    public void scrollToTop() {
        for (ViewParent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof ScrollView) {
                ((ScrollView) p).scrollTo(0, 0);
                return;
            }
        }
    }
}
