/*
 * Editable row for one product in the shopping cart, with a selection checkbox, image, tag, name,
 * delivery and offline markers, price, a quantity stepper and a delete button. Callers supply data
 * with setCartData and setLoaders, then call bind with a CartActionListener. Selection is read
 * from and written to the shared CartManager, keyed by the entity's cart_entity_id and the
 * product's cart_id. Quantity changes and removal go to the listener. Prices follow the same
 * flash-sale tier rules as CartProductConfirmView, using one price text and no separate quantity
 * per line.
 */
package merchant.cart3;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.wn.merchant.R;
import merchant.cart.CartProduct;
import merchant.cart.CartSummary;
import merchant.cart2.CartManager;

/**
 * 购物车中的商品列表控件
 * 
 */
public class CartProductView extends LinearLayout implements View.OnClickListener {

	private CartProduct cartProduct;
	private List<CartSummary> cartEntities;
	private CartSummary cartEntity;

	private Context context;
	private CheckBox checkBox;
	private TextView productName;
	private ImageView deliveryIcon;
	private ImageView productImage;
	private ImageView productTag;
	private TextView priceText;
	private ImageView offlineIcon;
	private ImageButton addButton;
	private ImageButton minusButton;
	private EditText quantityEdit;
	private TextView seckillAmount;
	private LinearLayout seckillLayout;
	private TextView seckillPrice0;
	private TextView seckillPrice1;
	private TextView seckillPrice2;
	private ImageButton deleteButton;

