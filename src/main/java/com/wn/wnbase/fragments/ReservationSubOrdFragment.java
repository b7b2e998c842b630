/*
 * Shows a reservable product passed in through newInstance and submits a reservation order for it.
 * onCreate copies the product and its home-service flag into the persistent ReservationState.
 * bindViews wires the views and click handlers, and onResume calls refreshDetails to fill in the
 * texts. Picking an address runs AccountDeliveryAddressActivity, and onActivityResult stores the
 * chosen address ID in the state. Submitting calls ReservationManager.purchaseProduct with this
 * fragment as a WeakReference callback; onResult then either reports the failure or opens
 * CommonTradeActivity and finishes the host activity.
 */
package com.wn.wnbase.fragments;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wn.wnbase.activities.AccountDeliveryAddressActivity;
import com.wn.wnbase.activities.CommonTradeActivity;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.CommonAccountManager;
import com.wn.wnbase.managers.ReservationManager;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.comment.DeliveryAddrResponse;
import merchant.comment.DeliveryAddress;
import merchant.comment.TradeDeadlineResponse;
import merchant.common.ImageUrls;
import merchant.common.StateView;
import merchant.model.ProductInfo;
import com.wn.merchant.R;
import merchant.task.TaskController;

public class ReservationSubOrdFragment extends BaseFragment implements HttpDataManager.HttpCallback {

    private CommonAccountManager contextHelper;

    @Override
    protected PersistentState createPersistentState() {
        return new ReservationState();
    }

    /**
     * type is 0 or 1, as taken from the product's home-service flag, and indexes the two-entry
     * label array in bindViews. wnReservation is the product being ordered. addressID stays null
     * or empty until an address is picked or a default one arrives in onResult.
     */
    private static class ReservationState extends PersistentState {
        private int type;
        private ProductInfo wnReservation;
        private String addressID;


    }

    /**
     * onCreate reads the product back from the "reservationOrder" argument, and first creation
     * fails without it, so the fragment is meant to be built here.
     */
    public static ReservationSubOrdFragment newInstance(ProductInfo wnReservation) {
        ReservationSubOrdFragment rs = new ReservationSubOrdFragment();
        Bundle args = new Bundle();
        args.putSerializable("reservationOrder", wnReservation);
        rs.setArguments(args);
        return rs;
    }

    /**
     * The cast holds because createPersistentState returns a ReservationState.
     */
    public ReservationState getState() {
        return (ReservationState) super.getPersistentState();
    }

    private TextView purchaseGoods, reservationName, reservationDesc, purchasePrice, purchaseQuantity;
    private TextView pickupSelf;
    private TextView deliveryAddressType;
    private Button submitButton;
    private LinearLayout payMoneyPanel;
    private LinearLayout addressLayout;
    private TextView serviceTime, serviceTimeLength;
    private ImageView picture;
    private StateView stateView;
    private TextView totalPrice;//总计
    private int serviceType = 0;

    /**
     * Moves the start moment forward 0 days for type 0, 1 day for type 1 and 2 days for any other
     * value, keeping the time of day. The lenient default Calendar rolls an overflowing day into
     * the next month, e.g. 31 January with type 1 sets day 32 and yields 1 February.
     */
    public static Date getServiceDate(int type, Long startTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(startTime));

        int serviceDate = cal.get(Calendar.DAY_OF_MONTH);

