/*
 * Renders one page of an image carousel: a commodity image plus its description text, with taps
 * forwarded to OnImageClickListener. newInstance packs the image and its position into the
 * arguments, onCreate unpacks them, and onCreateView builds the page through setupView. The
 * creator assigns the listener field directly, and onDetach clears it.
 */
package com.wn.wnbase.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.util.StringUtils;

import com.wn.merchant.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.catalog2.CommodityImage;
import merchant.common.ImageUrls;

public class ImageCarouselItemFragment extends BaseFragment {

    private CommodityImage image;
    private int position;
    private ImageView imageView;
    /**
     * Assigned by whoever creates the fragment rather than in onAttach; it is set to null in
     * onDetach.
     */
    public OnImageClickListener listener;
    private TextView descView;

    public static ImageCarouselItemFragment newInstance(CommodityImage image, int position){
        ImageCarouselItemFragment fragment = new ImageCarouselItemFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putSerializable("shopImage", image);
        args.putSerializable("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            image = (CommodityImage) getArguments().getSerializable("shopImage");
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_carousel_item, container, false);
        setupView(view);
        return view;
    }

    protected void setupView(View view) {
        imageView = (ImageView) view.findViewById(R.id.image_item);
        // Nothing is loaded when the image is null or has no img_normal path, so the ImageView
        // keeps whatever the layout gives it.
        if(image != null && !StringUtils.isEmpty(image.getImg_normal())) {
            // A local file path, when present, wins: the file is decoded synchronously on this
            // thread instead of being downloaded.
            if (!StringUtils.isEmpty(image.getImageLocalFilePath())) {
                Log.d("BaseFragment", "local image path = " + image.getImageLocalFilePath());
                imageView.setImageBitmap(BitmapFactory.decodeFile(image.getImageLocalFilePath()));
            } else {
                String imagePath = image.getImg_normal();
                Log.d("BaseFragment", "image path = " + imagePath);
                // The stored path is relative; it is made absolute before Universal Image Loader
                // fetches and displays it asynchronously.
                ImageLoader.getInstance().displayImage(ImageUrls.toAbsoluteUrl(imagePath), imageView);
            }
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback reports the image and position captured at creation, not anything
                // read from the view.
                listener.onImageClick(image, position);
            }
        });

        descView = (TextView) view.findViewById(R.id.image_item_desc);
        if (image != null && !StringUtils.isEmpty(image.getImg_desc())) {
            descView.setText(image.getImg_desc());
        }
        else{
            // The text is cleared explicitly, so any placeholder text from the layout never shows
            // when there is no description.
            descView.setText("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnImageClickListener {
        public void onImageClick(CommodityImage uri, int position);
    }
}
