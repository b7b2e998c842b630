package com.wn.wnbase.activities.paihuo;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wn.wnbase.activities.BaseActivity;

import merchant.res.AppResources;

public class PicturePreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_picture_preview);
        setupActionBar();
        setTitle("图片预览");

        ImageView image = (ImageView) findViewById(AppResources.IdRes.image);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = dm.widthPixels;
        params.height = dm.widthPixels * 3 / 4;
        image.setLayoutParams(params);

        merchant.bt.c displayOptions = new merchant.bt.c.a()
                .a(new merchant.bx.b(getResources().getDimensionPixelSize(AppResources.DimenRes.tiny_corner_radius)))
                .a(AppResources.DrawableRes.emptydate)
                .b(AppResources.DrawableRes.emptydate)
                .a(true)
                .b(true).a();
        merchant.bt.d.a().a(getIntent().getStringExtra("image_path"), image, displayOptions);
    }
}
