/*
 * Row view for one cart product on the order confirmation screen. It inflates a layout, receives a
 * CartProduct and an image loader, then shows image, tag, name, delivery icon, description and
 * price. setParams and setLoaders must come before bindData, which reads the product
 * unconditionally and the loader whenever the product has images. Flash-sale products can show a
 * price breakdown by tier instead of a single price and quantity.
 */
package merchant.cart3;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.merchant.R;
import merchant.cart.CartProduct;

/**
 * 确认订单中的商品列表控件
 * 
 */
public class CartProductConfirmView extends LinearLayout {

	private CartProduct cartProduct;
	private Context context;
	private TextView productName;
	private ImageView deliveryIcon;
	private ImageView productImage;
	private ImageView productTag;
	private TextView productDesc;
	private TextView productPrice;
	private TextView productAmount;
	private TextView seckillAmount;
	
	private LinearLayout seckillLayout;
	private TextView seckillPrice0;
	private TextView seckillPrice1;
	private TextView seckillPrice2;

	// 图片加载配置
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public CartProductConfirmView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		// With a null root the inflated layout's own layout parameters are not applied; the view
		// is then added as this LinearLayout's child.
		View view = LayoutInflater.from(context).inflate(R.layout.view_cart_product_confirm, null);
		productImage = (ImageView) view.findViewById(R.id.product_img);
		productTag = (ImageView) view.findViewById(R.id.product_tag);
		productName = (TextView) view.findViewById(R.id.product_name);
		deliveryIcon = (ImageView) view.findViewById(R.id.product_delivery);
		productDesc = (TextView) view.findViewById(R.id.product_desc);
		productPrice = (TextView) view.findViewById(R.id.product_price);
		productAmount = (TextView) view.findViewById(R.id.product_amount);
		seckillAmount = (TextView) view.findViewById(R.id.seckill_amount);
		
		seckillLayout = (LinearLayout) view.findViewById(R.id.layout_seckill);
		seckillPrice0 = (TextView) view.findViewById(R.id.seckill_price_0);
		seckillPrice1 = (TextView) view.findViewById(R.id.seckill_price_1);
		seckillPrice2 = (TextView) view.findViewById(R.id.seckill_price_2);
		
		addView(view);
	}

	public void setParams(CartProduct product) {
		cartProduct = product;
	}

	public void setLoaders(ImageLoader loader, DisplayImageOptions options) {
		imageLoader = loader;
		displayOptions = options;
	}

	@SuppressWarnings("deprecation")
	public void bindData() {
		// Only the first image URL is displayed; a null or empty array shows the placeholder
		// drawable.
		if (cartProduct.getCart_product_images() != null && cartProduct.getCart_product_images().length > 0)
			imageLoader.displayImage(cartProduct.getCart_product_images()[0], productImage, displayOptions);
		else
			productImage.setImageResource(R.drawable.emptydate);

		// Types "coupon" and "seckill" get their own tag icons; any other type gets the empty tag
		// image.
		if (cartProduct.getCart_product_type().equals("coupon"))
			productTag.setImageResource(R.drawable.commonality_ticket);
		else if (cartProduct.getCart_product_type().equals("seckill"))
			productTag.setImageResource(R.drawable.commonality_baokuan);
		else
			productTag.setImageResource(R.drawable.commonality_empty);

		productName.setText(cartProduct.getCart_product_name());
		// The delivery icon shows only when the flag is exactly "1".
		deliveryIcon.setVisibility(cartProduct.getCart_product_is_delivery().equals("1") ? View.VISIBLE : View.GONE);
		productDesc.setText(cartProduct.getCart_product_desc());
		
		// Flash-sale quantity splits into up to three tiers: special amount at the special price,
		// first amount at the regular price, twice amount at the twice price. With one tier in
		// use, the plain price and xN views show it; otherwise they are hidden and seckillLayout
		// lists each tier beside the total quantity.
		if (cartProduct.getCart_product_type().equals("seckill")) {
			if (cartProduct.getCart_product_special_amount() == 0) {
				if (cartProduct.getCart_product_first_amount() == 0) {
					productPrice.setText("￥" + cartProduct.getCart_product_twice_price());
					productAmount.setText("x" + cartProduct.getCart_product_twice_amount());
				} else {
					if (cartProduct.getCart_product_twice_amount() == 0) {
						productPrice.setText("￥" + cartProduct.getCart_product_price());
						productAmount.setText("x" + cartProduct.getCart_product_first_amount());
					} else {
						// Example: special 0, first 2, twice 1, price 9.9 and twice price 19.9
						// give rows for flash-sale price x2 at ￥9.9 and normal price x1 at ￥19.9,
						// with prices in red.
						productPrice.setVisibility(View.GONE);
						productAmount.setVisibility(View.GONE);
						seckillAmount.setVisibility(View.VISIBLE);
						seckillAmount.setText("数量:" + cartProduct.getCart_product_amount());
						seckillLayout.setVisibility(View.VISIBLE);
						
						seckillPrice0.setText(Html.fromHtml("秒杀价x" + cartProduct.getCart_product_first_amount() + ":<font color=\"#ff0000\">￥" + cartProduct.getCart_product_price() + "</font>"));
						seckillPrice1.setText(Html.fromHtml("普通价x" + cartProduct.getCart_product_twice_amount() + ":<font color=\"#ff0000\">￥" + cartProduct.getCart_product_twice_price() + "</font>"));
					}
				}
			} else {
				// With a special amount and no first amount only the special tier is shown,
				// whatever the twice amount is.
				if (cartProduct.getCart_product_first_amount() == 0) {
					productPrice.setText("￥" + cartProduct.getCart_product_special_price());
					productAmount.setText("x" + cartProduct.getCart_product_special_amount());
				} else {
					productPrice.setVisibility(View.GONE);
					productAmount.setVisibility(View.GONE);
					seckillAmount.setVisibility(View.VISIBLE);
					seckillAmount.setText("数量:" + cartProduct.getCart_product_amount());
					seckillLayout.setVisibility(View.VISIBLE);
					
					seckillPrice0.setText(Html.fromHtml("首单价x" + cartProduct.getCart_product_special_amount() + ":<font color=\"#ff0000\">￥" + cartProduct.getCart_product_special_price() + "</font>"));
					seckillPrice1.setText(Html.fromHtml("秒杀价x" + cartProduct.getCart_product_first_amount() + ":<font color=\"#ff0000\">￥" + cartProduct.getCart_product_price() + "</font>"));
					// The third row is filled only when some units fall into the twice tier;
					// otherwise it is left as it was.
					if(cartProduct.getCart_product_twice_amount() != 0) {
						seckillPrice2.setText(Html.fromHtml("普通价x" + cartProduct.getCart_product_twice_amount() + ":<font color=\"#ff0000\">￥" + cartProduct.getCart_product_twice_price() + "</font>"));
					}
				}
			}
		} else {
			// Other product types show the regular price and the cart amount.
			productPrice.setText("￥" + cartProduct.getCart_product_price());
			productAmount.setText("x" + cartProduct.getCart_product_amount());
		}
	}
}
