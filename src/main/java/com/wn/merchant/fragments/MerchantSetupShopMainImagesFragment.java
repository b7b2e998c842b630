/*
 * Lets the merchant pick up to five shop images in a grid, with an output size of 720 by 540, and
 * keeps the entity's shop-image list in step with the grid. On first creation the entity comes
 * from the arguments, and its existing images are replayed into the grid through onImageAdded.
 * During the replay needToAddToEntityInfo is false, so those images are not appended to the entity
 * a second time. Once the add button is used the flag turns true, and each later added image also
 * becomes a CommodityImage on the entity. Removals and description edits are mirrored by index, so
 * they rely on both lists having the same order.
 */
package com.wn.merchant.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.wn.merchant.R;
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.fragments.BaseImageGridPickingFragment;
import com.wn.wnbase.util.ImageUtil;

import java.util.ArrayList;

import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.session.ImageInfo;

public class MerchantSetupShopMainImagesFragment extends
		BaseImageGridPickingFragment {
	private int entityType;
	private ActionBar actionBar;

	@Override
	protected int getMaxImages() {
		return 5;
	}

	/**
	 * The output size also names the file built for each image in onImageAdded.
	 */
	@Override
	protected int getOutputX() {
		return 720;
	}

	@Override
	protected int getOutputY() {
		return 540;
	}

	@Override
	public PhotoPickingState getPickingState() {

		return getState();
	}

	public ShopMainImagesState getState() {
		return (ShopMainImagesState) getPersistentState();
	}

	@Override
	protected PersistentState createPersistentState() {
		return new ShopMainImagesState();
	}

	public static MerchantSetupShopMainImagesFragment newInstance(
			MerchantEntity2 entityInfo) {
		MerchantSetupShopMainImagesFragment f = new MerchantSetupShopMainImagesFragment();

		Bundle args = new Bundle();
		args.putSerializable("entityInfo", entityInfo);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_merchant_setup_shop_main_images, container,
				false);
		loadingState = new StateView(getActivity(),
				(ViewGroup) v.findViewById(R.id.root_container_view));
		bindViews(v, savedInstanceState);
		actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {

			if (getArguments() != null) {
				Bundle args = getArguments();
				MerchantEntity2 entityInfo = (MerchantEntity2) args
						.getSerializable("entityInfo");
				getState().mEntityInfo = entityInfo;

			}
			getState().needToAddToEntityInfo = false;
		}

		setHasOptionsMenu(true);

		// Read after the state is filled, so mEntityInfo must be non-null on every create, which
		// on first creation needs the arguments from newInstance.
		entityType = getState().mEntityInfo.getEntity_type();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.merchant_register_business_preview, menu);
		super.onPrepareOptionsMenu(menu);
	}


	protected void bindViews(View v, Bundle savedInstanceState) {

		gridView = (GridView) v.findViewById(R.id.image_grid);
		countText = (TextView) v.findViewById(R.id.main_image_count_label);

		// INVISIBLE hides the count label in test mode but keeps its space in the layout.
		if (WNBaseApplication.getInstance().isTestMode()) {
			countText.setVisibility(View.INVISIBLE);
		}
		// A null list means nothing was restored, so a fresh list is created and given to the
		// grid; a restored list is reused as it is.
		boolean listCreated = getState().mShopImages == null;
		if (listCreated) {
			getState().mShopImages =  new ArrayList<ImageInfo>();
		}
		super.setupGrid(v, getState().mShopImages);

			// Replay happens only on first creation, when the list is new. After recreation the
			// grid is filled from mShopImages instead.
			if (savedInstanceState == null && listCreated) {
				// Images are replayed in entity order, so grid index i matches entity image i.
				for (int i = 0; i < getState().mEntityInfo.getShopImages().size(); i++) {
					CommodityImage image = getState().mEntityInfo.getShopImages().get(i);

					String imageUrl = null;
					imageUrl = image.getImageLocalFilePath();
					ImageInfo info = new ImageInfo(imageUrl);
					info.imageDescription = image.getImg_desc();
					info.thumbImagePath = image.getThumbImageLocalFilePath();
					this.onImageAdded(info);
				}
			}
		
	}

	@Override
	protected void onAddClicked() {
		super.onAddClicked();

		// Set after the base handler runs. Only a first-creation onCreate clears it again, so
		// every later add also reaches the entity.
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
	protected void onImageAdded(ImageInfo info) {
		super.onImageAdded(info);
		Log.d("MerchantSetupShopMainImagesFragment", "needToAddToEntityInfo = "
				+ getState().needToAddToEntityInfo);

				if (getState().needToAddToEntityInfo) {

					CommodityImage image = new CommodityImage();
					image.setImg_desc(info.imageDescription);
					image.setImageLocalFilePath(info.imagePath);
					image.setThumbImageLocalFilePath(info.thumbImagePath);

					// The file name is built from the 720 by 540 output size and "jpg". The
					// thumbnail URL is derived from that name at the thumbnail size.
					String filename = ImageUtil.createFileName(
							getOutputX() + "", getOutputY() + "", "jpg");
					String thumbUrl = ImageUrls.scaleImageUrl(filename,
							getThumbnailWidth(), getThumbnailHeight());
					image.setImg_thumb(thumbUrl);
					image.setImg_normal(filename);

					getState().mEntityInfo.addShopImage(image);

				}

	}

	@Override
	protected void onImageRemoved(int index) {
		super.onImageRemoved(index);

		// Removing the same index from the entity keeps the two lists aligned.
		getState().mEntityInfo.removeShopImage(index);
	}

	public MerchantEntity2 getEntityInfo() {
		return getState().mEntityInfo;
	}

	@Override
	protected void onImageEdited(String description, String filePath, int index) {
		// The grid entry is always updated; the entity entry is updated only when one exists at
		// that index.
		adapter.getImage(index).imageDescription = description;

			if (getState().mEntityInfo.getShopImages().size() > index) {
				getState().mEntityInfo.getShopImages().get(index).setImg_desc(description);
			}
		// Invalidating makes the grid rebuild, so the new description shows.
		adapter.notifyDataSetInvalidated();

	}


	/**
	 * needToAddToEntityInfo decides whether onImageAdded also records the image on the entity.
	 */
	protected static class ShopMainImagesState extends PhotoPickingState {
		private MerchantEntity2 mEntityInfo;
		private ArrayList<ImageInfo> mShopImages;
		private boolean needToAddToEntityInfo;


	}
}
