/*
 * Base screen for showing one message. It reads an optional "enable_edit" flag and a serialized
 * "message" from the intent. When editing is enabled it shows an edit menu item, which returns the
 * message to the caller. Subclasses are expected to fill summaryTokens, summaryLayout and
 * ladderLabel. The helpers here colour the summary by level and pull the price or discount value
 * out of the tokens.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wn.wnbase.util.ViewBackgroundUtil;

import java.util.ArrayList;

import merchant.message.Message2;
import merchant.message.SummaryToken;
import com.wn.merchant.R;

public class MessageActivity extends BaseActivity {
    protected ArrayList<SummaryToken> summaryTokens;
    private Message2 message;
    private boolean editable;
    protected LinearLayout summaryLayout;
    protected ImageView ladderLabel;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the presence of the extra matters; its value is ignored.
        if(intent.hasExtra("enable_edit")){
            editable = true;
        }
        if(intent.getSerializableExtra("message") != null) {
            message = (Message2)intent.getSerializableExtra("message");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, so the edit item is not added again each time the
        // menu is prepared.
        menu.clear();
        if(editable) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {
            // The home button behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                if(item.getItemId() == R.id.action_edit) {
                    editMessage();
                }else {
                    processed = super.onOptionsItemSelected(item);
                }

                break;

        }

        return processed;
    }

    /**
     * Returns the message, its type and the action "edit" with RESULT_OK, then closes. Without a
     * message from the intent, nothing happens.
     */
    public void editMessage() {
        if(this.message != null) {
            Intent data = new Intent();
            data.putExtra("message_type", this.message.getMessage_type());
            data.putExtra("message", this.message);
            data.putExtra("action", "edit");

            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * summaryLayout and ladderLabel must already be set, and level must not be null. Matching
     * ignores case, and any value other than red or yellow falls through to orange.
     */
    protected void applyLevelBackground(String level) {
        if(level.equalsIgnoreCase("red")) {
            ViewBackgroundUtil.setBackground(summaryLayout, getResources().
                    getDrawable(R.drawable.red_roundcorner_rect));
            ladderLabel.setImageDrawable(getResources().getDrawable(R.drawable.redladderlabel));

        } else if(level.equalsIgnoreCase("yellow")) {
            ViewBackgroundUtil.setBackground(summaryLayout, getResources().
                    getDrawable(R.drawable.yellow_roundcorner_rect));
            ladderLabel.setImageDrawable(getResources().getDrawable(R.drawable.yellowladderlabel));

        } else {
            ViewBackgroundUtil.setBackground(summaryLayout, getResources().
                    getDrawable(R.drawable.orange_roundcorner_rect));
            ladderLabel.setImageDrawable(getResources().getDrawable(R.drawable.orangeladderlabel));

        }
    }

    /**
     * Returns the value of the first price token, or "" when there are no tokens or none is a
     * price.
     */
    protected String getPriceValue() {

        if(summaryTokens != null) {

            for(int i=0; i<summaryTokens.size(); i++) {
                SummaryToken token = summaryTokens.get(i);

                if(token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE) {
                    return token.mValue;
                }
            }

            return "";

        } else {
            return "";
        }

    }

    /**
     * Works the same way as getPriceValue but looks for the first discount token.
     */
    protected String getDiscountValue() {

        if(summaryTokens != null) {

            for(int i=0; i<summaryTokens.size(); i++) {
                SummaryToken token = summaryTokens.get(i);

                if(token.mSummaryTokenContentType == SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT) {
                    return token.mValue;
                }
            }

            return "";

        } else {
            return "";
        }

    }

}
