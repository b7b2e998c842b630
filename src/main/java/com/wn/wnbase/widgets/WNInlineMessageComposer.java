/*
 * An inline message box with an edit field and a send button. A click on send calls the public
 * sendListener with this view, and the listener then reads getCurrentText and can call clearText.
 * focusEditText fakes a tap on the field and then requests focus 100 ms later.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.wn.merchant.R;

public class WNInlineMessageComposer extends LinearLayout {

    public View rootView;
    private Context context;
    private EditText editText;
    public SendListener sendListener;

    public interface SendListener {
        void onSend(WNInlineMessageComposer sender);
    }

    public WNInlineMessageComposer(Context context) {
        this(context, null);
        // The constructor chain already stored the context, so this line assigns the same value
        // again.
        this.context = context;
    }

    public WNInlineMessageComposer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WNInlineMessageComposer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context, attrs, defStyle);
    }

    public String getCurrentText() {
        // Returns an empty string while the field is null, but clearText has no such guard.
        return (editText != null ? editText.getText().toString() : "");
    }

    public void clearText() {
        editText.setText("");
    }

    public void focusEditText() {
        // Looked up again by id instead of using the field; both refer to the same inflated child.
        final EditText editText = (EditText) findViewById(R.id.compose_edit_text);
        // A down and up pair at (0, 0), sent with the current uptime, makes the field handle it as
        // if the user had tapped it.
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // request focus after a short delay
        postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                editText.requestFocus();
                        }
                    }
            , 100);
    }

    private void initView(Context context, AttributeSet attrs,
                          int defStyle) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        rootView = li.inflate(R.layout.comp_inline_message_composer, this, true);

        editText = (EditText) rootView.findViewById(R.id.compose_edit_text);
        Button btnSend = (Button) rootView.findViewById(R.id.btn_send);

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until a caller assigns sendListener.
                if (sendListener != null)
                    sendListener.onSend(WNInlineMessageComposer.this);
            }
        });
    }
}
