/*
 * Shows up to three best-selling items of one merchant entity in a grid and opens the matching
 * detail screen when one is tapped. `onCreate` reads the entity id, location and the currently
 * shown product id and type from the arguments. `onCreateView` builds the grid and asks
 * `HotProductManager` for the list. `onResult` appends the returned entities to `hotProducts`,
 * which both the adapter and the click listener index by grid position. Each cell shows the first
 * item of whichever product kind its entity carries.
 */
package com.wn.wnbase.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.activities.CashProductDetailsActivity;
import com.wn.wnbase.activities.ReservationDetailsActivity;
import com.wn.wnbase.managers.HotProductManager;
import com.wn.wnbase.managers.HttpDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.catalog.Product;
import merchant.catalog2.CouponCommodity;
import merchant.catalog2.EntityListResponse;
import merchant.catalog2.MerchantEntity2;
import merchant.catalog2.SeckillCommodity;
import merchant.model.ProductInfo;
import com.wn.merchant.R;

public class EntityHotProductFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    /**
     * Sent unchanged to `queryHotProducts`, as are `lat` and `lng`.
     */
    private String entityId;

    private String lat;
    private String lng;

    /**
     * Describe the product the host screen already shows. `openProductDetails` compares them
     * against the tapped item, so tapping that same item does not open it again.
     */
    protected int productId;
    protected int productType;

    private GridView gridView;

    private DisplayImageOptions imageOptions;

    private HotProductManager entityLoader;

    /**
     * Backs the adapter. A grid position is used directly as an index into this list.
     */
    private List<MerchantEntity2> hotProducts = new ArrayList<>();

    private HotProductAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes arguments were supplied. A missing string key yields null, and a missing int key
        // yields 0.
        entityId = getArguments().getString("entity_id");
        lat = getArguments().getString("lat");
        lng = getArguments().getString("lng");
        productId = getArguments().getInt("product_id");
        productType = getArguments().getInt("product_type");

        entityLoader = new HotProductManager(getLifecycleHelper());

        // Rounded corners, a placeholder for empty or failed image URIs, and memory and disk
        // caching apply to every cell image.
        imageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_entity_hot_product, container, false);
        gridView = (GridView) rootView.findViewById(R.id.hotproducts);

        adapter = new HotProductAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MerchantEntity2 e = hotProducts.get(position);
                openProductDetails(e);
            }
        });
        // The request is made each time the view is created. The fragment is passed wrapped in a
        // `WeakReference`, and the answer is picked out in `onResult` by the tag
        // "entity_hot_product".
        entityLoader.queryHotProducts(entityId, lat, lng, new WeakReference<HttpDataManager.HttpCallback>(this));
        return rootView;
    }

    /**
     * Reservations are checked before spot products, and an entity with neither opens nothing.
     * Example: with `productId` 15 and `productType` 2, tapping reservation 15 does nothing, but
     * with `productType` 4 it opens reservation 15.
     */
    protected void openProductDetails(MerchantEntity2 e) {

        if (e.hasReservation()) {
            //have reservation products
            if (productId != e.getCommodityID() || productType != 2) {
                int reservationId = e.getCommodityID();
                Intent intent = new Intent(activity, ReservationDetailsActivity.class);
                intent.putExtra("reservation_id", reservationId);
                startActivity(intent);
            }
        } else if (e.hasSpotProducts()) {

            if (productId != e.getCommodityID() || productType != 4) {
                // This local `long` shadows the int field, so the extra is stored as a `long` and
                // must be read back as one.
                long productId = e.getCommodityID();
                Intent intent = new Intent(activity, CashProductDetailsActivity.class);
                intent.putExtra("product_id", productId);
                startActivity(intent);
            }
        }
    }


    /**
     * Nothing is shown while the request runs.
     */
    @Override
    public void onStart(String tag) {

    }

    @Override
    public void onResult(String tag, Boolean success, String desc, Object result) {
        if (tag.equals("entity_hot_product")) {
            if (success) {
                // Caps the rows taken from one response. Five entities add three, and two entities
                // add two.
                int count = 3;
                EntityListResponse response = (EntityListResponse) result;
                if (response.getEntities() != null && response.getEntities().length > 0) {
                    if (response.getEntities().length <= 3) count = response.getEntities().length;
                    for (int i = 0; i < count; i++) {
                        // Entities are appended to whatever the list already holds, and the grid
                        // is refreshed after each one.
                        hotProducts.add(response.getEntities()[i]);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // Uses the server's description when there is one, otherwise a fixed message.
                showToast(TextUtils.isEmpty(desc) ? "查商家热销商品失败" : desc);
            }
        }
    }

    /**
     * Failures with an error code are ignored here.
     */
    @Override
    public void onFailure(String tag, int code) {

    }

    /**
     * Renders the `hotProducts` entries, with the item id equal to the position.
     */
    private class HotProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hotProducts.size();
        }

        @Override
        public Object getItem(int position) {
            return getProductAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProductViewHolder holder;
            // Inflates a cell and its holder only when no recycled view is offered. Otherwise it
            // reuses the holder stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_gv_entity_hot_product, null);
                holder = new ProductViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }

            holder.bind(getProductAt(position));

            return convertView;
        }

        public MerchantEntity2 getProductAt(int position) {
            return hotProducts.get(position);
        }

        private class ProductViewHolder {
            private final ImageView productImage;
            private final ImageView productTag;
            private final TextView productName;
            private final TextView presentPrice;
            private final TextView oldPrice;

            public ProductViewHolder(View convertView) {

                productImage = (ImageView) convertView.findViewById(R.id.product_image);
                productTag = (ImageView) convertView.findViewById(R.id.product_tag);
                productName = (TextView) convertView.findViewById(R.id.product_name);
                presentPrice = (TextView) convertView.findViewById(R.id.present_price);
                oldPrice = (TextView) convertView.findViewById(R.id.old_price);
            }

            /**
             * Restores the strike-through old-price view on every call, because a recycled cell
             * may have hidden it. The branches are tested in a fixed order, and only the first
             * element of the matching array is shown. The reservation-style branches hide the old
             * price, while spot, seckill and coupon items show it.
             */
            private void bind(MerchantEntity2 product) {
                //老价格抗锯齿，加删除线
                oldPrice.getPaint().setAntiAlias(true);//抗锯齿
                // ORing keeps the paint's existing flags while adding strike-through.
                oldPrice.getPaint().setFlags(oldPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPrice.setVisibility(View.VISIBLE);

                if (product.hasProducts()) {
                    merchant.model2.Product product1 = product.wnProducts[0];
                    //1.image
                    if (product1.getProduct_images_list() != null && product1.getProduct_images_list().size() > 0) {
                        ImageLoader.getInstance().displayImage(product1.getProduct_images_list().get(0), productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    //.需要tag用来区分详情条目（商品、预约）
                    productTag.setImageResource(R.drawable.find_reservation);
                    //2.name
                    productName.setText(product1.getProduct_name());
                    //3.actual price
                    presentPrice.setText("￥" + product1.getProduct_price());
                    //4.origin price hide now
                    oldPrice.setVisibility(View.GONE);
                } else if (product.hasSpotProducts()) {
                    // Spot items show the special price as current and the regular price struck
                    // through.
                    Product product1 = product.spot_products[0];
                    //1.image
                    if (product1.getProduct_images() != null && product1.getProduct_images().length > 0) {
                        ImageLoader.getInstance().displayImage(product1.getProduct_images()[0], productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    //2.tag to determine the type of product
                    productTag.setImageDrawable(null);
                    //3.name
                    productName.setText(product1.getProduct_name());
                    //4.prices
                    presentPrice.setText("￥" + product1.getProduct_special_price());
                    oldPrice.setText("￥" + product1.getProduct_price());

                } else if (product.hasReservation()) {
                    ProductInfo product1 = product.wnReservations[0];
                    //1.image
                    if (product1.getProduct_images() != null && product1.getProduct_images().length > 0) {
                        ImageLoader.getInstance().displayImage(product1.getProduct_images()[0], productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    //.tag marks the kind of item
                    productTag.setImageResource(R.drawable.find_yuyue);
                    //2.name
                    productName.setText(product1.getProduct_name());
                    //3.actual price
                    presentPrice.setText("￥" + product1.getProduct_price());
                    //4.origin price hide now
                    oldPrice.setVisibility(View.GONE);
                } else if (product.hasSeckillCommodity()) {
                    SeckillCommodity seckill = product.seckillCommodities[0];
                    //1.image
                    if (seckill.getSeckill_comm_image_list() != null && seckill.getSeckill_comm_image_list().size() > 0) {
                        ImageLoader.getInstance().displayImage(seckill.getSeckill_comm_image_list().get(0), productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    //.tag marks the kind of item
                    productTag.setImageResource(R.drawable.commonality_baokuan);
                    //2.name
                    productName.setText(seckill.getSeckill_comm_name());
                    //3.special seckill price if it applies, else current price
                    if ("0".equals(seckill.account_has_special_seckill) &&
                            "1".equals(seckill.seckill_comm_is_special_seckill)) {
                        presentPrice.setText("￥" + seckill.seckill_comm_special_seckill_price);
                        oldPrice.setText("￥" + seckill.getSeckill_comm_old_price());
                    } else {
                        presentPrice.setText("￥" + seckill.getSeckill_comm_current_price());
                        oldPrice.setText("￥" + seckill.getSeckill_comm_old_price());
                    }
                } else if (product.hasVoucherCommodity()) {
                    // Coupons show their present price over their cost price.
                    CouponCommodity coupon = product.wNcoupons[0];
                    //1.image
                    if (coupon.getCoupon_images_list() != null && coupon.getCoupon_images_list().size() > 0) {
                        ImageLoader.getInstance().displayImage(coupon.getCoupon_images_list().get(0), productImage, imageOptions);
                    } else {
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.emptydate, productImage, imageOptions);
                    }
                    //.tag marks the kind of item
                    productTag.setImageResource(R.drawable.commonality_ticket);
                    //2.name
                    productName.setText(coupon.getCoupon_name());
                    //3.actual price
                    presentPrice.setText("￥" + coupon.getCoupon_present_price());
                    //4.origin price
                    oldPrice.setText("￥" + coupon.getCoupon_cost_price());
                } else if (product.hasPublicWelfare()) {

                }
            }
        }
    }
}
