/*
 * Drives a form for creating or changing a flash-sale item: it fills the fields from an item
 * passed in the launching intent, checks the input, uploads any locally picked images, and then
 * sends the item to the server. Form data that must outlive the views is kept in SecKillState,
 * which is reached through getSecKillState. Submission is a chain. validateAndSubmit starts
 * uploadNextImage, which reuses image URLs the item already has. For each local image it requests
 * an upload token, and the "qinniu_token" branch of onResult passes it to uploadImage, whose
 * completion handler moves on to the next image. When no images remain, submitNewSeckill or
 * submitChangedSeckill is called, chosen by the "func" extra, and a successful server reply closes
 * the screen with RESULT_OK. Four date and time fields open managed picker dialogs, and timeFlag
 * records which field the picked value belongs to.
 */
package com.wn.wnbase.activities;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.SecKillManager;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.wn.merchant.R;
import merchant.catalog2.MerchantEntity2;
import merchant.catalog2.SeckillCommodity;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import merchant.session.ApiResponse;
import merchant.session.AppState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating or changing a flash-sale item. Images are uploaded one at a time before the
 * item itself is submitted, and the results arrive through the HttpCallback callbacks below.
 */
public class SecKillActivity extends BaseImagePickingActivity implements HttpDataManager.HttpCallback {

    /**
     * Holds the form state that lives in the persistence object from createPersistence rather than
     * in the views. onCreate only seeds these fields when savedInstanceState is null, so on a
     * recreation they are taken as they already are.
     */
    protected static class SecKillState extends PickingState {
        /**
         * Each date or time field's click or focus listener sets this before calling showDialog.
         * dateSetListener and timeSetListener read it to decide which EditText gets the picked
         * value. onCreate seeds it with 1.
         */
        private int timeFlag;// 当前选择的控件：0、1 为日期，2、3 为时间
        /**
         * Local midnight of the chosen start day, in epoch millis, written by dateSetListener.
         * Zero means no date was picked, and validateAndSubmit rejects that. Editing an existing
         * item does not fill this or endDate, so both dates must be picked again.
         */
        private long startDate;
        private long endDate;
        /**
         * Flipped by each tap on specialPriceFlag and seeded from the item's special flag being
         * "1". validateAndSubmit and both submit methods read this flag, not any view, to decide
         * whether a special price is required and sent.
         */
        private boolean mIsSupportSpecial;
        /**
         * Seeded from the item's shipping field being "1" and used to pre-check the delivery box.
         * At submit time it is overwritten from the checkbox.
         */
        private boolean mIsShippingEnable;
        /**
         * The item passed in the "seckill" extra. When it is non-null, initViews pre-fills the
         * form from it, and submitChangedSeckill takes the id to update from it.
         */
        private SeckillCommodity mSeckilCommodity;
        /**
         * Index of the next bean in secKillImageBeans that the upload chain will handle.
         * validateAndSubmit resets it to 0, and it is advanced once per reused URL or successful
         * upload.
         */
        private int mCurrentImagesUploadCount;
        /**
         * The most recent picker values. The listeners use them only while building the display
         * text.
         */
        private int mYear;
        private int mMonth;
        private int mDay;
        private int mHour;
        private int mMinute;
        /**
         * The order of this list is the order of the image grid, the order of the upload chain and
         * the order of uploadedImageUrls. The preview screen's "index" result also refers to a
         * position in it.
         */
        protected ArrayList<SecKillImageBean> secKillImageBeans; // 正在采集的图片

    }

    /**
     * The cast holds because createPersistence returns a SecKillState.
     */
    public SecKillState getSecKillState() {
        return (SecKillState) super.getPersistence();
    }

    /**
     * Factory for the persistence object. Returning SecKillState here is what makes every
     * getSecKillState cast valid.
     */
    @Override
    protected PersistenceState createPersistence() {
        return new SecKillState();
    }

    private EditText goodsNameEdit;
    private EditText personLimitEdit;
    private EditText detailedContentEdit;
    private TextView originalPriceLabel;
    private EditText originalPriceEdit;
    private TextView preferentialPriceLabel;
    private EditText preferentialPriceEdit;
    private TextView preferentialPrice2Label;
    private EditText preferentialPrice2Edit;
    private TextView numberOfLabel;
    private EditText numberOfEdit;
    private TextView startTimeLabel;
    private TextView endedTimeLabel;
    private CheckBox deliveryCheckBox;
    private EditText noteEdit;
    /**
     * Tag for the debug logs written in onResult and onFailure.
     */
    private String logTag = "SecKillActivity";
    private LinearLayout addImageLayout;
    private MerchantEntity2 shopEntity;
    private LinearLayout preferentialPrice2Layout;
    /**
     * Guard against starting a second upload-and-submit chain. validateAndSubmit sets it, and
     * every failure path (server error, token failure, failed upload) clears it so the user can
     * try again. On success it stays set because the activity finishes.
     */
    private boolean submitting;
    protected DisplayImageOptions displayOptions;
    /**
     * Image references sent with the item, rebuilt on each submit in bean order. Each entry is
     * either a reused existing URL or the "key" returned by an upload.
     */
    private ArrayList<String> uploadedImageUrls;
    private SecKillManager seckillManager;
    protected StateView pageStateView;
    /**
     * Rebuilt by refreshImageGrid on every call. The first row holds grid slots 0 to 3 and the
     * second row holds slots 4 to 7.
     */
    LinearLayout firstImageRow;
    LinearLayout secondImageRow;
    private LinearLayout deliveryLayout; // 可选送货上门配送
    private ImageView specialPriceFlag;
    private EditText specialPriceEdit;
    private RelativeLayout specialPriceLayout;

    private LinearLayout entitySetLayout;// 根据配送服务的配送按钮和商家配送设置显示范围
    private View splitView;
    private TextView entitySetLink;// 商家配送的设置链接
    private TextView deliveryTipsView;// 商家是否提供配送服务的文本
    private TextView deliveryInfoView;

    private TextView goodsNameLabel;

    private TextView detailedContentLabel;

    private EditText openDateEdit;

    private EditText endDateEdit;

    private EditText openTimeEdit;

    private EditText endTimeEdit;

