/*
 * Section title view that inflates its own title layout as a child and, when the XML gives a title
 * attribute, shows that text in it.
 */
package com.wn.merchant.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.merchant.R;

public class WNPageSectionTitleView extends LinearLayout {
	public View sectionView;
	/**
	 * This constructor inflates nothing, so sectionView stays null when the view is built from
	 * code.
	 */
	public WNPageSectionTitleView(Context context) {
        super(context);
    }
	
    public WNPageSectionTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WNPageSectionTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindAttributes(attrs, context);
    }

    private void bindAttributes(AttributeSet attrs, Context ctx) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.WNPageSectionTitleView);
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout is added under this LinearLayout, and inflate returns
        // this view itself.
        sectionView = inflater.inflate(R.layout.comp_page_section_title, this, true);
        TextView textView = (TextView)sectionView.findViewById(R.id.section_title);
        
        String title = typedArray.getString(1);
        if(title != null){
        	textView.setText(title);
        }
       

        // Recycling hands the TypedArray back to the framework; it must not be read afterwards.
        typedArray.recycle();
    }
}
