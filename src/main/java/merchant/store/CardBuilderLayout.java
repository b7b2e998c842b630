/*
 * Builds a vertical card that shows an optional content view above an option toolbar. A private
 * constructor is reached through three factories: createWithIcon only stores the icon, so the
 * caller sets fields and then calls build, while createWithOverlay and createWithItems call build
 * at once for link and list mode. build picks the content view from mode, clears that mode's bit
 * from mask and hands the rest of mask to the toolbar as flags. Setters that only store a field
 * take effect at the next build; setCallbacks, setData, setPrimaryData, setSecondaryData,
 * setContentImage and setDisplayIndex also reach views that already exist, so they must follow
 * build to affect them.
 */
package merchant.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import merchant.layout.LayoutMetrics;
import merchant.cx.DrawableCache;
import merchant.strings.ResourceStrings;

public final class CardBuilderLayout extends LinearLayout {
    private Context context;
    private String heading;

    private OptionListView toolbar;
    private FormItemView contentView;
    private Drawable icon;
    private Drawable iconOverlay;
    private String subtitle;
    private JSONArray items;
    private JSONObject data;
    /**
     * Flag bits for the toolbar; build clears the bit of the active mode before passing the rest
     * on.
     */
    private int mask = CardMode.MODE_DEFAULT;
    /**
     * Rows, heading, items, data and expandable are read only by a list-mode build, which passes
     * them to the PaymentDialog.
     */
    private List<Map<String, Object>> rows;
    private JSONObject primaryData;
    private JSONObject secondaryData;
    /**
     * Chooses the content view in build: MODE_LIST gives a PaymentDialog, MODE_LINK a
     * UserNameItemView, and any other value none.
     */
    private int mode;
    private boolean expandable;

    /**
     * Starts in MODE_DEFAULT, for which build creates no content view and only the toolbar
     * appears.
     */
    private CardBuilderLayout(Context ctx) {
        super(ctx);
        this.mode = CardMode.MODE_DEFAULT;
        this.context = ctx;
        // The toolbar, added last, stacks below the content view.
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Does not call build, so the card stays empty until the caller configures it and calls build;
     * mode and mask both remain MODE_DEFAULT.
     */
    public static CardBuilderLayout createWithIcon(Context ctx, Drawable icon) {
        CardBuilderLayout builder = new CardBuilderLayout(ctx);
        builder.icon = icon;
        return builder;
    }

    /**
     * Builds at once in link mode; mask equals mode here, so after build clears that bit the
     * toolbar gets flags 0x2 & ~0x2 = 0.
     */
    public static CardBuilderLayout createWithOverlay(Context ctx, Drawable icon, Drawable overlay) {
        CardBuilderLayout builder = new CardBuilderLayout(ctx);
        builder.iconOverlay = overlay;
        builder.mode = CardMode.MODE_LINK;
        builder.mask = builder.mode;
        builder.icon = icon;
        builder.build();
        return builder;
    }

    /**
     * Builds at once in list mode; data is still null and expandable false at this point, and only
     * data can later be pushed into the built dialog through setData.
     */
    public static CardBuilderLayout createWithItems(Context ctx, JSONArray items, List<Map<String, Object>> rows, Drawable icon, Drawable overlay, String heading) {
        CardBuilderLayout builder = new CardBuilderLayout(ctx);
        builder.iconOverlay = overlay;
        builder.mode = CardMode.MODE_LIST;
        builder.mask = builder.mode;
        builder.icon = icon;
        builder.items = items;
        builder.rows = rows;
        builder.heading = heading;
        builder.build();
        return builder;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Takes effect at the next build only; for example mask 0x7 in list mode reaches the toolbar
     * as 0x7 & ~0x1 = 0x6.
     */
    public final CardBuilderLayout setMask(int mask) {
        this.mask = mask;
        return this;
    }

    public final CardBuilderLayout setIconOverlay(Drawable overlay) {
        this.iconOverlay = overlay;
        return this;
    }

    public final CardBuilderLayout setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public final CardBuilderLayout setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
        return this;
    }

    /**
     * Hands one object to the content view and the toolbar, which is why CardCallbacks joins all
     * their listener types; before build both are null and nothing is wired.
     */
    public final CardBuilderLayout setCallbacks(CardCallbacks callbacks) {
        if (this.contentView != null) {
            this.contentView.setResultListener(callbacks);
            this.contentView.setSelectionListener(callbacks);
            if (this.contentView instanceof PaymentDialog) {
                ((PaymentDialog) this.contentView).setCallbacks(callbacks);
            }
        }

        if (this.toolbar != null) {
            this.toolbar.setListener(callbacks);
        }

        return this;
    }

    public final CardBuilderLayout setItems(JSONArray items) {
        this.items = items;
        return this;
    }

    /**
     * Stores the data for the next list build and, when the current content view is a
     * PaymentDialog, pushes it there at once.
     */
    public final CardBuilderLayout setData(JSONObject data) {
        this.data = data;
        if (this.contentView != null && this.contentView instanceof PaymentDialog) {
            ((PaymentDialog) this.contentView).setData(data);
        }

        return this;
    }

    public final CardBuilderLayout setExpandable(boolean expandable) {
        this.expandable = expandable;
        return this;
    }

    /**
     * Returns the user name only when the content view is a UserNameItemView, that is after a
     * link-mode build; otherwise null.
     */
    public final String getContentText() {
        String text = null;
        if (this.contentView != null && this.contentView instanceof UserNameItemView) {
            text = ((UserNameItemView) this.contentView).getUserName();
        }

        return text;
    }

    /**
     * Only changes which content view the next build creates; views already built stay as they
     * are.
     */
    public final CardBuilderLayout setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Reaches an existing content view only; nothing is stored, so a later build does not reapply
     * the image.
     */
    public final CardBuilderLayout setContentImage(Drawable img) {
        if (this.contentView != null) {
            this.contentView.setButtonBackground(img);
        }

        return this;
    }

    public final CardBuilderLayout setHeading(String heading) {
        this.heading = heading;
        return this;
    }

    /**
     * Kept for link-mode builds, where it becomes the left label, and forwarded at once to a
     * current UserNameItemView.
     */
    public final CardBuilderLayout setPrimaryData(JSONObject data) {
        this.primaryData = data;
        if (this.contentView != null && this.contentView instanceof UserNameItemView) {
            ((UserNameItemView) this.contentView).setLeftLabel(this.primaryData);
        }

        return this;
    }

    /**
     * Kept for link-mode builds as the right label and forwarded at once to a current
     * UserNameItemView.
     */
    public final CardBuilderLayout setSecondaryData(JSONObject data) {
        this.secondaryData = data;
        if (this.contentView != null && this.contentView instanceof UserNameItemView) {
            ((UserNameItemView) this.contentView).setRightLabel(this.secondaryData);
        }

        return this;
    }

    public final void build() {
        // Reset so that a mode other than list or link leaves contentView null and the forwarding
        // setters skip it.
        this.contentView = null;
        UserNameItemView userNameView;
        if (this.mode == CardMode.MODE_LIST) {
            // Clears the list bit so the toolbar flags leave out the mode already on screen; for
            // example mask 0x5 becomes 0x4.
            this.mask &= (~CardMode.MODE_LIST);
            PaymentDialog paymentDialog = new PaymentDialog(this.context, this.rows, this.heading);
            paymentDialog.setTitle(ResourceStrings.current.listTitle);
            paymentDialog.setButtonText(ResourceStrings.current.listAction);
            paymentDialog.setData(this.data);
            paymentDialog.setItems(this.items);
            paymentDialog.setExpandable(this.expandable);
            // Images come from the shared DrawableCache by numeric id.
            paymentDialog.setContentImage(DrawableCache.getInstance(this.context).getDrawable(2014));
            DrawableCache cache = DrawableCache.getInstance(this.context);
            paymentDialog.setButtonIcons(
                cache.getDrawable(1015), 
                cache.getDrawable(1016), 
                cache.getDrawable(1002));
            this.contentView = paymentDialog;
        } else if (this.mode == CardMode.MODE_LINK) {
            this.mask &= (~CardMode.MODE_LINK);
            userNameView = new UserNameItemView(this.context);
            userNameView.setTitle(ResourceStrings.current.linkTitle);
            userNameView.setButtonText(ResourceStrings.current.linkAction);
            userNameView.setLeftLabel(this.primaryData);
            userNameView.setRightLabel(this.secondaryData);
            this.contentView = userNameView;
        }

        // The content view is built and added before the toolbar, so in the vertical layout it
        // sits above it with a section margin on top.
        if (this.contentView != null) {
            this.contentView.buildLayout();
            ViewGroup.LayoutParams contentParams = 
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) contentParams).topMargin = LayoutMetrics.sectionMargin;
            this.addView(this.contentView, contentParams);
        }