	// 图片加载配置
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public CartProductView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_cart_product, null);
		checkBox = (CheckBox) view.findViewById(R.id.product_check);
		// Checking selects the product only when it is online (online == 1); unchecking always
		// deselects, so an offline product can leave the selection but never join it.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (cartProduct.getCart_product_online() == 1) {
						CartManager.getInstance().selectProduct(cartEntity.getCart_entity_id(), cartProduct.getCart_id());
					}
				} else {
					CartManager.getInstance().deselectProduct(cartEntity.getCart_entity_id(), cartProduct.getCart_id());
				}
			}
		});

		offlineIcon = (ImageView) view.findViewById(R.id.product_offline);
		productImage = (ImageView) view.findViewById(R.id.product_img);
		productTag = (ImageView) view.findViewById(R.id.product_tag);
		productName = (TextView) view.findViewById(R.id.product_name);
		deliveryIcon = (ImageView) view.findViewById(R.id.product_delivery);
		priceText = (TextView) view.findViewById(R.id.product_price);

		addButton = (ImageButton) view.findViewById(R.id.product_add);
		addButton.setOnClickListener(this);
		quantityEdit = (EditText) view.findViewById(R.id.product_num);
		// The user cannot type in the quantity field; its text changes only through the add and
		// minus buttons and through bind.
		quantityEdit.setEnabled(false);
		minusButton = (ImageButton) view.findViewById(R.id.product_minus);
		minusButton.setOnClickListener(this);

		seckillAmount = (TextView) view.findViewById(R.id.seckill_amount);
		seckillLayout = (LinearLayout) view.findViewById(R.id.layout_seckill);
		seckillPrice0 = (TextView) view.findViewById(R.id.seckill_price_0);
		seckillPrice1 = (TextView) view.findViewById(R.id.seckill_price_1);
		seckillPrice2 = (TextView) view.findViewById(R.id.seckill_price_2);
		deleteButton = (ImageButton) view.findViewById(R.id.cart_delete);
		addView(view);
	}

	/**
	 * Must precede bind, which reads the entity id and the product without null checks.
	 */
	public void setCartData(List<CartSummary> entities, CartSummary entity, CartProduct product) {
		cartEntities = entities;
		cartEntity = entity;
		cartProduct = product;
	}

	public void setLoaders(ImageLoader loader, DisplayImageOptions options) {
		imageLoader = loader;
		displayOptions = options;
	}

	@SuppressWarnings("deprecation")
	public void bind(final CartActionListener listener) {
		// setChecked may fire the listener set in initViews, but the value comes from CartManager,
		// so it only re-applies the stored selection.
		checkBox.setChecked(CartManager.getInstance().isProductSelected(cartEntity.getCart_entity_id(), cartProduct.getCart_id()));

		// Offline products (online == 0) show the offline icon in place of the checkbox.
		if (cartProduct.getCart_product_online() == 0) {
			offlineIcon.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.GONE);
		} else {
			checkBox.setVisibility(View.VISIBLE);
			offlineIcon.setVisibility(View.GONE);
		}
		if (cartProduct.getCart_product_images() != null && cartProduct.getCart_product_images().length > 0)
			imageLoader.displayImage(cartProduct.getCart_product_images()[0], productImage, displayOptions);
		else
			productImage.setImageResource(R.drawable.emptydate);

		if (cartProduct.getCart_product_type().equals("coupon"))
			productTag.setImageResource(R.drawable.commonality_ticket);
		else if (cartProduct.getCart_product_type().equals("seckill"))
			productTag.setImageResource(R.drawable.commonality_baokuan);
		else
			productTag.setImageResource(R.drawable.commonality_empty);

		productName.setText(cartProduct.getCart_product_name());
		deliveryIcon.setVisibility(cartProduct.getCart_product_is_delivery().equals("1") ? View.VISIBLE : View.GONE);
		// Same tier choice as CartProductConfirmView.bindData: a single tier shows its price in
		// priceText, while mixed tiers hide priceText and list each tier in seckillLayout with the
		// total quantity.
		if (cartProduct.getCart_product_type().equals("seckill")) {
			if (cartProduct.getCart_product_special_amount() == 0) {
				if (cartProduct.getCart_product_first_amount() == 0) {
					priceText.setText("￥" + cartProduct.getCart_product_twice_price());
				} else {
					if (cartProduct.getCart_product_twice_amount() == 0) {
						priceText.setText("￥" + cartProduct.getCart_product_price());
					} else {
						priceText.setVisibility(View.GONE);
						seckillAmount.setVisibility(View.VISIBLE);
						seckillAmount.setText("数量:" + cartProduct.getCart_product_amount());
						seckillLayout.setVisibility(View.VISIBLE);

						seckillPrice0.setText(Html.fromHtml("秒杀价x" + cartProduct.getCart_product_first_amount() + ":<font color=\"#ff0000\">￥"
								+ cartProduct.getCart_product_price() + "</font>"));
						seckillPrice1.setText(Html.fromHtml("普通价x" + cartProduct.getCart_product_twice_amount() + ":<font color=\"#ff0000\">￥"
								+ cartProduct.getCart_product_twice_price() + "</font>"));
					}
				}
			} else {
				// For example, special amount 3 with first amount 0 shows only the special price,
				// whatever the twice amount is.
				if (cartProduct.getCart_product_first_amount() == 0) {
					priceText.setText("￥" + cartProduct.getCart_product_special_price());
				} else {
					priceText.setVisibility(View.GONE);
					seckillAmount.setVisibility(View.VISIBLE);
					seckillAmount.setText("数量:" + cartProduct.getCart_product_amount());
					seckillLayout.setVisibility(View.VISIBLE);

					seckillPrice0.setText(Html.fromHtml("首单价x" + cartProduct.getCart_product_special_amount() + ":<font color=\"#ff0000\">￥"
							+ cartProduct.getCart_product_special_price() + "</font>"));
					seckillPrice1.setText(Html.fromHtml("秒杀价x" + cartProduct.getCart_product_first_amount() + ":<font color=\"#ff0000\">￥"
							+ cartProduct.getCart_product_price() + "</font>"));
					// The normal-price row appears only when some units fall into the twice tier.
					if (cartProduct.getCart_product_twice_amount() != 0) {
						seckillPrice2.setText(Html.fromHtml("普通价x" + cartProduct.getCart_product_twice_amount() + ":<font color=\"#ff0000\">￥"
								+ cartProduct.getCart_product_twice_price() + "</font>"));
					}
				}
			}
		} else {
			priceText.setText("￥" + cartProduct.getCart_product_price());
		}
		// The amount stored in CartManager takes precedence; the product's own amount is used only
		// when that is empty.
		String amount = CartManager.getInstance().getCartAmount(cartProduct.getCart_id());
		quantityEdit.setText(TextUtils.isEmpty(amount) ? cartProduct.getCart_product_amount() : amount);
		// The watcher is added after the initial setText, so setting the starting value does not
		// report an update.
		quantityEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// An emptied field is reset to "1"; that setText re-enters this method, so the
				// listener receives "1" from the nested call as well as from this one.
				if (TextUtils.isEmpty(s)) {
					quantityEdit.setText("1");
				}
				quantityEdit.setSelection(quantityEdit.getText().length());
				listener.updateAmount(cartProduct.getCart_id(), quantityEdit.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removal is left to the listener; the row itself does not change CartManager.
				listener.removeCart(cartEntity.getCart_entity_id(), cartProduct.getCart_id());
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Quantity stays within 1 to 999: 998 plus becomes 999, and a further plus leaves 999;
		// minus stops at 1. Each setText fires the watcher, which passes the new amount to the
		// listener.
		if (view.getId() == R.id.product_add) {
			int num = Integer.valueOf(quantityEdit.getText().toString());
			if (num < 999) {
				num++;
				quantityEdit.setText(num + "");
			}
		}
		if (view.getId() == R.id.product_minus) {
			int num = Integer.valueOf(quantityEdit.getText().toString());
			if (num > 1) {
				num--;
				quantityEdit.setText(num + "");
			}
		}
	}

	/**
	 * Callbacks to the host; ids are passed as strings, and the amount is the quantity field's
	 * text.
	 */
	public interface CartActionListener {
		/**
		 * 更新商品数量
		 * 
		 * @param cart_id
		 *            商品货Id
		 * @param amount
		 *            商品数量
		 */
		void updateAmount(String cart_id, String amount);

		/**
		 * 删除货架上的商品
		 * 
		 * @param entityId
		 *            货架Id
		 * @param cart_id
		 *            商品货Id
		 */
		void removeCart(String entityId, String cart_id);
	}

}
