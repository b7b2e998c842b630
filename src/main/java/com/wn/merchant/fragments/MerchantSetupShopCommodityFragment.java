/*
 * Shop setup step for commodity photos: an image grid from BaseImageGridPickingFragment backed by
 * mShopImages, mirrored into the commodity image list of a MerchantEntity2 from the "entityInfo"
 * argument. On first creation the entity's existing images are loaded into the grid; images added
 * after the add button is used are appended to the entity too, and removals and edits are applied
 * at the same index in both lists. Because the sync is by index, the grid order and the entity
 * list order must stay aligned.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.fragments.BaseFragment;
import com.wn.wnbase.fragments.BaseImageGridPickingFragment;
import com.wn.wnbase.fragments.BasePhotoPickingFragment;
import com.wn.wnbase.util.ImageUtil;

import java.util.ArrayList;

import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.session.ImageInfo;

public class MerchantSetupShopCommodityFragment extends BaseImageGridPickingFragment {

    /**
     * Picking state extended with the grid's image list, the entity, and a flag that decides
     * whether onImageAdded also appends to the entity.
     */
    protected static class CommodityState extends BasePhotoPickingFragment.PhotoPickingState {
        private ArrayList<ImageInfo> mShopImages;

        private MerchantEntity2 mEntityInfo;
        private boolean needToAddToEntityInfo;
    }

    @Override
    public BasePhotoPickingFragment.PhotoPickingState getPickingState() {
        return getState();
    }

    public CommodityState getState() {
        return (CommodityState) getPersistentState();
    }

    @Override
    protected BaseFragment.PersistentState createPersistentState() {
        return new CommodityState();
    }

    private android.support.v7.app.ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            if (getArguments() != null) {
                getState().mEntityInfo = (MerchantEntity2) getArguments().getSerializable("entityInfo");
            }
            // Starts false so the images loaded from the entity in initViews are not appended to
            // it a second time.
            getState().needToAddToEntityInfo = false;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.merchant_register_business_preview, menu);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_merchant_setup_shop_commodity, container, false);
        loadingState = new StateView(getActivity(), (ViewGroup) rootView.findViewById(R.id.root_container_view));
        initViews(rootView, savedInstanceState);

        actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        return rootView;
    }

    protected void initViews(View view, Bundle b) {
        gridView = (GridView) view.findViewById(R.id.image_grid);
        countText = (TextView) view.findViewById(R.id.main_image_count_label);

        // Reuses the list already held in state so images survive view recreation; only a missing
        // list is created.
        if (getState().mShopImages == null) {
            getState().mShopImages = new ArrayList<ImageInfo>();
        }

        super.setupGrid(view, getState().mShopImages);

        // On first creation, show the commodity images already attached to the entity
        if (b == null) {
            for (int i = 0; i < getState().mEntityInfo.getCommodityImages().size(); i++) {
                CommodityImage commodityImage = getState().mEntityInfo.getCommodityImages().get(i);
                String originalImage = commodityImage.getImageLocalFilePath();
                ImageInfo image = new ImageInfo(originalImage);
                image.imageDescription = commodityImage.getImg_desc();
                image.thumbImagePath = commodityImage.getThumbImageLocalFilePath();
                // The flag is still false at this point, so these calls only fill the grid.
                onImageAdded(image);
            }
        }

    }

    @Override
    protected void onAddClicked() {
        super.onAddClicked();
        // Set after the base handles the click and not reset afterwards, so each image added from
        // then on is also stored in the entity.
        getState().needToAddToEntityInfo = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected int getMaxImages() {
        // Caps the grid at 15 images; the 720 by 540 output size below is also encoded into the
        // file name built in onImageAdded.
        return 15;
    }

    @Override
    protected int getOutputX() {
        return 720;
    }

    @Override
    protected int getOutputY() {
        return 540;
    }

    @Override
    protected void onImageAdded(ImageInfo imageInfo) {
        super.onImageAdded(imageInfo);
        if (getState().needToAddToEntityInfo) {
            CommodityImage image = new CommodityImage();
            image.setImg_desc(imageInfo.imageDescription);
            image.setImageLocalFilePath(imageInfo.imagePath);
            image.setThumbImageLocalFilePath(imageInfo.thumbImagePath);

            // ImageUtil builds a jpg file name from the size strings "720" and "540"; the
            // thumbnail URL scales that name to the base class's thumbnail width and height.
            String outImage = ImageUtil.createFileName(getOutputX() + "", getOutputY() + "", "jpg");
            image.setImg_thumb(ImageUrls.scaleImageUrl(outImage, getThumbnailWidth(), getThumbnailHeight()));
            image.setImg_normal(outImage);
            getState().mEntityInfo.addCommodityImage(image);
        }

    }

    @Override
    protected void onImageRemoved(int index) {
        super.onImageRemoved(index);
        // Removes the entity image at the grid's index, which relies on both lists keeping the
        // same order.
        getState().mEntityInfo.removeCommodityImage(index);
    }

    @Override
    protected void prepareDetailIntent(Intent data) {
        // Adds showPrice=true to the detail intent; the resultData later received in onImageEdited
        // is stored as the price.
        data.putExtra("showPrice", true);
    }

    @Override
    protected void onImageEdited(String title, String resultData, int editingIndex) {
        adapter.getImage(editingIndex).imageDescription = title;
        // The size check skips the entity update when it holds fewer images than the grid, e.g.
        // editing index 3 with 3 entity images changes only the grid caption.
        if (getState().mEntityInfo.getCommodityImages().size() > editingIndex) {
            CommodityImage image = getState().mEntityInfo.getCommodityImages().get(editingIndex);
            image.setImg_desc(title);
            image.setPrice(resultData);
        }
        // Invalidates the adapter so the grid redraws with the changed caption.
        adapter.notifyDataSetInvalidated();
    }

}
