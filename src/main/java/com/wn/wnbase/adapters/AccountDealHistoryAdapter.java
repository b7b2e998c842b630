/*
 * Fills a list with billing entries, one row per entry, and reuses row views through a holder
 * stored in each view's tag. getView inflates the row layout only when no recycled view is given,
 * then passes the entry to the holder's bind. bind sets the icon, time, signed amount, unit and
 * description, then shows only the detail rows that fit the entry's trade type. The trade type
 * string drives both the icon choice and the choice of detail rows, so a new type needs handling
 * in both switches.
 */
package com.wn.wnbase.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.wn.merchant.R;
import merchant.billing.BillingEntry;

/**
 * 交易记录
 *
 */
public class AccountDealHistoryAdapter extends BaseAdapter {

    private Context context;
    private List<BillingEntry> records;

    public AccountDealHistoryAdapter(Context context, List<BillingEntry> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view never asks for a row and getRecord is
        // never reached with a null list.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int i) {
        return getRecord(i);
    }


    public BillingEntry getRecord(int Index) {
        return records.get(Index);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when entries are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DealViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_account_deal_history, null);
            holder = new DealViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (DealViewHolder) view.getTag();
        }
        holder.bind(getRecord(i));
        return view;
    }

    /**
     * Looks up the row's child views once per inflated row, so rebinding a recycled row does no
     * view searches.
     */
    private class DealViewHolder {
        private final ImageView tradeTypeIcon;
        private final TextView tradeDate;
        private final TextView tradeMoney;
        private final TextView monetaryUnit;
        private final TextView tradeDesc;

        private final LinearLayout payTypeLayout;
        private final TextView payTypeText;
        private final LinearLayout merchantLayout;
        private final TextView merchantText;
        private final LinearLayout tradeNoLayout;
        private final TextView tradeNoText;
        private final LinearLayout rechargeLayout ;
        private final TextView rechargeTypeText;

        public DealViewHolder(View v) {
            tradeTypeIcon = (ImageView) v.findViewById(R.id.trade_type);
            tradeDate = (TextView) v.findViewById(R.id.trade_date);
            tradeMoney = (TextView) v.findViewById(R.id.trade_money);
            monetaryUnit = (TextView) v.findViewById(R.id.monetary_unit);
            tradeDesc = (TextView) v.findViewById(R.id.trade_desc);
            payTypeLayout = (LinearLayout) v.findViewById(R.id.layout_payType);
            payTypeText = (TextView) v.findViewById(R.id.trade_payType);
            merchantLayout = (LinearLayout) v.findViewById(R.id.layout_merchant);
            merchantText = (TextView) v.findViewById(R.id.trade_merchant);
            tradeNoLayout = (LinearLayout) v.findViewById(R.id.layout_tradeNo);
            tradeNoText = (TextView) v.findViewById(R.id.trade_no);
            // 充值
            rechargeLayout = (LinearLayout) v.findViewById(R.id.layout_recharge);
            rechargeTypeText = (TextView) v.findViewById(R.id.recharge_type);
        }

        private void bind(BillingEntry billingEntry) {
            tradeTypeIcon.setImageResource(getTradeIconRes(billingEntry.getTrade_type()));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            // Trade time is taken as seconds and multiplied by 1000 for Date; the long literal
            // keeps the product from overflowing an int.
            tradeDate.setText(format.format(new Date(billingEntry.getTrade_time() * 1000L)));
            tradeMoney.setText(formatAmount(billingEntry.getTrade_amount()));
            // Only the exact payment method text 微币 switches the unit; any other method, including
            // null, shows 元.
            monetaryUnit.setText("微币".equals(billingEntry.getPayment_method()) ? "微币" : "元");
            tradeDesc.setText(billingEntry.getTrade_desc());

            // A recycled row may still show detail rows from its previous entry, so all four are
            // hidden first and the switch below reopens only those this entry needs.
            payTypeLayout.setVisibility(View.GONE);
            merchantLayout.setVisibility(View.GONE);
            tradeNoLayout.setVisibility(View.GONE);
            rechargeLayout.setVisibility(View.GONE);
            // A null trade type would already have thrown in getTradeIconRes. help, help-collect
            // and public-welfare show the payment row only when a method is present, charge shows
            // the recharge row, and cash shows no detail row. Every other type shows payment,
            // counterpart name and trade number.
            switch (billingEntry.getTrade_type()) {
                case "help":
                case "help-collect":
                case "public-welfare":
                    if(!TextUtils.isEmpty(billingEntry.getPayment_method())){
                        payTypeLayout.setVisibility(View.VISIBLE);
                        payTypeText.setText(billingEntry.getPayment_method());
                    }
                    break;

                case "charge":
                    rechargeLayout.setVisibility(View.VISIBLE);
                    rechargeTypeText.setText(billingEntry.getPayment_method());
                    break;

                case "cash":
                    break;
                default:
                    payTypeLayout.setVisibility(View.VISIBLE);
                    merchantLayout.setVisibility(View.VISIBLE);
                    tradeNoLayout.setVisibility(View.VISIBLE);

                    payTypeText.setText(billingEntry.getPayment_method());
                    merchantText.setText(billingEntry.getUser_name());
                    tradeNoText.setText(billingEntry.getTrade_no());
                    break;
            }
        }

        /**
         * Maps a trade type to its icon; charge and any type not listed fall back to the generic
         * goods icon.
         */
        private int getTradeIconRes(String tradeType) {
            int resId;
            switch (tradeType){
                case "public-welfare":
                    resId= R.drawable.wo_gongyi;
                    break;
                case "cash":
                    resId = R.drawable.wo_tixian;//提现申请
                    break;
                case "help":
                    resId = R.drawable.wo_paihuo;//我要拍货
                    break;
                case "help-collect":
                    resId = R.drawable.wo_qianghuo;//我要抢货
                    break;
                default:
                    resId = R.drawable.wo_shangpin;
                    break;
            }
            return resId;

        }

        /**
         * 保留两位小数
         */
        private String formatAmount(String amount) {
            // Expects a one-character sign prefix followed by a decimal number: "+12.5" splits
            // into "+" and "12.5" and becomes "+12.50", and "-3" gives "-3.00". An empty string
            // throws StringIndexOutOfBoundsException, and a prefix alone throws
            // NumberFormatException from BigDecimal.
            String prefix = amount.substring(0, 1);
            String value = amount.substring(1, amount.length());
            DecimalFormat format = new DecimalFormat("#0.00");
            // The value passes through double before formatting, and DecimalFormat rounds
            // half-even to the two places of the pattern.
            double d = new BigDecimal(value).doubleValue();
            return prefix + format.format(d);
        }
    }
}
