/*
 * Edits either the shop images or the commodity images of a merchant entity in a pickable image
 * grid, then saves the entity. All mutable data lives in `GalleryState`, the base class's
 * persistent state: the entity, the grid's `ImageInfo` list, two index-aligned lists of local
 * paths and generated file names for new images, and change flags. The entity's images are loaded
 * into the grid when the fragment is first created. Images added after the add button are also
 * appended to the entity, and removals drop them from both. Done either uploads pending files
 * through the hosting `ImageQinNiuActivity` and then calls `updateEntity`, or reports to the
 * `GalleryListener` host directly.
 */
package com.wn.wnbase.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.wnbase.activities.ImageQinNiuActivity;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.EntityManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import com.wn.merchant.R;
import merchant.session.ImageInfo;

/**
 * {@link Fragment} subclass.
 * <p/>
 * Use the {@link com.wn.wnbase.fragments.EntityImageGalleryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EntityImageGalleryFragment extends BaseImageGridPickingFragment
        implements ImageQinNiuActivity.UploadCallback, HttpDataManager.HttpCallback {

    private String title;
    /**
     * 0 selects the entity's shop images, and any other value selects commodity images.
     */
    private int imageType;
    /**
     * Controls both the inherited `allowEdit` and whether an options menu is offered.
     */
    private boolean editMode;

    private TextView titleView;

    private GalleryListener listener;

    /**
     * The same object as `GalleryState.entityInfo`, cached for `updateCountText`.
     */
    private MerchantEntity2 entityInfo;

    /**
     * Packs all settings into the arguments, with the entity serialized. The host activity must
     * implement `GalleryListener`, or `onAttach` throws.
     */
    public static EntityImageGalleryFragment newInstance(String title, int imageType, boolean editMode, MerchantEntity2 entityInfo) {
        EntityImageGalleryFragment fragment = new EntityImageGalleryFragment();
        Bundle args = new Bundle();
        args.putString("title_argument", title);
        args.putInt("type_argument", imageType);
        args.putBoolean("edit_argument", editMode);
        args.putSerializable("entity_argument", entityInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the object that `getGalleryState` and `getPickingState` cast back, so the picker
     * base and this class share one state.
     */
    @Override
    protected PersistentState createPersistentState() {
        return new GalleryState();
    }

    public GalleryState getGalleryState() {
        return (GalleryState) getPersistentState();
    }

    @Override
    public PhotoPickingState getPickingState() {
        return getGalleryState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title_argument");
            imageType = getArguments().getInt("type_argument");
            editMode = getArguments().getBoolean("edit_argument");

            allowEdit = editMode;

            // Only on first creation is the entity taken from the arguments and the add flag
            // cleared. On recreation, whatever `GalleryState` already holds is used.
            if (savedInstanceState == null && getArguments() != null) {
                getGalleryState().entityInfo = (MerchantEntity2) getArguments().getSerializable("entity_argument");
                getGalleryState().needToAddToEntityInfo = false;
            }
            entityInfo = getGalleryState().entityInfo;
        }
        setHasOptionsMenu(editMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_entity_image_gallery, container, false);
        loadingState = new StateView(getActivity(), (ViewGroup) rootView.findViewById(R.id.root_container_view));

        setupViews(rootView, savedInstanceState);

        return rootView;
    }

    protected void setupViews(View rootView, Bundle savedInstanceState) {
        titleView = (TextView) rootView.findViewById(R.id.section_title);
        titleView.setText(title);
        gridView = (GridView) rootView.findViewById(R.id.image_grid);
        countText = (TextView) rootView.findViewById(R.id.main_image_count_label);

        // Created lazily, then handed to the base grid, so the grid and `GalleryState` share this
        // list.
        if (getGalleryState().mShopImages == null) {
            getGalleryState().mShopImages = new ArrayList<ImageInfo>();
        }
        super.setupGrid(rootView, getGalleryState().mShopImages);
        adapter.setSelectable(true);

        // On first creation the pending-upload lists start empty and the entity's images are fed
        // through `onImageAdded`. Because `needToAddToEntityInfo` is still false, they are not
        // added to the entity a second time.
        if (savedInstanceState == null) {
            getGalleryState().mImagePaths = new ArrayList<>();
            getGalleryState().mImageDestFileName = new ArrayList<>();

            ArrayList<CommodityImage> imageList = null;
            if (imageType == 0) {
                imageList = getGalleryState().entityInfo.getShopImages();
            } else {
                imageList = getGalleryState().entityInfo.getCommodityImages();
            }

            // Assumes the entity's image list is non-null.
            for (int i = 0; i < imageList.size(); i++) {
                CommodityImage fi = imageList.get(i);
                String localImagePerformaceURL = fi.getImageLocalFilePath();

                // a local file gets its thumbnail built, otherwise the remote URLs are used
                if (!StringUtils.isEmpty(localImagePerformaceURL)) {
                    ImageInfo pi = new ImageInfo(localImagePerformaceURL);
                    pi.imageDescription = fi.getImg_desc();
                    // The thumbnail is built here rather than in the background, so a local file
                    // takes its place in entity order, as remote entries (absolute URLs) do.
                    ThumbnailTask task = new ThumbnailTask();
                    // Creates the thumbnail synchronously so that local files keep their position
                    // in entity order.
                    task.onThumbnailCreated(task.createThumbnail(pi));
                } else {
                    // Remote images are shown from absolute forms of the stored normal and
                    // thumbnail URLs.
                    ImageInfo pi = new ImageInfo();
                    pi.imageDescription = fi.getImg_desc();
                    pi.originalImageURL = ImageUrls.toAbsoluteUrl(fi.getImg_normal());
                    pi.thumbnailURL = ImageUrls.toAbsoluteUrl(fi.getImg_thumb());
                    onImageAdded(pi);
                }

            }
        }
    }

    @Override
    protected void onAddClicked() {
        super.onAddClicked();
        getGalleryState().needToAddToEntityInfo = true;
    }

    @Override
    public void updateCountText() {
        if (imageType == 0) {
            if (WNBaseApplication.getInstance().isTestMode())
                countText.setText(getString(R.string.image_count_text_format_customer, entityInfo.getShopImages().size()));
            else
                countText.setText(getString(R.string.image_count_text_no_limit_format, entityInfo.getShopImages().size()));
        } else {
            if (WNBaseApplication.getInstance().isTestMode())
                countText.setText(getString(R.string.image_count_text_format_customer, entityInfo.getCommodityImages().size()));
            else
                countText.setText(getString(R.string.image_count_text_no_limit_format, entityInfo.getCommodityImages().size()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GalleryListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    protected void onImageAdded(ImageInfo imageInfo) {
        super.onImageAdded(imageInfo);
        getGalleryState().mDidChangeImages = true;
        if (getGalleryState().needToAddToEntityInfo) {
            CommodityImage commodityImage = new CommodityImage();
            commodityImage.setImg_desc(imageInfo.imageDescription);
            commodityImage.setImageLocalFilePath(imageInfo.imagePath);

            String imageUrl = ImageUtil.createFileName("" + getOutputX(), "" + getOutputY(), "jpg");
            commodityImage.setImg_thumb(ImageUrls.scaleImageUrl(imageUrl, getThumbnailWidth(), getThumbnailHeight()));
            commodityImage.setImg_normal(imageUrl);

            if (imageType == 0) {
                getGalleryState().entityInfo.addShopImage(commodityImage);
            } else {
                getGalleryState().entityInfo.addCommodityImage(commodityImage);
            }
            getGalleryState().mImagePaths.add(imageInfo.imagePath);
            getGalleryState().mImageDestFileName.add(imageUrl);
            updateCountText();
        }
    }

    @Override
    protected void onImageRemoved(int index) {
        super.onImageRemoved(index);
        getGalleryState().mDidChangeImages = true;
        CommodityImage mp2CommodityImage = null;
        if (imageType == 0) {
            mp2CommodityImage = getGalleryState().entityInfo.getShopImages().get(index);
            getGalleryState().entityInfo.removeShopImage(index);
        } else {
            mp2CommodityImage = getGalleryState().entityInfo.getCommodityImages().get(index);
            getGalleryState().entityInfo.removeCommodityImage(index);
        }
        updateCountText();

        if (mp2CommodityImage != null) {
            int pos = -1;
            for (int i = 0; i < getGalleryState().mImageDestFileName.size(); i++) {
                if (getGalleryState().mImageDestFileName.get(i).equalsIgnoreCase(mp2CommodityImage.getImg_normal())) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                getGalleryState().mImageDestFileName.remove(pos);
                getGalleryState().mImagePaths.remove(pos);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Test mode uses a different menu resource.
        if (WNBaseApplication.getInstance().isTestMode())
            inflater.inflate(R.menu.menu_done, menu);
        else
            inflater.inflate(R.menu.menu_shop_image, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // Done has four paths. Pending files are uploaded first, and the save happens in
        // `onImagesUploaded`. A reorder with no files saves immediately with empty lists. Other
        // changes go to the listener without a server call. No change finishes with result 0.
        if (id == R.id.action_done) {
            if (getGalleryState().mImagePaths.size() > 0) {
                ((ImageQinNiuActivity) activity).callback = this;
                ((ImageQinNiuActivity) activity).uploadImages(getGalleryState().mImagePaths);
            } else {
                if (getGalleryState().mChangePosition) {
                    syncImagesToServer(new ArrayList<String>(), new ArrayList<String>());
                } else {
                    if (getGalleryState().mDidChangeImages) {
                        listener.onEntityUpdated(getGalleryState().entityInfo);
                    } else {
                        activity.setResult(0);
                        activity.finish();
                    }
                }
            }
            handled = true;
        } else if (id == R.id.action_top) {
            if (adapter != null) {
                commitSelection();
            }
        }
        return handled;
    }

    @Override
    public void onImagesUploaded(List<String> byteList, List<String> filenameList) {
        syncImagesToServer(byteList, filenameList);
    }

    /**
     * `byteList` holds local paths, matched against each shop image's local file path, and
     * `filenameList` must be index-aligned with it. Example: with ["/a.jpg","/b.jpg"] and
     * ["x","y"], the shop image at "/b.jpg" gets the fixed URL prefix plus "y". Only shop images
     * are rewritten before the entity is sent.
     */
    private void syncImagesToServer(List<String> byteList, List<String> filenameList) {
        EntityManager em = new EntityManager(getLifecycleHelper());
        for (CommodityImage cri : getGalleryState().entityInfo.getShopImages()) {
            int index = 0;
            for (String imageLocalPath : byteList) {
                if (imageLocalPath.equals(cri.getImageLocalFilePath())) {
                    cri.setImg_normal("https://images.example/" + filenameList.get(index));
                }
                index++;
            }
        }
        em.updateEntity(getGalleryState().entityInfo, new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    @Override
    public void onStart(String tag) {
        // Shown for every request started. `onResult` hides it again.
        showProgress();
    }

    @Override
    public void onResult(String tag, Boolean success, String desc, Object result) {
        hideProgress();
        // The listener hears of the update tag only when the request succeeded.
        if (tag.equalsIgnoreCase(EntityManager.selectUpdateTag)) {
            if (Boolean.TRUE.equals(success)) {
                listener.onEntityUpdated(getGalleryState().entityInfo);
            } else {
                showToast(getString(R.string.server_error));
            }
        }
    }

    @Override
    public void onFailure(String tag, int errorCode) {
        showToast(getString(R.string.server_error) + ", code:" + errorCode);
    }

    @Override
    protected void onImageEdited(String imageDescription, String price, int position) {
        ImageInfo pi = null;
        pi = adapter.getImage(position);
        pi.imageDescription = imageDescription;
        if (imageType == 0) {
            if (getGalleryState().entityInfo.getShopImages().size() > position) {
                CommodityImage fi = getGalleryState().entityInfo.getShopImages().get(position);
                fi.setImg_desc(imageDescription);
                fi.setPrice(price);
            }
        } else {
            if (getGalleryState().entityInfo.getCommodityImages().size() > position) {
                CommodityImage fi = getGalleryState().entityInfo.getCommodityImages().get(position);
                fi.setImg_desc(imageDescription);
                fi.setPrice(price);
            }
        }
        adapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onSelectionCommitted(int position) {
        if (imageType == 0) {
            if (getGalleryState().entityInfo.getShopImages().size() > position) {
                CommodityImage fi = getGalleryState().entityInfo.getShopImages().get(position);
                getGalleryState().entityInfo.getShopImages().remove(position);
                getGalleryState().entityInfo.getShopImages().add(0, fi);
                getGalleryState().mChangePosition = true;
            }
        }
    }

    protected static class GalleryState extends PhotoPickingState {
        /**
         * The grid's list, whichever `imageType` is shown.
         */
        private ArrayList<ImageInfo> mShopImages;
        private boolean mDidChangeImages;
        /**
         * Index-aligned with `mImageDestFileName`: entry i is the local path to upload, and entry
         * i of the other list is its generated name.
         */
        private ArrayList<String> mImagePaths;
        private ArrayList<String> mImageDestFileName;
        private boolean mChangePosition;
        private MerchantEntity2 entityInfo;
        /**
         * Becomes true after the add button, so later additions are written into the entity.
         */
        private boolean needToAddToEntityInfo = false;
    }

    /**
     * Implemented by the host activity to receive the edited entity.
     */
    public interface GalleryListener {
        void onEntityUpdated(MerchantEntity2 e);
    }
}
