/*
 * Compound view for one reply line: every constructor ends in init, which inflates comp_reply_post
 * into this layout and keeps the time and author-name text views for callers to fill.
 */
package merchant.listitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class ReplyView extends LinearLayout {

    public TextView replyUserName;
    public TextView replyTime;

    public View root;

    public ReplyView(Context context) {
        this(context, null);
    }

    public ReplyView(Context context, AttributeSet attrs ) {
        this(context, attrs, 0);
    }

    public ReplyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so root and the lookups below
        // search the whole inflated reply.
        root = inflater.inflate(R.layout.comp_reply_post, this, true);

        replyTime = (TextView) root.findViewById(R.id.reply_time);
        replyUserName = (TextView) root.findViewById(R.id.reply_user_name);
    }
}
