/*
 * Renders one traded product as a row with image, type icon, price, quantity, name with an
 * optional delivery icon, description, tip and evaluation entries. Callers construct it, call bind
 * to store the mode, product, loader and options, optionally call setInvoke_source and
 * setProductEvaluationListener, and then call refresh, which reads all of these. Calling refresh
 * before bind fails on the null order. Which entries appear depends on mode combined with
 * merchantMode.
 */
package merchant.order2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wn.wnbase.application.WNBaseApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wn.merchant.R;
import merchant.order.TradeProduct;

public class OrderProductView extends LinearLayout
{
	private Context context;
	private ImageView productImage;
	private TextView productName;
	private TextView productDesc;
	private TextView productPrice;
	private TextView productAmount;
	private ImageView productType;
	private TextView productTips;

	private TextView immediateEvaluation;
	private TextView viewEvaluation;
	
	private TradeProduct order;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	//2, 3, 4 决定提示和评价入口的显示
	private int mode;
	private boolean merchantMode;
	
	//0: 使用商品单价和数量, 其他: 使用交易单价和数量
	private int invokeSource = 0;
    
    private ProductEvaluationListener evaluationListener;
    
	public OrderProductView(Context context)
	{
		super(context);
		this.context = context;
		
		initViews();
	}
	
	private void initViews()
	{
		// merchantMode is read once from the application's test-mode flag when the view is built,
		// so later changes to that flag are not seen here.
		merchantMode = WNBaseApplication.getInstance().isTestMode();
		View view = LayoutInflater.from(context).inflate(R.layout.view_order_product, null);
		
		productImage = (ImageView) view.findViewById(R.id.product_image);
		productType = (ImageView) view.findViewById(R.id.product_type);
		productPrice = (TextView) view.findViewById(R.id.product_price);
		productAmount = (TextView) view.findViewById(R.id.product_amount);
		productName = (TextView) view.findViewById(R.id.product_name);
		productDesc = (TextView) view.findViewById(R.id.product_desc);
		productTips = (TextView) view.findViewById(R.id.product_tips);
		
		immediateEvaluation = (TextView) view.findViewById(R.id.immediate_evaluation);
		viewEvaluation = (TextView) view.findViewById(R.id.view_evaluation);
		
		addView(view);
	}
	
	public void bind(int mode, TradeProduct order, ImageLoader imageLoader, DisplayImageOptions displayOptions)
	{
		this.mode = mode;
		this.order = order;
		this.imageLoader = imageLoader;
		this.displayOptions = displayOptions;
	}
	
	public void setProductEvaluationListener(ProductEvaluationListener evaluationListener)
	{
		this.evaluationListener = evaluationListener;
	}
	
	public void refresh()
	{
		// Only the first image is shown. A null or empty array shows the placeholder resource
		// instead.
		if (order.getTrade_product_images() != null && order.getTrade_product_images().length > 0)
		{
			imageLoader.displayImage(order.getTrade_product_images()[0], productImage, displayOptions);
		}
		else
		{
			productImage.setImageResource(R.drawable.emptydate);
		}
		
        productType.setImageResource(getTypeIcon(order.getTrade_product_type()));

		// Seckill products hide the price with INVISIBLE, which keeps its space in the layout.
		// Other types show the chosen unit price with two decimals, so "9.9" becomes "￥9.90".
		if (!"seckill".equals(order.getTrade_product_type()))
		{
			DecimalFormat decimalFormat = new DecimalFormat("#0.00");
			// An invokeSource of 0, the default, uses the product's unit price and amount. Any
			// other value uses the trade's price and amount, and the same choice is applied to the
			// quantity below.
			String unit_price = (invokeSource == 0 ? order.getTrade_product_unit_price() : order.getTrade_unit_price());
			productPrice.setText("￥" + decimalFormat.format(new BigDecimal(unit_price).doubleValue()));
		}
		else
			productPrice.setVisibility(View.INVISIBLE);
		
		productAmount.setText("x" + (invokeSource == 0 ? order.getTrade_product_amount() : order.getTrade_amount()));
		productName.setText(order.getTrade_product_name());
		productDesc.setText(order.getTrade_product_desc());
		
		int resId = "booking-service".equals(order.getTrade_product_type()) ? R.drawable.find_shangmenfuwu : R.drawable.find_yuding_songhuo;
		// The icon appears only when is_delivery is 1. Booking-service products get one icon and
		// every other type gets another.
		Drawable drawable = order.getTrade_product_is_delivery() == 1 ? getResources().getDrawable(resId) : null;
		
		if(drawable != null)
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		
		// Passing null for the right drawable clears any icon left from an earlier refresh.
		productName.setCompoundDrawables(null, null, drawable, null);
		
		// The tip is shown only for coupon products in mode 2 while merchantMode is on.
		if (mode == 2 && merchantMode && "coupon".equals(order.getTrade_product_type()))
			productTips.setVisibility(View.VISIBLE);
		
		//merchantMode 下 mode 为 3 时显示立即评价, 否则 mode 为 4 时显示查看评价
		if (merchantMode)
		{
			if (mode == 3)
			{
				immediateEvaluation.setVisibility(View.VISIBLE);
				
				immediateEvaluation.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clicks are ignored until a listener is set, and the listener receives
						// the order that was bound.
						if (evaluationListener != null)
							evaluationListener.onImmediateEvaluation(order);
					}
				});
			}
		}
		else
		{
			if (mode == 4)
			{
				viewEvaluation.setVisibility(View.VISIBLE);
				
				viewEvaluation.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (evaluationListener != null)
							evaluationListener.onViewEvaluation(order);
					}
				});
			}
		}
			
	}
	
	private int getTypeIcon(String productType)
	{
		// Seckill, coupon, pre-product and booking-service each have their own icon. Any other
		// type, including null, gets the empty icon.
		return "seckill".equals(productType) ? R.drawable.commonality_baokuan : "coupon".equals(productType) ? 
				R.drawable.commonality_ticket : "pre-product".equals(productType) ? R.drawable.find_reservation
				: "booking-service".equals(productType) ? R.drawable.find_yuyue : R.drawable.commonality_empty;
	}

	/**
	 * This only takes effect on the next refresh, because refresh reads invokeSource for both
	 * price and amount.
	 */
	public void setInvoke_source(int invoke_source) 
	{
		this.invokeSource = invoke_source;
	}
	
	/**
	 * onImmediateEvaluation fires from the mode 3 entry in merchantMode, and onViewEvaluation
	 * fires from the mode 4 entry otherwise.
	 */
	public interface ProductEvaluationListener
	{
		void onImmediateEvaluation(TradeProduct order);
		void onViewEvaluation(TradeProduct order);
	}
}
