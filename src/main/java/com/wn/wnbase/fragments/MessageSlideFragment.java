/*
 * Shows one public message as a slide with an image, a title and content text. newInstance stores
 * the PublicMessage serialized in the fragment arguments, and onCreateView reads it back and fills
 * the views, falling back to the summary when the content is empty, to empty text for null fields
 * and to a placeholder drawable when there is no image path.
 */
package com.wn.wnbase.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.common.ImageUrls;
import merchant.messagelist.PublicMessage;
import com.wn.merchant.R;

public class MessageSlideFragment extends BaseFragment {
    private PublicMessage publicMessage;

    private ImageView messageImage;
    private TextView  titleView;
    private TextView  contentView;

    /**
     * The "publicMessage" key must match the one read in onCreateView.
     */
    public static MessageSlideFragment newInstance(PublicMessage publicMsg) {
        MessageSlideFragment fragment = new MessageSlideFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("publicMessage", publicMsg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null) {
            publicMessage = (PublicMessage)bundle.getSerializable("publicMessage");
        }

        View root = inflater.inflate(R.layout.item_slider_message_view, container, false);
        messageImage = (ImageView) root.findViewById(R.id.message_image);
        titleView = (TextView) root.findViewById(R.id.message_title);
        contentView = (TextView) root.findViewById(R.id.message_content);

        // Null or empty content falls back to the summary; if that is null too, the view gets
        // empty text.
        String content = publicMessage.getMessageContent();
        if (content == null || content.equalsIgnoreCase("")) {
            content = publicMessage.getMessageSummary();
        }
        if (content != null) {
            contentView.setText(content);
        } else {
            contentView.setText("");
        }

        String title = publicMessage.getMessageTitle();
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }

        String url = publicMessage.getDefaultImagePath();
        // The stored path is turned into an absolute URL before ImageLoader fetches it.
        if (url != null) {
            url = ImageUrls.toAbsoluteUrl(url);
            ImageLoader.getInstance().displayImage(url, messageImage);
        } else {
            Drawable bitmap = getResources().getDrawable(R.drawable.ic_image_placeholder);
            messageImage.setImageDrawable(bitmap);
        }
        return root;
    }
}
