/*
 * Shows a profile photo row: the stored photo path is made absolute and handed to the shared image
 * loader, which loads it into the ImageView kept in a tag-cached holder.
 */
package merchant.listitem;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.common.ImageUrls;
import com.wn.merchant.R;

public class ProfilePhotoItem implements ListItem {
    public String photoUrl;
    /**
     * Each getView call sets this to the holder of the view just bound, so it follows whichever
     * row view was used last.
     */
    public ProfilePhotoHolder holder = null;

    @Override
    public int getViewType() {
        return 100;
    }

    @Override
    public View getView(LayoutInflater layoutInflater, View convertView, ViewGroup parent) {
        View v = null;
        if(convertView == null) {
            holder = new ProfilePhotoHolder();
            v = layoutInflater.inflate(R.layout.item_user_profile_photo, parent, false);
            holder.photoView = (ImageView) v.findViewById(R.id.avatar_icon);
            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (ProfilePhotoHolder) v.getTag();
        }

        String url = ImageUrls.toAbsoluteUrl(photoUrl);
        ImageLoader.getInstance().displayImage(url, holder.photoView);

        return v;
    }

    public static class ProfilePhotoHolder {
        public ImageView photoView;
    }
}
