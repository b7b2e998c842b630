/*
 * Confirms a donation for a Product2 passed in the fragment arguments. It shows the product's
 * image, name and shortened description, and lets the user pick a whole amount with plus and minus
 * buttons or by typing. The initial text is set before the listeners are attached. After that, a
 * TextWatcher keeps the quantity field and the total label in step with the amount field. Each
 * button change goes through that watcher. On submit, the amount is checked against the product's
 * per-person limit. It is then either passed to the hosting PublicWelfareDetailActivity or
 * rejected with a toast.
 */
package com.wn.wnbase.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wn.wnbase.activities.PublicWelfareDetailActivity;
import com.wn.wnbase.util.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import merchant.catalog2.Product2;
import com.wn.merchant.R;

/**
 * 确认慈善捐款页面
 */

public class PublicWelfareDetailConfirmFragment extends BaseFragment {
    private Product2 product;

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;

    private ImageView productImage;
    private TextView productName;
    private TextView productDesc;
    private Button addButton, subButton;
    private EditText amountEdit;
    private TextView totalPriceView;
    private Button submitButton;

    /**
     * The parsed amount in whole units; the watcher sets it to -1 when the field is empty or
     * unparsable, which submit reports as a missing amount.
     */
    private int quantity = 1;
    /**
     * A field, not a local: if the per-person limit is negative, no branch in the submit handler
     * assigns it, so the previous click's value (0 at first) decides.
     */
    int submitState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both bindViews and populateProduct read this product without a null check, so the
        // arguments must carry it under this key.
        product = (Product2) args.getSerializable("WNPublicWelfare");

