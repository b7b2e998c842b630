/*
 * Shows a single image with its description, either editable with delete/finish menu actions or
 * read-only. All data and actions go through the host activity, which must implement
 * ImageEditingDataHandler; onAttach stores it and onDetach drops it. setupView pulls the bitmap or
 * URL and the description from that handler, so it relies on onAttach having run first, as the
 * fragment lifecycle provides.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageEditingFragment extends BaseFragment {
    private TextView addDescriptionLabel;
    private ImageEditingDataHandler dataHandler;
    private boolean allowEdit;
    private TextView descriptionText;
    private ImageView imageView;
    private Bitmap bitmap;
    /**
     * Rounds the corners, shows the emptydate drawable for an empty URI or a failed load, and
     * caches in memory and on disk.
     */
    protected DisplayImageOptions displayOptions;

    public static ImageEditingFragment newInstance(boolean allowEdit){
        ImageEditingFragment fragment = new ImageEditingFragment();

        Bundle args = new Bundle();
        args.putBoolean("allowEdit", allowEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true).build();

        if (getArguments() != null) {
            // Defaults to true when the key is missing. If there are no arguments at all, the
            // field stays false.
            allowEdit = getArguments().getBoolean("allowEdit", true);
        }
        // The options menu is registered only in edit mode, so delete and finish are reachable
        // only when editing is allowed.
        setHasOptionsMenu(allowEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_editing, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        imageView = (ImageView) view.findViewById(R.id.image_view);
        // An in-memory bitmap from the handler takes precedence over loading by URL.
        bitmap = dataHandler.getBitmap();
        if(bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        else {
            String url = dataHandler.getImageUrl();
            // The URL is passed as given; an empty one shows the emptydate drawable through
            // showImageForEmptyUri.
            ImageLoader.getInstance().displayImage(url, imageView, displayOptions);
        }

        descriptionText = (TextView)view.findViewById(R.id.imageViewText);
        addDescriptionLabel = (TextView) view.findViewById(R.id.image_add_description_label);

        addDescriptionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataHandler.onAddDescriptionClick();
            }
        });

        String desc = dataHandler.getDescription();
        // A non-empty description replaces the label's own text; otherwise the label keeps its
        // layout text.
        if(desc != null && !desc.isEmpty()) {
            addDescriptionLabel.setText(desc);
        }

        // Read-only mode hides the tappable label (INVISIBLE keeps its space) and shows the
        // description as plain text. Edit mode does the reverse.
        if(!allowEdit){
            addDescriptionLabel.setVisibility(View.INVISIBLE);
            descriptionText.setText(desc);
        }
        else{
            descriptionText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            dataHandler = (ImageEditingDataHandler) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement ImageEditingFragmentDataHandler");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dataHandler = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_image_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both ids are checked independently, and the method always returns false.
        if(id == R.id.action_delete){
            dataHandler.onDelete();
        }

        if(id == R.id.action_finish){
            dataHandler.onFinish();
        }

        return false;
    }

    public interface ImageEditingDataHandler{
        Bitmap getBitmap();
        String getImageUrl();
        void onDelete();
        void onFinish();
        void onAddDescriptionClick();
        String getDescription();
    }
}
