/*
 * Shows the VIPOS cards linked to the current device serial number and lets the user unbind them
 * one at a time. The constructor requests the list, and state tells onResponse and onError which
 * request a reply belongs to: 1 for the list, 2 for an unbind. Each row's delete icon reaches
 * unbindCard through CardDeleteClickListener and CardUnbindListener, and a successful unbind
 * removes that entry from the cached cards and rebuilds the list without fetching it again. Until
 * the first reply the content area holds only a progress bar.
 */
package merchant.payview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unionpay.mobile.android.widgets.y;

import merchant.callback.BaseView;
import merchant.metrics.LayoutMetrics;
import merchant.metrics.Palette;
import merchant.session.PaySession;
import merchant.strings.ResourceStrings;
import merchant.util.DensityUtil;
import merchant.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VipCardListView extends BaseView {
    /**
     * Serial number from PaySession, sent as "csn" with every request.
     */
    String cardNo = "";
    /**
     * 1 while the list request is pending, 2 while an unbind is pending.
     */
    int state = 0;
    /**
     * Row being unbound; its entry is dropped once the unbind reply arrives.
     */
    int selectedIndex;
    /**
     * Each entry is itself a JSON array that CardItemView reads as bank name, card number and
     * description.
     */
    private JSONArray cards;
    /**
     * Shown instead of rows when the list is missing or empty.
     */
    private String emptyText;
    private y titleView;
    private final CardUnbindCallback unbindCallback = new CardUnbindListener(
            this);

    public VipCardListView(Context context) {
        super(context);
        pageType = 16;
        setBackgroundColor(0xFFEFEFF4);
        initViews();
        cardNo = PaySession.getInstance().getSerialNumber();
        state = 1;
        // The body is a JSON fragment built by concatenation; with serial ABC it reads
        // "csn":"ABC".
        apiManager.sendRequest("getviposcards", "\"csn\":\"" + cardNo + "\"");
    }

    final void unbindCard(int index, String card) {
        // The row and state 2 are recorded before sending so the reply takes the removal branch; a
        // successful reply dismisses the loading dialog.
        selectedIndex = index;
        state = 2;
        dialogManager.showLoading(ResourceStrings.current.loadingText);
        apiManager.sendRequest("unbindcard", String.format(
                "\"card\":\"%s\",\"csn\":\"%s\"", card, cardNo));
    }

    private void buildCardList() {
        // Clearing the container also removes the progress bar from createContent, and each call
        // rebuilds every row from cards.
        contentContainer.removeAllViews();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.topMargin = Palette.itemMargin;

        LinearLayout cardsLayout = new LinearLayout(context);
        cardsLayout.setOrientation(LinearLayout.VERTICAL);
        contentContainer.addView(cardsLayout, lp);

        if (cards != null && cards.length() > 0) {
            // populate card list
            LinearLayout.LayoutParams cneLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            cneLp.topMargin = Palette.itemMargin;
            // Row indexes are positions in cards at build time; since the list is rebuilt after
            // each removal, an index matches the current array.
            for (int i = 0; i < cards.length(); ++i) {
                try {
                    JSONArray cardData = cards.getJSONArray(i);
                    VipCardListView.CardItemView cardItem = new VipCardListView.CardItemView(
                            context, i, cardData);
                    cardItem.setCallback(unbindCallback);
                    cardsLayout.addView(cardItem, cneLp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (emptyText != null && emptyText.length() > 0) {
            LinearLayout.LayoutParams errorLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            errorLp.topMargin = Palette.itemMargin;
            TextView v = new TextView(context);
            v.setText(emptyText);
            v.setTextSize(LayoutMetrics.normalTextSize);
            cardsLayout.addView(v, errorLp);
        }
    }

    @Override
    protected final void createTitleBar() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Starts with an empty title; a non-empty "title" in the list reply replaces it.
        titleView = new y(this.getContext(),
                "", this);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        topContainer.addView(titleView, lp);
    }

    @Override
    public final void onError(int errorCode) {
        // Only a failed list load that isCommonError rejects gets an alert whose button leaves the
        // page; unbind failures and common errors go to BaseView.
        if (1 == state && !isCommonError(errorCode)) {
            dialogManager
                    .setButtonListeners(new RetryCardsClickListener(this),
                            null);
            dialogManager.showAlert(ResourceStrings.current.dialogTitle, getErrorMessage(errorCode), ResourceStrings.current.confirmText);
        } else {
            super.onError(errorCode);
        }
    }

    @Override
    public final void onResponse(JSONObject json) {
        switch (state) {
            case 1: {
                // Both values are stored before buildCardList, which reads them.
                cards = JsonUtil.getJSONArray(json, "vipos_cards");
                emptyText = JsonUtil.getString(json, "vipos_cards_empty");

                String title = JsonUtil.getString(json, "title");
                if (null != title && title.length() > 0) {
                    titleView.a(title);
                }
                buildCardList();
                break;
            }
            case 2: {
                dialogManager.dismiss();
                // Removal is local: cards is replaced by JsonUtil.removeAt's result, so three
                // cards with index 1 unbound leave two rows indexed 0 and 1; a null list skips
                // removal.
                if (cards != null) {
                    cards = JsonUtil.removeAt(cards, selectedIndex);
                }
                buildCardList();
                break;
            }
        }
    }

    @Override
    protected final void createContent() {
        RelativeLayout component = new RelativeLayout(context);

        // The fixed height is the screen height minus twice the title height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Palette.screenHeight
                        - Palette.titleHeight * 2);

        lp.addRule(RelativeLayout.BELOW, topContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        lp.bottomMargin = lp.topMargin = 0;
        contentContainer.addView(component, lp);

        // The centred progress bar stays until buildCardList clears the container.
        ProgressBar progressBar = new ProgressBar(context);

        RelativeLayout.LayoutParams loadingLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        loadingLp.addRule(CENTER_IN_PARENT, TRUE);
        component.addView(progressBar, loadingLp);
    }

    @Override
    protected final void createFooter() {

    }

    /**
     * One row: card number over description on the left and, when a delete drawable is available,
     * a 30 dp delete icon on the right.
     */
    final class CardItemView extends RelativeLayout {
        CardUnbindCallback callback;
        /**
         * Not displayed; it is the value a delete tap passes to the unbind callback, which sends
         * it as "card".
         */
        String bankName = null;
        private String cardNumber = null;
        private String cardDescription = null;
        int index = -1;
        private float titleSize = 0;
        private float subtitleSize = 0;
        private View deleteIcon;

        public CardItemView(Context context, int index, JSONArray data) {
            // The delete drawable is scaled to twice the icon size in both dimensions.
            this(context, index, data, VipCardListView.this.resourceManager.getScaledDrawable(1016,
                    LayoutMetrics.iconSize * 2, LayoutMetrics.iconSize * 2));
        }

        private CardItemView(Context context, int index, JSONArray data,
                             Drawable deleteDrawable) {
            super(context);

            this.index = index;

            // Fields are read in order, so a short array leaves the later ones null; with two
            // entries, cardDescription stays null.
            try {
                bankName = data.getString(0);
                cardNumber = data.getString(1);
                cardDescription = data.getString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            titleSize = LayoutMetrics.normalTextSize;
            subtitleSize = LayoutMetrics.normalTextSize;

            LinearLayout component = new LinearLayout(context);
            component.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout.LayoutParams lpComponent = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpComponent.addRule(ALIGN_PARENT_LEFT, TRUE);
            lpComponent.addRule(CENTER_VERTICAL, TRUE);
            lpComponent.leftMargin = Palette.cardPadding;
            // Top and bottom margins copy the left padding.
            lpComponent.topMargin = lpComponent.bottomMargin = lpComponent.leftMargin;
            addView(component, lpComponent);

            TextView title = new TextView(component.getContext());
            title.setText(cardNumber);
            title.setTextSize(titleSize);
            component.addView(title);

            TextView subtitle = new TextView(component.getContext());
            subtitle.setText(cardDescription);
            subtitle.setTextSize(subtitleSize);
            component.addView(subtitle);

            // Without a drawable the row has no delete icon and cannot be unbound.
            if (null != deleteDrawable) {
                deleteIcon = new ImageView(context);
                deleteIcon.setOnClickListener(new CardDeleteClickListener(
                        this, VipCardListView.this));

                int visualSize = DensityUtil.dpToPx(VipCardListView.this.context, 30.0F);

                RelativeLayout.LayoutParams deleteLp = new RelativeLayout.LayoutParams(
                        visualSize, visualSize);
                deleteLp.addRule(ALIGN_PARENT_RIGHT, TRUE);
                deleteLp.addRule(CENTER_VERTICAL, TRUE);
                deleteLp.rightMargin = Palette.cardPadding;

                deleteIcon.setBackgroundDrawable(deleteDrawable);
                addView(deleteIcon, deleteLp);
            }
            setBackgroundDrawable(VipCardListView.this.resourceManager.getDrawable(1013));
        }

        /**
         * Rows built by buildCardList all get the shared CardUnbindListener.
         */
        public final void setCallback(final CardUnbindCallback unbindCallback) {
            callback = unbindCallback;
        }
    }

    /**
     * Implemented by CardUnbindListener, which forwards to unbindCard.
     */
    interface CardUnbindCallback {
        void onCardUnbind(int index, String cardNumber);
    }
}