        if (type == 0) {
            cal.set(Calendar.DAY_OF_MONTH, serviceDate);
        } else if (type == 1) {
            cal.set(Calendar.DAY_OF_MONTH, serviceDate + 1);
        } else {
            cal.set(Calendar.DAY_OF_MONTH, serviceDate + 2);
        }
        return cal.getTime();

    }

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        contextHelper = new CommonAccountManager(getLifecycleHelper());
        // Images get rounded corners of tiny_corner_radius, fall back to emptydate for an empty
        // URI or a failed load, and are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate).showImageOnFail(R.drawable.emptydate).cacheInMemory(true).cacheOnDisk(true).build();
        purchaseManager = new ReservationManager(new TaskController());
        // Arguments are read only on first creation; on re-creation the values already held in the
        // state are used.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                getState().wnReservation = (ProductInfo) getArguments().getSerializable("reservationOrder");
            }
            // Precondition: the product must be set by now. The flag must be 0 or 1 because
            // bindViews indexes a two-entry array with it.
            getState().type = getState().wnReservation.getProduct_is_home_service();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reservation_order, container, false);

        // STATE_NULL is the idle state; onStart switches to loading, and onResult and onFailure
        // switch back.
        stateView = new StateView(getActivity(), (RelativeLayout) v.findViewById(R.id.content_view));
        stateView.setState(StateView.ViewState.STATE_NULL);

        bindViews(v);

        return v;
    }

    private void bindViews(View v) {

        purchaseGoods = (TextView) v.findViewById(R.id.purchase_goods);
        reservationName = (TextView) v.findViewById(R.id.reservation_name);
        reservationDesc = (TextView) v.findViewById(R.id.reservation_desc);
        purchasePrice = (TextView) v.findViewById(R.id.purchase_price);
        serviceTime = (TextView) v.findViewById(R.id.service_time);
        picture = (ImageView) v.findViewById(R.id.picture);
        purchaseQuantity = (TextView) v.findViewById(R.id.purchase_quantity);
        serviceTimeLength = (TextView) v.findViewById(R.id.service_time_length);

        payMoneyPanel = (LinearLayout) v.findViewById(R.id.pay_money_penal);
        totalPrice = (TextView) v.findViewById(R.id.total_price);

        pickupSelf = (TextView) v.findViewById(R.id.tv_pickup_self);

        // Type 1 shows the second label and also reveals the pay panel; type 0 hides it.
        String[] purchaseTypefront = {"到店服务", "上门服务"};
        pickupSelf.setText(purchaseTypefront[getState().type]);
        if (getState().type == 1) {
            payMoneyPanel.setVisibility(View.VISIBLE);
        } else {
            payMoneyPanel.setVisibility(View.GONE);
        }

        deliveryAddressType = (TextView) v.findViewById(R.id.delivery_address_type);
        submitButton = (Button) v.findViewById(R.id.reservation_order_submit);
        addressLayout = (LinearLayout) v.findViewById(R.id.address);
        loadProductImage();

        // Both the address row and its text open the address list in choosing mode with request
        // code 100.
        addressLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReservationSubOrdFragment.this.getActivity(), AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                startActivityForResult(intent, 100);
            }
        });
        deliveryAddressType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReservationSubOrdFragment.this.getActivity(), AccountDeliveryAddressActivity.class);
                intent.putExtra("choose_address", 1);
                startActivityForResult(intent, 100);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A home-service order (type 1) cannot be sent without an address ID; an in-store
                // order sends 0 in its place.
                if (getState().type == 1 && TextUtils.isEmpty(getState().addressID)) {
                    showToast("请选择服务地址");
                } else {
                    // Disabled so repeated taps do not send duplicate orders; only a failed
                    // Reservation_purchase in onResult turns it back on.
                    submitButton.setEnabled(false);
                    // The product ID, account ID and address ID go through Integer.parseInt, so
                    // each must be a decimal integer string or the click throws
                    // NumberFormatException; the quantity is fixed at 1.
                    purchaseManager.purchaseProduct(
                            Integer.parseInt(getState().wnReservation.getProduct_id()),
                            getState().wnReservation.getReservationEntityInfo().entity_id,
                            Integer.parseInt(getState().wnReservation.getReservationEntityInfo().entity_account_id),
                            1,
                            Integer.parseInt(getState().type == 0 ? "0"
                                    : getState().addressID),
                            new WeakReference<HttpDataManager.HttpCallback>(ReservationSubOrdFragment.this)
                    );
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, not the request code. Result 102 with no data hides the
        // address row. With data, the row shows the chosen address and its ID is stored for the
        // submit check.
        if (resultCode == 102) {
            if (data == null) {
                addressLayout.setVisibility(View.GONE);
            } else {
                String address = data.getStringExtra("choosed_address");
                getState().addressID = data.getStringExtra("choosed_address_id");
                addressLayout.setVisibility(View.VISIBLE);
                deliveryAddressType.setText(address);
            }
        }
    }

    /**
     * Only the first image is shown, turned into an absolute URL; a null or empty array shows the
     * placeholder.
     */
    private void loadProductImage() {
        if (getState().wnReservation.getProduct_images() != null
                && getState().wnReservation.getProduct_images().length > 0) {
            imageLoader.displayImage(ImageUrls.toAbsoluteUrl(getState().wnReservation.getProduct_images()[0]),
                    picture, imageOptions);
        } else {
            picture.setImageResource(R.drawable.emptydate);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDetails();
    }

    /**
     * Null or empty input gives zero; otherwise the value is rounded half up to two decimals, e.g.
     * "12.345" gives 12.35 and "5" gives 5.00.
     */
    private BigDecimal formatPrice(String price) {
        return TextUtils.isEmpty(price) ? new BigDecimal(0) : new BigDecimal(price).setScale(2,
                BigDecimal.ROUND_HALF_UP);
    }

    private ReservationManager purchaseManager;

    private void refreshDetails() {

        ProductInfo wnReservation = getState().wnReservation;
        if (wnReservation != null) {
            reservationName.setText(wnReservation.getProduct_name());
            reservationDesc.setText(wnReservation.getProduct_desc());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            Date serviceServiceTime = null;
            // Multiplying by 1000 treats the start time as seconds and turns it into milliseconds
            // for Date.
            Long productStartTime = wnReservation.getProduct_start_time() * 1000L;
            // Flags 0 and 1 pass through as day offsets; any other value is treated as 2.
            int serviceTimeKind = wnReservation.getBooking_service_time_flag();
            if (serviceTimeKind == 0) {
                serviceServiceTime = getServiceDate(0, productStartTime);
            } else {
                if (serviceTimeKind == 1) {
                    serviceServiceTime = getServiceDate(1, productStartTime);
                } else {
                    serviceServiceTime = getServiceDate(2, productStartTime);
                }
            }
            // The text is the date as yyyy.MM.dd, two spaces, then the raw start and end strings
            // joined by ~.
            serviceTime.setText(sdf.format(serviceServiceTime) + "  " + wnReservation.getBooking_service_start_time() + "~" + wnReservation
                    .getBooking_service_end_time());
            serviceTimeLength.setText(
                    formatDuration(wnReservation.getBooking_service_start_time(), wnReservation.getBooking_service_end_time()));

            // The unit price is formatted to two decimals, while the total shows the raw price
            // string.
            purchasePrice.setText("￥" + formatPrice(wnReservation.getProduct_price()).toString() + "");
            totalPrice.setText("合计：" + wnReservation.getProduct_price());
        }
    }

    /**
     * Parses both HH:mm strings and splits their millisecond difference into whole hours and the
     * remaining minutes. For 09:00 to 10:30 the difference is 5400000 ms, which gives 1小时30分钟. For
     * 09:00 to 09:05 the result is hour 0 and minute 5, padded to 05. A zero minute part drops the
     * minute unit, and a string that fails to parse leaves its time at 0.
     */
    public String formatDuration(String start, String end) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Long startTime = 0L;
        Long endTime = 0L;
        try {
            startTime = df.parse(start).getTime();
            endTime = df.parse(end).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String duration = "";
        Long time = endTime - startTime;
        String hour = time / 3600000 + "";
        String minute = (time / (60 * 1000) % 60) + "";

        if (minute.equals("0")) {
            duration = hour + "小时";
        } else {
            duration = hour
                    + "小时"
                    + (minute.length() == 1 ? "0" + minute : minute)
                    + "分钟";
        }
        return duration;
    }


    @Override
    public void onStart(String apiName) {
        Log.d("ReservationSubOrdFragment", "didStartRequest" + apiName);
        if (stateView != null) {
            // The null check covers a request that starts before onCreateView has built the state
            // view.
            stateView.setState(StateView.ViewState.STATE_LOADING);
        }
    }

    @Override
    public void onResult(String apiName, Boolean isOk, String error, Object result) {
        Log.d("ReservationSubOrdFragment", "didStartRequest " + apiName);
        stateView.setState(StateView.ViewState.STATE_NULL);
        // A missing or empty address list shows the row with the pick-merchant prompt. Otherwise
        // the first address whose isDefault is "1" is shown and its ID stored.
        if (apiName.equalsIgnoreCase("query_delivery_address")) {
            if (!isOk) {
                if (error != null)
                    showToast(error);
                else
                    showToast(getString(R.string.delivery_address_failure));
            } else {
                boolean isEmpty = true;
                if (((DeliveryAddrResponse) result).getDelivery_addrs() != null) {
                    DeliveryAddrResponse daResult = (DeliveryAddrResponse) result;
                    DeliveryAddress[] addrs = daResult.getDelivery_addrs();
                    if (addrs.length > 0) {
                        // a non-empty list without a default address leaves the address view untouched
                        isEmpty = false;
                        for (int i = 0; i < addrs.length; i++) {
                            if (addrs[i].getIsDefault().equals("1")) {
                                addressLayout.setVisibility(View.VISIBLE);
                                deliveryAddressType.setText(addrs[i].getAddress());
                                getState().addressID = addrs[i].getId();
                                break;
                            }
                        }
                    }
                }
                if (isEmpty) {
                    addressLayout.setVisibility(View.VISIBLE);
                    deliveryAddressType.setText(getString(R.string.findout_prduct_order_pick_merchant));
                }
            }
        }
        if (apiName.equalsIgnoreCase("Reservation_purchase")) {
            if (!isOk) {
                // Submit is re-enabled for a retry. A server message appears in a dialog whose OK
                // button closes the host activity; without a message there is only a toast.
                submitButton.setEnabled(true);
                if (!TextUtils.isEmpty(error)) {
                    showErrorDialog(error);
                } else {
                    showToast("订单提交失败");
                }
            } else {
                // The trade screen gets the trade number, the product, source code 1006, the
                // payment deadline as a Long and the duration text, and the host activity is
                // finished after starting it.
                TradeDeadlineResponse tradeState = (TradeDeadlineResponse) result;
                Intent intent = new Intent(getActivity(), CommonTradeActivity.class);

                intent.putExtra("trade_no", tradeState.getTrade_no());
                intent.putExtra("object", getState().wnReservation);
                intent.putExtra("invoke_source", 1006);
                intent.putExtra("trade_end", Long.valueOf(tradeState.getPayment_deadline()));
                intent.putExtra("service_time", formatDuration(getState().wnReservation.getBooking_service_start_time(), getState().wnReservation
                        .getBooking_service_end_time()));
                startActivity(intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onFailure(String apiName, int code) {
        Log.d("ReservationSubOrdFragment", "didFailRequest " + apiName + " code = " + code);
        stateView.setState(StateView.ViewState.STATE_NULL);
        showToast(getString(R.string.server_error) + ", code:" + code);
    }

    private void showErrorDialog(String error) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();

        // Android requires window features to be requested before setContentView adds content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_coupon_confirm_layout);
        dialog.setTitle("");
        dialog.show();

        ((TextView) dialog.findViewById(R.id.text_title)).setText("提交订单失败");
        ((TextView) dialog.findViewById(R.id.text)).setText(error);
        // With cancel hidden, OK is the only button shown, and it dismisses the dialog and
        // finishes the host activity.
        TextView btnCancel = (TextView) dialog.findViewById(R.id.button1);
        btnCancel.setText("取消");
        btnCancel.setVisibility(View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCancel.setVisibility(View.GONE);
        TextView btnOK = (TextView) dialog.findViewById(R.id.button2);
        btnOK.setText("确定");
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();
            }
        });

        dialog.show();
    }
}
