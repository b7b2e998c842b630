/*
 * Shows an indicator layout whose VolumeBarView child draws the current input volume;
 * setVolumeLevel passes each level on and redraws the bar. Only the attribute-set constructors
 * inflate the layout, so a view built with the single-argument constructor has no children and its
 * fields stay null.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class VoiceInputIndicatorView extends RelativeLayout {

    public View contentView;

    Context context;
    private TextView indicatorText;

    public VolumeBarView volumeBar;

    public VoiceInputIndicatorView(Context context) {
        super(context);
        this.context = context;
    }

    public VoiceInputIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceInputIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        contentView = li.inflate(R.layout.comp_voice_input_indicator_view, this, true);

        indicatorText = (TextView) contentView.findViewById(R.id.indicator_text);
        volumeBar = (VolumeBarView) contentView.findViewById(R.id.voice_bar);

    }

    public void setVolumeLevel(double l) {
        volumeBar.setVolumeLevel(l);
        // The bar's setter only stores the value, so this invalidate is what makes the new level
        // appear.
        volumeBar.invalidate();
    }
}
