/*
 * Base for message list rows. It holds the bound PublicMessage and a type tag, plus the panel and
 * mask views that subclasses assign after inflating their layouts, and it recolours those two
 * views by template. Subclasses override bind and call super.bind first, so getPublicMessage
 * returns the current message, then fill their own views and may finish with setupTemplate.
 */
package merchant.message2;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wn.wnbase.util.ViewBackgroundUtil;

import com.wn.merchant.R;
import merchant.messagelist.PublicMessage;

public class BaseMessageView extends RelativeLayout {

    public BaseMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPublicMessage(PublicMessage publicMessage) {
        this.publicMessage = publicMessage;
    }

    private PublicMessage publicMessage;
    /**
     * Tag assigned by each subclass constructor before its layout is inflated.
     */
    protected String messageType;

    /**
     * Only records the message. The loader and options are used by the subclass overrides, not
     * here.
     */
    public void bind(PublicMessage message, ImageLoader imageLoader, DisplayImageOptions options) {
        publicMessage = message;
    }

    public PublicMessage getPublicMessage() {
        return this.publicMessage;
    }

    public RelativeLayout templateContainer;
    protected LinearLayout messagePanel;
    public ImageView badgeIcon;
    protected ImageView imageMask;

    /**
     * Requires messagePanel and imageMask to be assigned and templateType to be non-null, since
     * equalsIgnoreCase is called on it. Matching ignores case, so "RED" picks red, and any other
     * value, including an empty string, falls through to orange.
     */
    protected void setupTemplate(String templateType) {
        if(templateType.equalsIgnoreCase("red")) {
            ViewBackgroundUtil.setBackground(messagePanel, getResources().getDrawable(R.drawable.red_roundcorner_rect));
            imageMask.setImageDrawable(getResources().getDrawable(R.drawable.redladderlabel));

        }else if(templateType.equalsIgnoreCase("yellow")) {
            ViewBackgroundUtil.setBackground(messagePanel, getResources().getDrawable(R.drawable.yellow_roundcorner_rect));
            imageMask.setImageDrawable(getResources().getDrawable(R.drawable.yellowladderlabel));

        }else {
            ViewBackgroundUtil.setBackground(messagePanel, getResources().getDrawable(R.drawable.orange_roundcorner_rect));
            imageMask.setImageDrawable(getResources().getDrawable(R.drawable.orangeladderlabel));
        }
    }
}