        imageLoader = ImageLoader.getInstance();
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_welfare_confirm, container, false);
        bindViews(view);
        populateProduct();
        return view;
    }

    private void bindViews(View view) {
        productImage = (ImageView) view.findViewById(R.id.picture);
        productName = (TextView) view.findViewById(R.id.product_name);
        productDesc = (TextView) view.findViewById(R.id.product_desc);
        addButton = (Button) view.findViewById(R.id.product_order_account_add);
        subButton = (Button) view.findViewById(R.id.product_order_account_sub);
        amountEdit = (EditText) view.findViewById(R.id.product_order_amount);
        totalPriceView = (TextView) view.findViewById(R.id.total_price);
        submitButton = (Button) view.findViewById(R.id.product_order_submit);
        // An empty or zero limit and a limit above 1 both start at one unit. A limit of exactly 1
        // fixes the amount at the product price, hides the buttons and disables editing. The
        // watcher is not attached yet, so these setText calls set the total directly and leave
        // quantity at 1.
        if (StringUtils.isEmpty(product.getProduct_personal_amount()) || Integer
                .valueOf(product.getProduct_personal_amount()) == 0) {
            //设置默认为1元
            amountEdit.setText("1" + "\u5143");
            totalPriceView.setText("1" + "\u5143");
        } else if (Integer
                .valueOf(product.getProduct_personal_amount()) == 1) {
            addButton.setVisibility(View.INVISIBLE);
            subButton.setVisibility(View.INVISIBLE);
            amountEdit.setBackgroundResource(0);
            // In this fixed case quantity stays 1, so submit compares 1 against the limit of 1 and
            // calls submitPurchase(1).
            amountEdit.setText(product.getProduct_price() + "\u5143");
            totalPriceView.setText("\uffe5" + product.getProduct_price() + "\u5143");
            amountEdit.setEnabled(false);
        } else if (
                Integer.valueOf(product.getProduct_personal_amount()) > 1) {
            //设置默认为1元
            amountEdit.setText("1" + "\u5143");
            totalPriceView.setText("1" + "\u5143");
        }
    }

    private void populateProduct() {
        // Only the first image is shown; with none, the fallback drawable is used.
        if (product.getProduct_images() != null && product.getProduct_images().length > 0) {
            imageLoader.displayImage(product.getProduct_images()[0], productImage, avatarOptions);
        } else {
            productImage.setImageResource(R.drawable.emptydate);
        }

        productName.setText(product.getProduct_name());

        //控制商品产品描述最多显示40个字符
        String str = product.getProduct_desc();
        // Descriptions longer than 40 characters keep the first 40 and get an ellipsis; for
        // example, a 50-character description becomes 43 characters.
        if (str.length() > 40) {
            str = str.substring(0, 40) + "...";
        }
        productDesc.setText(str);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field resets to one; otherwise the field is rewritten, and the watcher
                // then parses the new text back into quantity.
                if (TextUtils.isEmpty(amountEdit.getText().toString())) {
                    quantity = 1;
                    amountEdit.setText("1" + "\u5143");
                } else {
                    quantity++;
                    amountEdit.setText(quantity + "\u5143");
                }
            }
        });

        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(amountEdit.getText().toString())) {
                    quantity = 1;
                    amountEdit.setText("1" + "\u5143");
                } else {
                    // Never goes below 1 with this button; a press at 1 rewrites the same text.
                    if (quantity > 1) {
                        quantity--;
                    }
                    amountEdit.setText(quantity + "\u5143");
                }
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field leaves no total and marks quantity as missing with -1.
                if (editable == null || StringUtils.isEmpty(editable.toString())) {
                    totalPriceView.setText("");
                    quantity = -1;
                    return;
                }
                // Text typed without the unit suffix gets it appended. That setText runs this
                // watcher again, so the nested pass does the parsing first. For example, typing 8
                // becomes the 8-with-suffix text, quantity 8, and total shows the yuan sign before
                // it.
                if (editable.toString().indexOf("元") == -1) {
                    amountEdit.setText(editable + "元");
                    editable = amountEdit.getText();
                }
                quantity = -1;
                totalPriceView.setText("\uffe5" + editable.toString());
                // Parses everything but the last character, the suffix, so non-numeric text
                // throws, is ignored, and leaves quantity at -1.
                try {
                    quantity = Integer.valueOf(editable.toString().substring(0, editable.toString().length() - 1));
                } catch (Exception e) {
                }
                double price;
                if (quantity != -1) {
                    // Amounts from 100000 up are shown in ten-thousands; for example, 150000
                    // becomes 150000 / 10000.0 = 15.0 before that unit.
                    if (quantity < 100000) {
                        totalPriceView.setText("\uffe5" + editable.toString());
                    } else {
                        price = quantity / 10000.0;
                        totalPriceView.setText("\uffe5" + price + "万元");
                    }
                } else {
                    // This setText re-enters the watcher, whose nested pass sets quantity to 1;
                    // the next line then clears the total that the nested pass wrote.
                    amountEdit.setText("1元");
                    totalPriceView.setText("");
                }

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No limit, or a limit of 0, accepts whatever quantity the watcher last set.
                if (StringUtils.isEmpty(product.getProduct_personal_amount()) || Integer
                        .valueOf(product.getProduct_personal_amount()) == 0) {
                    submitState = 0;
                } else {
                    int productQuantity;
                    if (Integer
                            .valueOf(product.getProduct_personal_amount()) >= 1) {
                        //已经购买过 产品数量
                        productQuantity = Integer
                                .valueOf(product.getProduct_personal_amount()) - 0;
                        // Order of checks with a positive limit: a missing amount gives state 3,
                        // an amount above the limit gives state 2, otherwise state 0; for example,
                        // limit 5 with quantity 7 gives state 2.
                        if (productQuantity <= 0) {
                            submitState = 1;
                        } else if (quantity == -1) {
                            submitState = 3;
                        } else if (quantity > productQuantity) {
                            submitState = 2;
                        } else {
                            submitState = 0;
                        }
                    }
                }
                // State 0 hands the quantity to the activity, so the host must be a
                // PublicWelfareDetailActivity or the cast throws; states 1 to 3 only show a toast.
                switch (submitState) {
                    case 0:
                        ((PublicWelfareDetailActivity) getActivity()).submitPurchase(quantity);
                        break;
                    case 1:
                        showToast("您已经捐赠过了，不能再次捐赠，感谢您的热心参与！");
                        break;
                    case 2:
                        showToast("您的捐赠金额超出了每人捐赠限制金额。");
                        break;
                    case 3:
                        showToast("请输入捐赠金额");
                        break;
                    default:
                        break;
                }

            }
        });
    }
}