    /**
     * Taken from the "func" extra. The value "change" (case ignored) routes the finished chain to
     * submitChangedSeckill, and any other value creates a new item.
     */
    private String function = "create";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State seeding must come before initViews, because initViews pre-fills the form from
        // mSeckilCommodity and builds the grid from secKillImageBeans.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seckill);
        // Only on a fresh start: a recreated activity keeps the state it already has rather than
        // reading the intent again.
        if (savedInstanceState == null) {
            getSecKillState().timeFlag = 1;
            if (getIntent().hasExtra("seckill")) {
                getSecKillState().mSeckilCommodity = (SeckillCommodity) getIntent().getSerializableExtra("seckill");
                getSecKillState().mIsShippingEnable = getSecKillState().mSeckilCommodity.getSeckill_comm_shipping()
                        .equals("1");
                // 修改爆款时 商家是否支持状态
                getSecKillState().mIsSupportSpecial = getSecKillState().mSeckilCommodity.seckill_comm_is_special_seckill == null ? false
                        : getSecKillState().mSeckilCommodity.seckill_comm_is_special_seckill.equals("1");
            }
            // Starts empty for a new item. initViews replaces it with the item's own image URLs
            // when there are any.
            getSecKillState().secKillImageBeans = new ArrayList<SecKillImageBean>();
        }

        // Read on every creation, because this field is not part of the persisted state.
        if (getIntent().hasExtra("func")) {
            function = getIntent().getStringExtra("func");
        }
        setupActionBar();
        setTitle("返回");
        uploadedImageUrls = new ArrayList<String>();
        seckillManager = new SecKillManager(getLifecycleTracker());
        firstImageRow = null;
        secondImageRow = null;
        // savedInstanceState is passed on so initViews skips pre-filling when the views are being
        // restored.
        initViews(savedInstanceState);
        // 获取今天的日期
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = format.format(new Date());
        // 获取现在的时间
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String nowTime = simpleDateFormat.format(new Date());

        // 获取当前时间
        Date date = new Date();
        // 增加一个小时
        date.setTime(System.currentTimeMillis() + 1 * 60 * 60 * 1000);
        // 获取往后一个小时的日期
        String afterDate = format.format(date);
        // 获取往后一个小时的时间
        String afterNowTime = simpleDateFormat.format(date);

        // 把数据设置到选择器上面
        openDateEdit.setText("");
        // Both date fields start blank, and startDate and endDate stay 0 until a date is picked,
        // so validateAndSubmit forces a choice.
        endDateEdit.setText("");
        // The start time defaults to now and the end time to one hour later, both as "HH:mm". Both
        // are later compared as times on the same day, so at 23:30 the defaults become 23:30 and
        // 00:30, and the end-after-start check rejects them until one is changed.
        openTimeEdit.setText(nowTime);
        // 获取当前时间后一个小时的时间
        endTimeEdit.setText(afterNowTime);

