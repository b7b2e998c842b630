/* Stand-in for the UnionPay payment plug-in (not served by any registry): its list-mode form item, the bound card shown and a chooser dialog to pick another. */
package merchant.store;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import merchant.widget.InputFormView;

public class PaymentDialog extends FormItemView {
    public interface Listener {
        void onCardSelected(int index);
    }

    Dialog dialog;
    JSONObject linkData;
    private final List<Map<String, Object>> rows;
    private final String heading;
    private JSONArray items;
    private boolean expandable;
    private int displayIndex;
    private Listener listener;
    private Drawable contentImage;
    private Drawable arrowIcon;
    private TextView cardView;

    public PaymentDialog(Context context, List<Map<String, Object>> rows, String heading) {
        super(context);
        this.rows = rows == null ? new ArrayList<Map<String, Object>>() : rows;
        this.heading = heading;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonText(String text) {
        this.buttonText = text;
    }

    /** The data's "title" and "href" make the header's link. */
    public void setData(JSONObject data) {
        this.linkData = data;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setContentImage(Drawable image) {
        this.contentImage = image;
    }

    public void setButtonIcons(Drawable normal, Drawable checked, Drawable arrow) {
        this.arrowIcon = arrow;
    }

    public void setCallbacks(CardBuilderLayout.CardCallbacks callbacks) {
        this.listener = callbacks;
    }

    public void setDisplayIndex(int index) {
        if (index >= 0 && index < rows.size()) {
            displayIndex = index;
            if (cardView != null) {
                cardView.setText(rowText(index));
            }
        }
    }

    private String rowText(int index) {
        Map<String, Object> row = rows.get(index);
        return row.get("text1") + " " + row.get("text2");
    }

    @Override
    public void addHeaderContent(RelativeLayout layout) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        layout.addView(titleView);
        String linkTitle = getJsonString(linkData, "title");
        if (!isEmpty(linkTitle)) {
            TextView link = new TextView(context);
            link.setText(linkTitle);
            link.setOnClickListener(new LinkClickListener(this));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addView(link, params);
        }
    }

    @Override
    public void addMiddleContent(RelativeLayout layout) {
        cardView = new TextView(context);
        if (!rows.isEmpty()) {
            cardView.setText(rowText(displayIndex));
        }
        if (contentImage != null) {
            cardView.setBackgroundDrawable(contentImage);
        }
        if (expandable) {
            cardView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowIcon, null);
            cardView.setOnClickListener(new ViewClickListener(this));
        }
        layout.addView(cardView);
    }

    @Override
    public void addFooterContent(RelativeLayout layout) {
        if (!isEmpty(heading)) {
            TextView other = new TextView(context);
            other.setText(heading);
            other.setOnClickListener(new ActionClickListener(this));
            layout.addView(other);
        }
    }

    /** Opens the chooser from the card row. */
    void handleClick(android.view.View view) {
        handleAction();
    }

    /** Opens the chooser listing every bound card, with a button that closes it. */
    void handleAction() {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.size(); i++) {
            texts.add(rowText(i));
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new ItemClickListener(this));
        Button close = new Button(context);
        close.setText(buttonText);
        close.setOnClickListener(new DismissClickListener(this));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.addView(list);
        content.addView(close);
        dialog = new Dialog(context);
        dialog.setContentView(content);
        dialog.show();
    }

    void selectItem(int index) {
        setDisplayIndex(index);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (listener != null) {
            listener.onCardSelected(index);
        }
    }

    @Override
    public int getItemType() {
        return CardMode.MODE_LIST;
    }

    /** The shown card's values; null when there is no card. */
    @Override
    public InputFormView.FieldValues getPayment() {
        if (rows.isEmpty()) {
            return null;
        }
        InputFormView.FieldValues values = new InputFormView.FieldValues();
        for (Map.Entry<String, Object> e : rows.get(displayIndex).entrySet()) {
            values.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return values;
    }

    @Override
    public String getButtonText() {
        return buttonText;
    }

    @Override
    public boolean isButtonEnabled() {
        return !rows.isEmpty();
    }
}
