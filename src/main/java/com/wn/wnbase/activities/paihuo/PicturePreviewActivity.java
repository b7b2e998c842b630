package com.wn.wnbase.activities.paihuo;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wn.wnbase.activities.BaseActivity;

import com.wn.merchant.R;

public class PicturePreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        setupActionBar();
        setTitle("图片预览");

        ImageView image = (ImageView) findViewById(R.id.image);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = dm.widthPixels * 3 / 4;
        image.setLayoutParams(params);

        merchant.bt.c displayOptions = new merchant.bt.c.a()
                .a(new merchant.bx.b(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .a(R.drawable.emptydate)
                .b(R.drawable.emptydate)
                .a(true)
                .b(true).a();
        merchant.bt.d.a().a(getIntent().getStringExtra("image_path"), image, displayOptions);
    }
}