        // Options used by refreshImageGrid for every thumbnail: rounded corners from
        // tiny_corner_radius, the emptydate drawable for a missing or failed image, and caching in
        // memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius))).showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    /**
     * Shows the shop's delivery terms from the entity in AppState. It is called from initViews and
     * again after the shop settings screen returns with request 1001. It returns early if either
     * text view is not bound yet.
     */
    private void refreshDeliveryInfo() {
        if (deliveryTipsView == null || deliveryInfoView == null)
            return;
        // Service flag 1 means the shop offers delivery: the box is shown and checked, which also
        // fires its listener and reveals the delivery layout.
        if (AppState.getInstance().getEntity().getEntity_is_service() == 1) {
            deliveryCheckBox.setVisibility(View.VISIBLE);
            deliveryCheckBox.setChecked(true);
            deliveryTipsView.setText("如需修改请点击");
            String entity_delivery_charge = AppState.getInstance().getEntity().getEntity_delivery_charge();
            String entity_delivery_range = AppState.getInstance().getEntity().getEntity_delivery_range();
            String entity_delivery_charge_threshold = AppState.getInstance().getEntity()
                    .getEntity_delivery_charge_threshold();
            // The charge, range and threshold values are shown in red through Html.fromHtml.
            // formatPrice turns a charge of "5" into "5.0".
            String p1 = "商品配送费:<font color=\"#ff0000\">￥"
                    + formatPrice(entity_delivery_charge) + "</font>,";
            String p2 = "配送范围:<font color=\"#ff0000\">" + entity_delivery_range + "</font><br>";
            String p3 = "购买送货上门商品满<font color=\"#ff0000\">" + entity_delivery_charge_threshold + "元</font>免配送费";
            deliveryInfoView.setText(Html.fromHtml(p1 + p2 + p3));
        } else {
            // Without the service the box is unchecked before it is hidden, so the submit methods
            // read it as no shipping.
            deliveryTipsView.setText("店铺不支持送货上门,如需修改请点击");
            deliveryCheckBox.setChecked(false);
            deliveryCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * <p>
     * 初始化view
     * </p>
     */
    public void initViews(Bundle savedInstanceState) {
        // Wraps the page root so the loading overlay can be shown while requests run.
        pageStateView = new StateView(this, (RelativeLayout) findViewById(R.id.ll_seckill_page));
        goodsNameLabel = (TextView) findViewById(R.id.tv_goods_name);
        goodsNameEdit = (EditText) findViewById(R.id.et_goods_names);
        detailedContentLabel = (TextView) findViewById(R.id.tv_detailed_content);
        detailedContentEdit = (EditText) findViewById(R.id.et_detailed_content);
        originalPriceLabel = (TextView) findViewById(R.id.tv_original_price);
        originalPriceEdit = (EditText) findViewById(R.id.et_original_price);
        preferentialPriceLabel = (TextView) findViewById(R.id.tv_preferential_price);
        preferentialPriceEdit = (EditText) findViewById(R.id.et_preferential_price);
        preferentialPrice2Label = (TextView) findViewById(R.id.tv_preferential_price2);
        preferentialPrice2Edit = (EditText) findViewById(R.id.et_preferential_price2);
        preferentialPrice2Layout = (LinearLayout) findViewById(R.id.ll_preferential_price2);
        numberOfLabel = (TextView) findViewById(R.id.tv_number_of);
        numberOfEdit = (EditText) findViewById(R.id.et_number_of);
        startTimeLabel = (TextView) findViewById(R.id.tv_start_time);

        endDateEdit = (EditText) findViewById(R.id.et_end_data);
        openDateEdit = (EditText) findViewById(R.id.et_open_data);
        endTimeEdit = (EditText) findViewById(R.id.et_end_time);
        openTimeEdit = (EditText) findViewById(R.id.et_open_time);

        endedTimeLabel = (TextView) findViewById(R.id.tv_ended_time);
        addImageLayout = (LinearLayout) findViewById(R.id.ll_add_image);
        noteEdit = (EditText) findViewById(R.id.et_seckill_comm_note);
        personLimitEdit = (EditText) findViewById(R.id.person_limit_editbox);
        specialPriceLayout = (RelativeLayout) findViewById(R.id.re_special_price);
        specialPriceEdit = (EditText) findViewById(R.id.et_special_price);
        specialPriceFlag = (ImageView) findViewById(R.id.sp_special_price_flag);
        // The entity is dereferenced without a null check further down and in the delivery
        // listener, so this screen expects AppState to hold the shop entity.
        shopEntity = AppState.getInstance().getEntity();
        if (shopEntity != null && shopEntity.getEntity_twice_price_flag() > 0) {
            preferentialPrice2Layout.setVisibility(View.GONE);
        } else {
            preferentialPrice2Layout.setVisibility(View.GONE);
        }
        // Toggles the special-price choice in the state and redraws its icon from the state.
        specialPriceFlag.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getSecKillState().mIsSupportSpecial = !getSecKillState().mIsSupportSpecial;

                updateSpecialPriceFlag();
            }
        });
        // The delivery views must be bound before refreshDeliveryInfo runs, because it checks the
        // box and so fires this listener.
        deliveryCheckBox = (CheckBox) findViewById(R.id.seckill_delivery);
        deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery);
        entitySetLayout = (LinearLayout) findViewById(R.id.layout_entity_set);
        splitView = findViewById(R.id.split);
        // Shows or hides the delivery details with the box. For a shop with the service it also
        // shows or hides the settings link area and moves splitView: a 0dp top margin when checked
        // and 10dp when unchecked. The cast needs splitView to sit in a LinearLayout.
        deliveryCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    if (AppState.getInstance().getEntity().getEntity_is_service() == 1) {
                        entitySetLayout.setVisibility(View.VISIBLE);
                        // Converts 0dp to pixels, which is 0 at any density.
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
                                .getDisplayMetrics());
                        LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) splitView
                                .getLayoutParams();
                        mLayoutParams.setMargins(0, px, 0, 0);
                        splitView.setLayoutParams(mLayoutParams);
                    }
                } else {
                    deliveryLayout.setVisibility(View.GONE);
                    if (AppState.getInstance().getEntity().getEntity_is_service() == 1) {
                        entitySetLayout.setVisibility(View.GONE);
                        // At density 3, 10dp becomes 30px.
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                                .getDisplayMetrics());
                        LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) splitView
                                .getLayoutParams();
                        mLayoutParams.setMargins(0, px, 0, 0);
                        splitView.setLayoutParams(mLayoutParams);
                    }
                }
            }
        });
        // These must be bound before the refreshDeliveryInfo call below, or it returns without
        // doing anything.
        deliveryInfoView = (TextView) findViewById(R.id.delivery_info);
        deliveryTipsView = (TextView) findViewById(R.id.delivery_tips);
        // 配送费
        refreshDeliveryInfo();
        
        // An underlined link to the shop settings screen. It is started with request 1001, and a
        // RESULT_OK reply reruns refreshDeliveryInfo in onActivityResult.
        entitySetLink = (TextView) findViewById(R.id.entity_set);
        entitySetLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        entitySetLink.getPaint().setAntiAlias(true);
        entitySetLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecKillActivity.this, MerchantShopUpdateActivity.class);
                startActivityForResult(intent, 1001);
            }
        });
        // Draws the special-price icon to match the state, which may be true when editing an item
        // or after a restore.
        updateSpecialPriceFlag();

        // Each date and time field acts as a picker button. A click sets timeFlag to the field's
        // id and opens the managed dialog with the same id: 0 start date, 1 end date, 2 start
        // time, 3 end time.
        openDateEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSecKillState().timeFlag = 0;
                showDialog(0);
            }
        });

        // Keeps the original price to at most one decimal digit. Typing "12.34" makes the length 5
        // and the dot index 2, and 5-1-2=2>1, so the text is cut to "12.3". A lone "." becomes
        // "0.", and a leading zero followed by anything but a dot collapses to "0", so "05"
        // becomes "0". Each setText runs this watcher again with the new text, which then passes
        // every check.
        originalPriceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 1 + 1);
                        originalPriceEdit.setText(s);
                        originalPriceEdit.setSelection(s.length());
                    }
                }
                // substring(0) is the whole trimmed text, so this matches only when the field is
                // exactly ".".
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    originalPriceEdit.setText(s);
                    originalPriceEdit.setSelection(2);
                }

                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    // Character 1 exists here because the trimmed length is above 1.
                    if (!s.toString().substring(1, 2).equals(".")) {
                        originalPriceEdit.setText(s.subSequence(0, 1));
                        originalPriceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The same one-decimal, leading-dot and leading-zero rules as the original price watcher,
        // applied to the preferential price.
        preferentialPriceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 1 + 1);
                        preferentialPriceEdit.setText(s);
                        preferentialPriceEdit.setSelection(s.length());
                    }
                }
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    preferentialPriceEdit.setText(s);
                    preferentialPriceEdit.setSelection(2);
                }

                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        preferentialPriceEdit.setText(s.subSequence(0, 1));
                        preferentialPriceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The same price-input rules, applied to the second-item price field.
        preferentialPrice2Edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 1 + 1);
                        preferentialPrice2Edit.setText(s);
                        preferentialPrice2Edit.setSelection(s.length());
                    }
                }
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    preferentialPrice2Edit.setText(s);
                    preferentialPrice2Edit.setSelection(2);
                }

                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        preferentialPrice2Edit.setText(s.subSequence(0, 1));
                        preferentialPrice2Edit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The same price-input rules, applied to the special price that validateAndSubmit requires
        // when the special flag is on.
        specialPriceEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 1 + 1);
                        specialPriceEdit.setText(s);
                        specialPriceEdit.setSelection(s.length());
                    }
                }
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    specialPriceEdit.setText(s);
                    specialPriceEdit.setSelection(2);
                }

                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        specialPriceEdit.setText(s.subSequence(0, 1));
                        specialPriceEdit.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        endDateEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSecKillState().timeFlag = 1;
                showDialog(1);
            }
        });

        // Focus can reach these fields without a click, for example by keyboard navigation. On
        // gaining focus the soft keyboard is hidden and the matching picker opens, so no text is
        // typed into these fields.
        openDateEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 0;
                    hideKeyboard(v);
                    showDialog(0);
                }
            }
        });
        endDateEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 1;
                    hideKeyboard(v);
                    showDialog(1);
                }
            }
        });
        // Time fields use flags 2 and 3, which is what timeSetListener checks to choose its target
        // field.
        openTimeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSecKillState().timeFlag = 2;
                showDialog(2);
            }
        });
        openTimeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 2;
                    hideKeyboard(v);
                    showDialog(2);
                }
            }
        });
        endTimeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSecKillState().timeFlag = 3;
                showDialog(3);
            }
        });
        endTimeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getSecKillState().timeFlag = 3;
                    hideKeyboard(v);
                    showDialog(3);
                }
            }
        });
        // 商家是否开启 超级爆款
        MerchantEntity2 entity = AppState.getInstance().getEntity();
        // The special-price row is shown only when the shop's special flag is set to something
        // other than null or "0".
        if (entity.entity_is_special_seckill == null || entity.entity_is_special_seckill.equals("0")) {
            specialPriceLayout.setVisibility(View.GONE);
        } else {
            specialPriceLayout.setVisibility(View.VISIBLE);
        }
        // Pre-fills only on a fresh start with an existing item. On a restore the views keep their
        // own text. Stock is deliberately left blank, so it must be entered again before
        // validateAndSubmit passes.
        if (savedInstanceState == null && getSecKillState().mSeckilCommodity != null) {
            goodsNameEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_name());
            detailedContentEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_desc());
            originalPriceEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_old_price());
            preferentialPriceEdit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_current_price());
            preferentialPrice2Edit.setText(getSecKillState().mSeckilCommodity.getSeckill_comm_twice_price());
            numberOfEdit.setText("");
            noteEdit.setText(getSecKillState().mSeckilCommodity.seckill_comm_note);
            personLimitEdit.setText(getSecKillState().mSeckilCommodity.seckill_comm_personal_amount);
            specialPriceEdit.setText(getSecKillState().mSeckilCommodity.seckill_comm_special_seckill_price);
            // The shipping box is only set for shops with the service. Otherwise it stays
            // unchecked and hidden, as refreshDeliveryInfo left it.
            if (AppState.getInstance().getEntity().getEntity_is_service() == 1) {
                deliveryCheckBox.setChecked(getSecKillState().mIsShippingEnable);
            }
            // Each existing image becomes a bean that has a URL and an empty path. uploadNextImage
            // reuses these URLs instead of uploading.
            if (getSecKillState().mSeckilCommodity.getSeckill_comm_image_list() != null) {
                getSecKillState().secKillImageBeans = new ArrayList<SecKillImageBean>();
                for (int i = 0; i < getSecKillState().mSeckilCommodity.getSeckill_comm_image_list().size(); i++) {
                    String imageUlr = getSecKillState().mSeckilCommodity.getSeckill_comm_image_list().get(i);
                    SecKillImageBean mSecKillImageBean = new SecKillImageBean();
                    mSecKillImageBean.setSecKillImageUrl(imageUlr);
                    getSecKillState().secKillImageBeans.add(mSecKillImageBean);
                }
            }
        }
        refreshImageGrid();
        // Clears any overlay, so the form starts interactive.
        pageStateView.setState(ViewState.STATE_NULL);
    }

    /**
     * Rebuilds the whole image grid from secKillImageBeans. It loops over size+1 slots, where the
     * extra slot is the add button, shown only while there are fewer than 8 images. With 3 images,
     * slots 0 to 2 are thumbnails and the add button sits in slot 3 of the first row. With 4
     * images, slot 4 creates the second row for the add button.
     */
    private void refreshImageGrid() {
        addImageLayout.removeAllViews();
        for (int i = 0; i < getSecKillState().secKillImageBeans.size() + 1; i++) {

            if (i == 0) {
                firstImageRow = new LinearLayout(this);
                firstImageRow.setOrientation(LinearLayout.HORIZONTAL);
                addImageLayout.addView(firstImageRow);
            } else if (i == 4) {
                secondImageRow = new LinearLayout(this);
                secondImageRow.setOrientation(LinearLayout.HORIZONTAL);
                addImageLayout.addView(secondImageRow);
            }
            if (i == getSecKillState().secKillImageBeans.size()) {
                if (i < 8) {
                    ImageView mImageView = new ImageView(this);
                    setupImageLayout(mImageView);
                    mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ibt_add_image));
                    if (i < 4) {
                        firstImageRow.addView(mImageView);
                    } else {
                        secondImageRow.addView(mImageView);
                    }

                    mImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddImageClicked();
                        }
                    });
                }
            } else {
                // Every thumbnail opens the preview screen with its path and index under request
                // 1000. A RESULT_OK reply carrying "index" removes that bean in onActivityResult.
                ImageView mImageView = new ImageView(this);
                setupImageLayout(mImageView);
                if (i < 4) {
                    firstImageRow.addView(mImageView);
                } else {
                    secondImageRow.addView(mImageView);
                }
                final int position = i;
                String tempImageUrl;
                // Beans pre-filled from the item have a URL. Picked beans have their URL nulled by
                // setSecKillImagepath, so they fall back to the local path.
                if (getSecKillState().secKillImageBeans.get(i).getSecKillImageUrl() != null) {
                    tempImageUrl = getSecKillState().secKillImageBeans.get(i).getSecKillImageUrl();
                } else {
                    tempImageUrl = getSecKillState().secKillImageBeans.get(i).getSecKillImagepath();
                }
                if (tempImageUrl.contains("http://") || tempImageUrl.contains("https://")) {
                    ImageLoader.getInstance().displayImage(tempImageUrl, mImageView, displayOptions);
                } else {
                    ImageLoader.getInstance().displayImage("file://" + tempImageUrl, mImageView, displayOptions);
                }
                final String imageUrl = tempImageUrl;
                mImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SecKillActivity.this, ImagePreviewAndEditActivity.class);
                        intent.putExtra("image_path", imageUrl);
                        intent.putExtra("index", position);
                        startActivityForResult(intent, 1000);
                    }
                });

            }

        }

    }

    /**
     * Switches between the selected and unselected box icons according to mIsSupportSpecial.
     */
    private void updateSpecialPriceFlag() {
        if (getSecKillState().mIsSupportSpecial) {
            specialPriceFlag.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputboxsel));
        } else {
            specialPriceFlag.setImageDrawable(getResources().getDrawable(R.drawable.ic_inputbox));
        }
    }

    /**
     * Rebuilt on every invalidate. The complete action is inflated unless the intent has a
     * "function" extra, which is a different key from the "func" extra read in onCreate.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (getIntent().hasExtra("function")) {
            return super.onPrepareOptionsMenu(menu);
        } else {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_complete, menu);
            return super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * The complete action starts validation and submission. Home behaves like back. Any other item
     * is left to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_complete) {
            validateAndSubmit();
        } else if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called when a tracked request starts. Shows the loading overlay.
     */
    @Override
    public void onStart(String trackerId) {
        pageStateView.setState(ViewState.STATE_LOADING);
    }

    /**
     * Dispatches on the tracker id. A successful create or change finishes with RESULT_OK, and a
     * failed one shows the reason and clears submitting. A successful token reply passes its token
     * and path to uploadImage, which continues the chain.
     */
    @Override
    public void onResult(String trackerId, Boolean success, String reason, Object data) {
        pageStateView.setState(ViewState.STATE_NULL);
        android.util.Log.d(logTag, "didFinish " + trackerId + data);
        if (trackerId.equalsIgnoreCase(SecKillManager.createSeckillId)) {
            if (!success) {
                this.showToast(reason);
                submitting = false;
                return;
            }

            this.invalidateOptionsMenu();

            final Intent intent = new Intent();
            ((Activity) this).setResult(Activity.RESULT_OK, intent);
            ((Activity) this).finish();
        }
        if (trackerId.equalsIgnoreCase(SecKillManager.changeSeckillId)) {
            if (!success) {
                this.showToast(reason);
                submitting = false;
                return;
            }

            this.invalidateOptionsMenu();

            final Intent intent = new Intent();
            ((Activity) this).setResult(Activity.RESULT_OK, intent);
            ((Activity) this).finish();
        }

        if (trackerId.equalsIgnoreCase("qinniu_token")) {
            if (!success) {
                // A token failure with no reason falls back to a fixed message.
                this.showToast(TextUtils.isEmpty(reason) ? "获取上传token失败" : reason);
                submitting = false;
                return;
            } else {
                ApiResponse response = (ApiResponse) data;
                // The path carried back with the token is normalized the same way uploadNextImage
                // normalized it before the request.
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadImage(response.token, response.imagePath);

            }
        }
    }

    /**
     * Transport or server failure for any tracked request. Shows server_error with the code, for
     * example ", code:500", and clears submitting so the complete action works again.
     */
    @Override
    public void onFailure(String trackerId, int code) {
        android.util.Log.d(logTag, "didFailRequest " + trackerId + " code = " + code);
        pageStateView.setState(ViewState.STATE_NULL);
        this.showToast(getString(R.string.server_error) + ", code:" + code);
        submitting = false;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure with a short toast. Name:
     * not empty and not "0". Description: not empty. Special price: required when the flag is on.
     * Original and preferential prices: not empty. Stock above 0, per-person limit above 0 and not
     * above stock, so stock 10 with limit 12 is rejected. Both dates picked, the start day not
     * after the end day, and the end day not before today. End time strictly after start time.
     * Only then does the upload chain start.
     */
    private void validateAndSubmit() {
        if (TextUtils.isEmpty(goodsNameEdit.getText().toString())) {
            this.showToastWithDuration(getString(R.string.seckill_comm_name_not_null),
                    Toast.LENGTH_SHORT);
            return;
        }
        if (goodsNameEdit.getText().toString().equals("0")) {
            this.showToastWithDuration("无效的爆款名称", Toast.LENGTH_SHORT);
            return;
        }

        if (TextUtils.isEmpty(detailedContentEdit.getText().toString())) {
            this.showToastWithDuration(
                    getString(R.string.seckill_comm_desc_not_null), Toast.LENGTH_SHORT);
            return;
        }
        if (getSecKillState().mIsSupportSpecial
                && TextUtils.isEmpty(specialPriceEdit.getText().toString().trim())) {
            this.showToastWithDuration("超级爆款价格不能为空",
                    Toast.LENGTH_SHORT);
            return;
        }

        if (TextUtils.isEmpty(originalPriceEdit.getText().toString())) {
            this.showToastWithDuration(
                    getString(R.string.seckill_comm_cost_price_not_null), Toast.LENGTH_SHORT);
            return;
        }

        if (TextUtils.isEmpty(preferentialPriceEdit.getText().toString())) {
            this.showToastWithDuration(
                    getString(R.string.seckill_comm_present_price_not_null), Toast.LENGTH_SHORT);
            return;
        }

        int curSeckillAmount = NumberUtil.parseInt(numberOfEdit.getText()
                .toString());
        if (curSeckillAmount <= 0) {
            this.showToastWithDuration(
                    "库存量必须大于0", Toast.LENGTH_SHORT);
            return;
        }

        int perLimitAmount = NumberUtil
                .parseInt(personLimitEdit.getText().toString());
        if (perLimitAmount <= 0) {
            this.showToastWithDuration(
                    "限购数量必须大于0", Toast.LENGTH_SHORT);
            return;
        }

        if (perLimitAmount > curSeckillAmount) {
            this.showToastWithDuration(
                    "限购数量不能大于库存量",
                    Toast.LENGTH_SHORT);
            return;
        }

        if (getSecKillState().startDate == 0) {
            this.showToastWithDuration
                    ("请选择开始日期", Toast.LENGTH_SHORT);
            return;
        }
        if (getSecKillState().endDate == 0) {
            this.showToastWithDuration
                    ("请选择结束日期", Toast.LENGTH_SHORT);
            return;
        }
        // Dividing by 1000 compares whole seconds, so the same day picked twice counts as equal
        // and passes.
        if (getSecKillState().startDate / 1000 > getSecKillState().endDate / 1000) {
            this.showToastWithDuration(
                    "爆款秒杀结束日期不能早于开始日期", Toast.LENGTH_SHORT);
            return;
        }

        // Today at 00:00:00. Calendar.set leaves the millisecond field at its current value, which
        // the /1000 divisions below drop.
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        if (getSecKillState().endDate / 1000 < calendar.getTimeInMillis() / 1000) {
            this.showToastWithDuration("无效的爆款秒杀起止日期", Toast.LENGTH_SHORT);
            return;
        }

        // Both times are placed on today's date, so only the time of day counts. "09:00" to
        // "09:00" is rejected and "09:00" to "09:01" passes.
        long endTime = parseTimeToMillis(endTimeEdit.getText().toString());
        long startTime = parseTimeToMillis(openTimeEdit.getText().toString());
        if (endTime / 1000 <= startTime / 1000) {
            this.showToastWithDuration(
                    "爆款秒杀结束时间不能早于或等于开始时间",
                    Toast.LENGTH_SHORT);
            return;
        }
        // The chain only starts when none is running. Resetting the counter and the list means a
        // retry after a failure starts over from the first image. Beans never store their uploaded
        // key, so local images are uploaded again.
        if (!submitting) {
            submitting = true;
            pageStateView.setState(ViewState.STATE_LOADING);
            getSecKillState().mCurrentImagesUploadCount = 0;
            uploadedImageUrls.clear();
            uploadNextImage();
        }
    }

    /**
     * Turns "HH:mm" into today's date at that hour and minute with second 0. For example, "14:05"
     * becomes today at 14:05:00 plus the current millisecond. It expects exactly the "HH:mm" form
     * that onCreate and timeSetListener write, and parseInt throws on anything else.
     */
    private long parseTimeToMillis(String openTimeStr) {
        Calendar calendar = Calendar.getInstance();

        String[] timeStrArr = openTimeStr.split(":");
        int hour = Integer.parseInt(timeStrArr[0]);
        int minute = Integer.parseInt(timeStrArr[1]);
        int second = 0;
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), hour, minute, second);

        return calendar.getTimeInMillis();

    }

    /**
     * Builds a merchant.seckill.SeckillCommodity, a different class from the catalog2 one held in
     * the state, from the current form. Dates are sent as the "yyyy-MM-dd" field text and times as
     * "HH:mm". A missing special price or second-item price is sent as "0", and the shipping
     * charge is always 0. The reply comes back to onResult under createSeckillId.
     */
    private void submitNewSeckill() {
        merchant.seckill.SeckillCommodity seckillCommodity = new merchant.seckill.SeckillCommodity();
        seckillCommodity
                .setSeckill_comm_entity_id(AppState.getInstance().getEntity()
                        .getEntity_id());
        seckillCommodity.setSeckill_comm_name(goodsNameEdit.getText()
                .toString());
        seckillCommodity.setSeckill_comm_desc(detailedContentEdit.getText()
                .toString());
        seckillCommodity.setSeckill_comm_cost_price(originalPriceEdit
                .getText().toString());
        seckillCommodity.setSeckill_comm_present_price(preferentialPriceEdit
                .getText().toString());
        seckillCommodity.seckill_comm_is_special_seckill = getSecKillState().mIsSupportSpecial ? 1
                : 0;
        if (getSecKillState().mIsSupportSpecial) {
            seckillCommodity.seckill_comm_special_seckill_price = specialPriceEdit
                    .getText().toString();
        } else {
            seckillCommodity.seckill_comm_special_seckill_price = "0";
        }
        if (!TextUtils.isEmpty(preferentialPrice2Edit.getText().toString())) {
            seckillCommodity.setSeckill_comm_twice_price(preferentialPrice2Edit.getText().toString());
        } else {
            seckillCommodity.setSeckill_comm_twice_price("0");
        }
        seckillCommodity.setSeckill_comm_amount(NumberUtil
                .parseInt(numberOfEdit.getText().toString()));
        seckillCommodity.setSeckill_comm_personal_amount(personLimitEdit
                .getText().toString());
        // The state is updated from the box so that it matches what is sent.
        getSecKillState().mIsShippingEnable = deliveryCheckBox.isChecked(); // 更新送货上门按钮状态
        seckillCommodity.setSeckill_comm_shipping(getSecKillState().mIsShippingEnable ? 1 : 0);
        seckillCommodity.setSeckill_comm_shipping_charge(0);
        seckillCommodity.setSeckill_comm_start_time(openDateEdit.getText().toString());
        seckillCommodity.setSeckill_comm_end_time(endDateEdit.getText().toString());
        seckillCommodity.setSeckill_comm_purchase_start_time(openTimeEdit.getText().toString());
        seckillCommodity.setSeckill_comm_purchase_end_time(endTimeEdit.getText().toString());
        seckillCommodity.setSeckill_comm_note(noteEdit.getText().toString());
        seckillManager.createSeckill(
                seckillCommodity, uploadedImageUrls,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Sends the same fields as submitNewSeckill, but as an update of the item whose id comes from
     * mSeckilCommodity. That makes a non-null original item a precondition of the "change" route.
     * The reply comes back under changeSeckillId.
     */
    private void submitChangedSeckill() {
        merchant.seckill.SeckillCommodity seckillCommodity = new merchant.seckill.SeckillCommodity();
        seckillCommodity
                .setSeckill_comm_entity_id(AppState.getInstance().getEntity()
                        .getEntity_id());
        seckillCommodity.setSeckill_comm_name(goodsNameEdit.getText()
                .toString());
        seckillCommodity.setSeckill_comm_desc(detailedContentEdit.getText()
                .toString());
        seckillCommodity.setSeckill_comm_cost_price(originalPriceEdit
                .getText().toString());
        seckillCommodity.setSeckill_comm_present_price(preferentialPriceEdit
                .getText().toString());
        if (!TextUtils.isEmpty(preferentialPrice2Edit.getText().toString())) {
            seckillCommodity.setSeckill_comm_twice_price(preferentialPrice2Edit.getText().toString());
        } else {
            seckillCommodity.setSeckill_comm_twice_price("0");
        }
        seckillCommodity.seckill_comm_is_special_seckill = getSecKillState().mIsSupportSpecial ? 1
                : 0;
        if (getSecKillState().mIsSupportSpecial) {
            seckillCommodity.seckill_comm_special_seckill_price = specialPriceEdit
                    .getText().toString();
        } else {
            seckillCommodity.seckill_comm_special_seckill_price = "0";
        }
        seckillCommodity.setSeckill_comm_amount(NumberUtil
                .parseInt(numberOfEdit.getText().toString()));
        seckillCommodity.setSeckill_comm_personal_amount(personLimitEdit
                .getText().toString());
        getSecKillState().mIsShippingEnable = deliveryCheckBox.isChecked(); // 更新送货上门按钮状态
        seckillCommodity.setSeckill_comm_shipping(getSecKillState().mIsShippingEnable ? 1 : 0);
        seckillCommodity.setSeckill_comm_shipping_charge(0);
        seckillCommodity.setSeckill_comm_start_time(openDateEdit
                .getText().toString());
        seckillCommodity.setSeckill_comm_end_time(endDateEdit.getText()
                .toString());
        seckillCommodity.setSeckill_comm_purchase_start_time(openTimeEdit
                .getText().toString());
        seckillCommodity.setSeckill_comm_purchase_end_time(endTimeEdit
                .getText().toString());
        seckillCommodity.setSeckill_comm_note(noteEdit.getText().toString());

        // uploadedImageUrls has been filled by the chain in bean order, so it replaces the item's
        // image list in grid order.
        seckillManager.updateSeckill(getSecKillState().mSeckilCommodity.getSeckill_comm_id(),
                seckillCommodity, uploadedImageUrls,
                new WeakReference<HttpDataManager.HttpCallback>(this));
    }

    /**
     * Sizes a square grid tile from the screen width so that four tiles, three 35dp gaps and 20dp
     * of margin add up to the width. At 1080px and density 3 that gives (1080 − 60 − 315) / 4 =
     * 176px. Every tile gets 35dp right and bottom margins and is center-cropped.
     */
    private void setupImageLayout(ImageView mImageView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        float density = metrics.density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        int width = (int) ((screenWidth - 20 * density - 35 * 3 * density) / 4); // 总宽度减去边距和水平间距
        params.width = width;
        params.height = width; // 宽高相等
        params.rightMargin = (int) (35 * density);
        params.bottomMargin = (int) (35 * density);
        mImageView.setLayoutParams(params);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * The output size the base image-picking activity asks for. 720 by 540 keeps the same 4:3
     * ratio that getAspectX and getAspectY return.
     */
    @Override
    protected int getOutputWidth() {
        return 720;
    }

    @Override
    protected int getOutputHeight() {
        return 540;
    }

    /**
     * Together with getAspectY this gives a 4:3 crop ratio, which matches the output size.
     */
    @Override
    protected int getAspectX() {
        return 4;
    }

    @Override
    protected int getAspectY() {
        return 3
                ;
    }

    /**
     * The base handling runs first. The picked file then becomes a bean with only a local path and
     * a null URL, so the upload chain will upload it. The grid is rebuilt to show it and to move
     * the add button.
     */
    @Override
    protected void onImagePicked(Bitmap image, String imagePath) {
        super.onImagePicked(image, imagePath);
        SecKillImageBean imageBean = new SecKillImageBean();
        imageBean.setSecKillImagepath(imagePath);
        getSecKillState().secKillImageBeans.add(imageBean);
        refreshImageGrid();
    }

    /**
     * The add slot opens the base activity's image pick dialog. onImagePicked receives the result.
     */
    protected void onAddImageClicked() {
        showPickDialog();
    }

    /**
     * Drops any loading overlay when the screen is hidden. The null check covers the time before
     * initViews has created the state view.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (pageStateView != null)
            pageStateView.setState(ViewState.STATE_NULL);
    }

    // 获取时间
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog mDialog = null;
        DatePickerDialog mDatePickerDialog = new DatePickerDialog(SecKillActivity.this,
                dateSetListener, 2015, 1, 1);
        DatePickerDialog mDatePickerDialog1 = new DatePickerDialog(SecKillActivity.this,
                dateSetListener, 2015, 2, 1);
        mDatePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        mDatePickerDialog1.getDatePicker().setMinDate(System.currentTimeMillis());
        switch (id) {
            // 日历对话框
            case 0:
                mDialog = mDatePickerDialog;
                break;
            // 日历对话框
            case 1:
                mDialog = mDatePickerDialog1;
                break;
            // 时钟对话框
            case 2:
                String str = openTimeEdit.getText().toString();
                // Splitting on ':' expects the "HH:mm" text that onCreate and timeSetListener
                // write.
                String[] time = str.split(":");
                mDialog = new TimePickerDialog(SecKillActivity.this, timeSetListener,
                        NumberUtil.parseInt(time[0]),
                        NumberUtil.parseInt(time[1]), true);
                break;

            case 3:
                String endstr = endTimeEdit.getText().toString();
                String[] endtime = endstr.split(":");
                mDialog = new TimePickerDialog(SecKillActivity.this, timeSetListener,
                        NumberUtil.parseInt(endtime[0]),
                        NumberUtil.parseInt(endtime[1]), true);
                break;
        }
        return mDialog;
    }

    // 配送方式选择的回调
    private AdapterView.OnItemSelectedListener shippingSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String shipping = getResources().getStringArray(R.array.seckill_comm_shipping_arry)[position];
            parent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // 时钟的回调函数
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            getSecKillState().mHour = hourOfDay;
            getSecKillState().mMinute = minute;
            String hourtime;
            String minutetime;
            if (hourOfDay >= 10) {
                hourtime = String.valueOf(getSecKillState().mHour);
            } else {
                hourtime = "0" + String.valueOf(getSecKillState().mHour);
            }
            if (minute >= 10) {
                minutetime = String.valueOf(getSecKillState().mMinute);
            } else {
                minutetime = "0" + String.valueOf(getSecKillState().mMinute);
            }
            Log.d("TAG", hourtime + minutetime);
            if (getSecKillState().timeFlag == 2) {
                openTimeEdit.setText(hourtime + ":" + minutetime);
            } else if (getSecKillState().timeFlag == 3) {
                endTimeEdit.setText(hourtime + ":" + minutetime);
            }
        }
    };
    // 日历事件的回调函数
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            getSecKillState().mYear = year;
            getSecKillState().mMonth = monthOfYear;
            getSecKillState().mDay = dayOfMonth;
            String moth;
            String day;
            if (monthOfYear < 9) {
                getSecKillState().mMonth = monthOfYear + 1;
                moth = "0" + getSecKillState().mMonth;
            } else {
                getSecKillState().mMonth = monthOfYear + 1;
                moth = String.valueOf(getSecKillState().mMonth);
            }

            if (dayOfMonth <= 9) {
                getSecKillState().mDay = dayOfMonth;
                day = "0" + getSecKillState().mDay;
            } else {
                getSecKillState().mDay = dayOfMonth;
                day = String.valueOf(getSecKillState().mDay);
            }
            getSecKillState().mDay = dayOfMonth;

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

            if (getSecKillState().timeFlag == 0) {
                openDateEdit.setText(getSecKillState().mYear + "-" + moth + "-" + day);
                getSecKillState().startDate = calendar.getTimeInMillis();
            } else if (getSecKillState().timeFlag == 1) {
                endDateEdit.setText(getSecKillState().mYear + "-" + moth + "-" + day);
                getSecKillState().endDate = calendar.getTimeInMillis();
            }
        }
    };

    /**
     * Hides the soft keyboard only when the view is attached to a window and so has a token. Any
     * exception is swallowed, so the picker that follows still opens.
     */
    private void hideKeyboard(View v) {
        try {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder iBinder = v.getWindowToken();
            if (iBinder != null) {
                manager.hideSoftInputFromWindow(iBinder, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One step of the submit chain. While beans remain, the bean at the counter either has a URL,
     * which is appended before the chain moves on synchronously, or it has a local path, for which
     * a token is requested. That request continues through onResult and uploadImage, and back
     * here. For [remote A, local B], A's URL is added, the counter becomes 1, B is uploaded and
     * its key added, the counter becomes 2, and the item is submitted with [A, keyB]. With no
     * beans left it goes straight to submission.
     */
    private void uploadNextImage() {
        if (getSecKillState().mCurrentImagesUploadCount < getSecKillState().secKillImageBeans.size()) {
            SecKillImageBean image = getImageBean(getSecKillState().mCurrentImagesUploadCount);
            image.secKillImagepath = StringUtils.normalizePath(image.secKillImagepath);
            if (image.getSecKillImageUrl() == null) {
                seckillManager.requestQiniuToken(image.secKillImagepath,
                        new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                getSecKillState().mCurrentImagesUploadCount++;
                uploadedImageUrls.add(image.getSecKillImageUrl());
                uploadNextImage();
            }
        } else {
            // "change" sends an update of the existing item, and every other value creates a new
            // one.
            if (function.equalsIgnoreCase("change")) {
                submitChangedSeckill();
            } else {
                submitNewSeckill();
            }
        }
    }

    /**
     * <p>
     * 在集合中获取当前数据
     * </p>
     * <p>
     * 参数 position 获取下标
     * </p>
     */
    public SecKillImageBean getImageBean(int position) {
        return getSecKillState().secKillImageBeans != null && getSecKillState().secKillImageBeans.size() > 0 ?
                getSecKillState().secKillImageBeans.get(position) : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are acted on. Request 1000 is the image preview, which reports
        // the index of an image to delete, where -1 means none. Request 1001 is the shop settings
        // screen, after which the delivery terms are read again.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 && data.hasExtra("index")) {
                final int index = data.getIntExtra("index", -1);
                if (index != -1) {
                    getSecKillState().secKillImageBeans.remove(index);
                    refreshImageGrid();
                }
            } else if (requestCode == 1001) {
                refreshDeliveryInfo();
            }
        }
    }

    /**
     * One grid image: either a remote URL from an existing item or a local path from the picker. A
     * null URL marks an image that still has to be uploaded, and setSecKillImagepath is what
     * produces that null.
     */
    static class SecKillImageBean implements Serializable {
        private String secKillImagepath = "";
        private String thumbImagePath = "";
        private String secKillImageUrl = "";

        public SecKillImageBean() {
        }

        /**
         * @return the imagepath
         */
        public String getSecKillImagepath() {
            return secKillImagepath;
        }

        /**
         * @param imagepath the imagepath to set
         */
        public void setSecKillImagepath(String imagepath) {
            // Clearing the URL is what makes refreshImageGrid show the local file and
            // uploadNextImage upload it.
            this.secKillImageUrl = null;
            this.secKillImagepath = imagepath;
        }

        /**
         * @return the imageUrl
         */
        public String getSecKillImageUrl() {
            return secKillImageUrl;
        }

        /**
         * @param imageUrl the imageUrl to set
         */
        public void setSecKillImageUrl(String imageUrl) {
            this.secKillImageUrl = imageUrl;
        }

        /**
         * @param thumbPath the thumbPath to set
         */
        public void setThumbImagePath(String thumbPath) {
            this.thumbImagePath = thumbPath;
        }

    }

    /**
     * Uploads one local file with the token through the shared Qiniu UploadManager. The completion
     * handler counts the upload as done only when the JSON "ret" equals "success", ignoring case.
     * It then appends the returned "key", advances the counter and continues the chain. A missing
     * response, any other ret value or a JSON error shows a retry toast and clears submitting,
     * which ends the chain.
     */
    private void uploadImage(String imageToken, String imagePath) {
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        uploadManager.put(imagePath, null, imageToken,
                new UpCompletionHandler() {

                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        try {
                            String retMessage = response == null ? null : response.getString("ret");
                            if (retMessage != null && retMessage.equalsIgnoreCase("success")) {
                                getSecKillState().mCurrentImagesUploadCount++;
                                uploadedImageUrls.add(response.getString("key"));
                                uploadNextImage();
                            } else {
                                SecKillActivity.this.showToast("图片上传失败,请重试");
                                SecKillActivity.this.submitting = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SecKillActivity.this.showToast("图片上传失败,请重试");
                            SecKillActivity.this.submitting = false;
                        }
                    }
                }, null);
    }

    /**
     * Formats a numeric string with one decimal digit and at least one integer digit, so "5"
     * becomes "5.0" and "12.34" becomes "12.3". Double.parseDouble throws on null or non-numeric
     * text.
     */
    private String formatPrice(String priceStr) {
        DecimalFormat decimalFormat = new DecimalFormat(
                "#0.0");
        double myPrice = Double.parseDouble(priceStr);
        return decimalFormat.format(myPrice);
    }

}