        this.toolbar = new OptionListView(this.context);
        this.toolbar.setIcon(this.icon);
        // Receives mask after the active mode bit was cleared above.
        this.toolbar.setFlags(this.mask);

        // Labels are keyed by the same bit values as the flags; the subtitle entry is null unless
        // setSubtitle ran before build.
        HashMap<Integer, String> labels = new HashMap<Integer, String>();
        labels.put(CardMode.MODE_LIST, ResourceStrings.current.listTitle);
        labels.put(CardMode.FLAG_SUBTITLE, this.subtitle);
        labels.put(CardMode.MODE_LINK, ResourceStrings.current.linkTitle);
        this.toolbar.setLabels(labels);

        // Every key maps to iconOverlay, which stays null for cards from createWithIcon unless
        // setIconOverlay was called before build.
        HashMap<Integer, Drawable> icons = new HashMap<Integer, Drawable>();
        icons.put(CardMode.MODE_LIST, this.iconOverlay);
        icons.put(CardMode.FLAG_SUBTITLE, this.iconOverlay);
        icons.put(CardMode.MODE_LINK, this.iconOverlay);
        this.toolbar.setIcons(icons);
        this.toolbar.setTitle(ResourceStrings.current.optionsTitle).buildLayout();

        LinearLayout.LayoutParams toolbarParams = 
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.addView(this.toolbar, toolbarParams);
    }

    /**
     * Only a list-mode card acts on the index; other content views ignore it.
     */
    public final void setDisplayIndex(int index) {
        if (this.contentView != null && this.contentView instanceof PaymentDialog) {
            ((PaymentDialog) this.contentView).setDisplayIndex(index);
        }
    }

    /**
     * Joins every listener type the card's views accept, so setCallbacks can give one object to
     * each of them.
     */
    public interface CardCallbacks extends FormItemView.PayCallback, FormItemView.ResultListener, OptionListView.OptionListener, PaymentDialog.Listener {
    }
}
