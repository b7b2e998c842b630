/*
 * Lets a merchant create or edit a bookable product: title, description, notice, price, stock,
 * images, validity dates, booking times and delivery times. BookManager sends the product to the
 * server. Values that must survive recreation live in BookData, obtained from the base class's
 * persistence, while the edit texts hold the shown text that saveBook reads back. On submit, the
 * form is validated, then each locally picked image is uploaded in list order: uploadNextImage
 * requests a token, onResult receives it, and uploadImage sends the file, stores the returned key
 * and moves to the next index. Past the list end, saveBook calls createBook or updateBook, and a
 * successful result closes the screen with RESULT_OK, while the uploading flag blocks a second
 * submit during the chain.
 */
package com.wn.wnbase.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.BookManager;
import com.wn.wnbase.util.DecimalInputWatcher;
import com.wn.wnbase.util.NumberUtil;
import com.wn.wnbase.util.StringUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import merchant.task.TaskController;
import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.booking.BookingProductInfo;
import merchant.catalog2.MerchantEntity2;
import merchant.common.StateView;
import merchant.common.StateView.ViewState;
import com.wn.merchant.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约创建/修改
 */
public class MerchantBookCreateActivity extends BaseImagePickingActivity
       implements HttpDataManager.HttpCallback{

   /**
    * Request code for the shop settings screen; an OK result from it makes onActivityResult redraw
    * the delivery info. The image preview screen uses the literal 1000 instead.
    */
   private static final int REQUEST_SHOP=1001;

    private EditText titleEdit;
    private EditText contentEdit;
    private LinearLayout imagesLayout;
    private EditText noticeEdit;
    private EditText priceEdit;
    private EditText stockEdit;
    private CheckBox deliveryCheckBox;
    /**
     * Date and time fields that open pickers on click. A field left blank takes its hint text at
     * submit, and the hints are built from BookData values, so the saved text and the stored
     * millis start out matching.
     */
    private EditText startDateEdit, endDateEdit, bookStartEdit, bookEndEdit, receiveTimeFlagEdit, receiveStartEdit, receiveEndEdit;
    private LinearLayout deliveryLayout;//上门服务布局
    private LinearLayout entitySetLayout;//商户信息布局
    private View splitView;//中间的分割线
    private TextView entitySetView;//商户信息
    /**
     * Display patterns: dates as zero-padded year.month.day, times as 24-hour HH:mm. HH:mm is also
     * the form that parseTimeToMillis reads back.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private BookManager bookManager;
    /**
     * Set when the upload-and-save chain starts. While it is true, submit starts nothing new; the
     * failure branches in uploadImage, onResult and onFailure clear it.
     */
    private boolean uploading;
    private StateView stateView;
    private DisplayImageOptions imageOptions;
    private TextView serviceWayView;//服务方式
    private TextView deliveryInfoView;//配送信息
    private TextView deliveryTipsView;//配送提示信息(如是否可以上门)


    /**
     * Form state kept through the base class's persistence. All times are epoch milliseconds: date
     * slots hold midnight of the chosen day, and time slots hold today's date with the chosen hour
     * and minute.
     */
    protected static class BookData extends PickingState {
        /**
         * True when editing an existing product. saveBook then calls updateBook with mProduct's id
         * instead of createBook.
         */
        private boolean update;
        private BookingProductInfo mProduct;
        /**
         * Position in mImageBeans of the image being uploaded. submit resets it to 0, and it is
         * advanced either by a successful upload or by skipping items that have no local path.
         */
        private int mCurrentUploadCount;
        private List<ImageItem> mImageBeans;
        private long startDate, endDate;
        private long bookStart, bookEnd;
        private long receiveStart, receiveEnd;
        /**
         * Index into R.array.receive_time_flag. Value 0 also turns on the submit rule that
         * delivery cannot start before booking ends.
         */
        private int timeFlag;

    }

    /**
     * One image slot. imageName is the name or URL sent with the product; imagePath is a local
     * file still to be uploaded. A picked image starts with only a path, gets the returned key as
     * its name after upload, and keeps its path.
     */
    static class ImageItem implements Serializable {
        public String imageName, imagePath;

        public ImageItem(String name) {
            this.imageName = name;
        }

        public ImageItem(String name, String path) {
            imageName = name;
            imagePath = path;
        }
    }

    /**
     * Collects each item's imageName in list order for saveBook. It returns null when the list is
     * null and an empty array when the list is empty. It runs after the uploads, so picked images
     * already carry their keys.
     */
    private String[] getImageNames() {
        String[] strings = null;
        if (getBookData().mImageBeans != null) {
            strings = new String[getBookData().mImageBeans.size()];
            int length = strings.length;
            for (int i = 0; i < length; i++) {
                strings[i] = getBookData().mImageBeans.get(i).imageName;
            }
        }

        return strings;
    }

    /**
     * 更新配送信息
     */
    private void updateDeliveryInfo(){
        // Both views are found in initViews just before the first call; the later call comes from
        // onActivityResult after the shop screen.
        if (deliveryTipsView==null||deliveryInfoView==null){
            return;
        }
        // With is_service 1, the box is shown and checked, which fires its listener and reveals
        // the delivery layout. Each such call re-checks the box, so a call after fillFromProduct,
        // such as on return from the shop screen, replaces the product's shipping choice. On first
        // load this runs before fillFromProduct, so the product's value wins.
        int entity_is_service = AppState.getInstance().getEntity().getEntity_is_service();
        if (entity_is_service==1){//店铺支持配送上门
            deliveryCheckBox.setVisibility(View.VISIBLE);
            deliveryCheckBox.setChecked(true);
            deliveryTipsView.setText("如需修改请点击");
            StringBuilder stringBuilder=new StringBuilder();
            String entity_delivery_charge = AppState.getInstance().getEntity().getEntity_delivery_charge();//配送费
            String entity_delivery_range = AppState.getInstance().getEntity().getEntity_delivery_range();//配送范围
            String entity_delivery_charge_threshold = AppState.getInstance().getEntity().getEntity_delivery_charge_threshold();//配送费门槛
            // Category above 200 selects the on-site service wording; otherwise the goods delivery
            // wording is used. The category comes from the shared data store, while the charge,
            // range and threshold come from AppState.
            if (WNBaseApplication.getShareDataStore().getEntity().getEntity_category() > 200) {
                // formatPrice throws NumberFormatException unless the charge text parses as a
                // double. A charge of "5" is shown as ￥5.00.
                stringBuilder.append("上门服务费:" +
                        "<font color=\"#ff0000\">￥" + formatPrice(entity_delivery_charge) + "</font>,");
                stringBuilder.append("服务范围:" +"<font color=\"#ff0000\">" + entity_delivery_range + "</font>" + "<br>");
                stringBuilder.append("服务费用满"+"<font color=\"#ff0000\">" + entity_delivery_charge_threshold + "元</font>"+"免配上门");
            } else {
                stringBuilder.append("商品配送费:" +
                        "<font color=\"#ff0000\">￥" + formatPrice(entity_delivery_charge) + "</font>,");
                stringBuilder.append("配送范围:" +"<font color=\"#ff0000\">" + entity_delivery_range + "</font>" + "<br>");
                stringBuilder.append("购买送货上门商品满" + "<font color=\"#ff0000\">" + entity_delivery_charge_threshold + "元</font>" + "免配送费");
            }
            // The red font tags and the line break only render because the built string goes
            // through Html.fromHtml.
            deliveryInfoView.setText(Html.fromHtml(stringBuilder.toString()));
        }else{//若不支持配送上门,设置checkBox不可以选择
            // Unchecking fires the listener, which hides the delivery layout. Hiding the box keeps
            // it from being checked again by hand.
            deliveryTipsView.setText("店铺不支持送货上门,如需修改请点击");
            deliveryCheckBox.setChecked(false);
            deliveryCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * The cast holds because createPersistence, the factory for this screen's state, returns a
     * BookData.
     */
    public BookData getBookData() {
        return (BookData) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        // Defaults: validity start and end are both today's midnight, which passes the
        // expired-date check in submit. Booking runs 09:00 to 12:00 and delivery 12:00 to 17:00,
        // all on today's date through parseTimeToMillis.
        BookData bookData = new BookData();
        bookData.startDate = parseTimeToMillis("00:00");
        bookData.endDate = parseTimeToMillis("00:00");
        bookData.bookStart = parseTimeToMillis("09:00");
        bookData.bookEnd = parseTimeToMillis("12:00");
        bookData.receiveStart = parseTimeToMillis("12:00");
        bookData.receiveEnd = parseTimeToMillis("17:00");
        return bookData;
    }

    @Override
    protected int getOutputWidth() {
        // Output size and aspect reported to the base image-picking class. 720 by 540 reduces to 4
        // by 3, so the size and the ratio agree.
        return 720;
    }

    @Override
    protected int getOutputHeight() {
        return 540;
    }

    @Override
    protected int getAspectX() {
        return 4;
    }

    @Override
    protected int getAspectY() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_book_create);
        setTitle("返回");
        // initViews must run before the steps below, because refreshImages and fillFromProduct
        // write into the views it finds.
        initViews();
        bookManager = new BookManager(new TaskController());
        // Rounded corners, a placeholder for empty or failed loads, and memory and disk caching.
        // This must be built before refreshImages below, since every tile it creates uses these
        // options.
        imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageForEmptyUri(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true).cacheOnDisk(true).build();

        //商品初始化
        if (getBookData().mImageBeans == null) {
            // A null list means fresh state. A non-null list comes from restored persistence and
            // only needs redrawing.
            getBookData().mImageBeans = new ArrayList<ImageItem>();
        } else {
            refreshImages();
        }
        // Runs only on first creation. After recreation the restored BookData already holds the
        // product and its images, so adding the URLs again would duplicate tiles.
        if (savedInstanceState == null && getIntent().hasExtra("product")) {
            getBookData().mProduct = (BookingProductInfo) getIntent().getSerializableExtra("product");
            getBookData().update = getIntent().getBooleanExtra("update", false);
            // Existing images enter as name-only items, so uploadNextImage skips them and saveBook
            // resends their names as they are.
            for (String url : getBookData().mProduct.getProduct_images()) {
                getBookData().mImageBeans.add(new ImageItem(url));
            }
            fillFromProduct();
        }
    }

    /**
     * Finds every form view, wires the pickers and listeners, and sets hints from BookData. It
     * ends with ensureAddButton so an empty image row still shows the add tile.
     */
    private void initViews() {

        //商品标题
        titleEdit = (EditText) findViewById(R.id.book_tilte);

        /**
         *content
         */
        contentEdit = (EditText) findViewById(R.id.book_content);

        /**
         * 图片
         */
        imagesLayout = (LinearLayout) findViewById(R.id.book_images);

        /**
         * 购买须知
         */
        noticeEdit = (EditText) findViewById(R.id.book_notice);

        /**
         * 价格
         */
        priceEdit = (EditText) findViewById(R.id.book_price);
        // The price field gets DecimalInputWatcher's filter; submit still reformats and rechecks
        // the text.
        DecimalInputWatcher.addDecimalFilter(priceEdit);

        /**
         * 库存量
         */
        stockEdit = (EditText) findViewById(R.id.book_stock);

        //服务方式
        serviceWayView = (TextView) findViewById(R.id.serviceway);
        // Category above 200 marks an on-site service merchant, the same threshold that
        // updateDeliveryInfo uses for its wording.
        if (WNBaseApplication.getShareDataStore().getEntity().getEntity_category() > 200) {
            serviceWayView.setText("上门服务");
        }

        //是否送货上门
        deliveryCheckBox = (CheckBox) findViewById(R.id.book_delivery);
        deliveryLayout = (LinearLayout) findViewById(R.id.layout_delivery);
        entitySetLayout = (LinearLayout) findViewById(R.id.layout_entity_set);
        splitView = findViewById(R.id.split);
        // Checking shows the delivery layout; for service-enabled entities it also shows the shop
        // info layout and sets the split line's top margin to 0dp. Unchecking hides both and
        // restores a 10dp margin. The cast assumes splitView's parent is a LinearLayout.
        deliveryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    if (AppState.getInstance().getEntity().getEntity_is_service()==1){
                        entitySetLayout.setVisibility(View.VISIBLE);
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                0f, getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) splitView.getLayoutParams();
                        layoutParams.setMargins(0, px, 0, 0);
                        splitView.setLayoutParams(layoutParams);
                    }

                } else {
                    deliveryLayout.setVisibility(View.GONE);
                    if (AppState.getInstance().getEntity().getEntity_is_service()==1){
                        entitySetLayout.setVisibility(View.GONE);
                        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                10f, getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) splitView.getLayoutParams();
                        layoutParams.setMargins(0, px, 0, 0);
                        splitView.setLayoutParams(layoutParams);
                    }

                }
            }
        });

        //配送信息
        deliveryInfoView= (TextView) findViewById(R.id.delivery_info);
        deliveryTipsView= (TextView) findViewById(R.id.delivery_tips);
        // Must follow the checkbox setup above, since it calls setChecked and relies on the
        // listener to show or hide the delivery layout.
        updateDeliveryInfo();//更新配送信息

        //商户信息
        entitySetView= (TextView) findViewById(R.id.entity_set);
        // The underline makes the shop info text look like a link; a click opens the shop update
        // screen with REQUEST_SHOP.
        entitySetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        entitySetView.getPaint().setAntiAlias(true);
        entitySetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MerchantBookCreateActivity.this,MerchantShopUpdateActivity.class);
                startActivityForResult(intent,REQUEST_SHOP);
            }
        });


        /**
         * 商品有效期--开始
         */
        startDateEdit = (EditText) findViewById(R.id.product_start_date);
        // Each hint shows the matching BookData value in display format. Because submit copies a
        // hint into an empty field, these hints are the values saved when the user picks nothing.
        startDateEdit.setHint(dateFormat.format(new Date(getBookData().startDate)));
        startDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker(startDateEdit);
            }
        });
        endDateEdit = (EditText) findViewById(R.id.product_end_date);
        endDateEdit.setHint(dateFormat.format(new Date(getBookData().endDate)));
        endDateEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker(endDateEdit);
            }
        });
        /**
         * 预约起始时间
         */
        bookStartEdit = (EditText) findViewById(R.id.book_start_time);
        bookStartEdit.setHint(timeFormat.format(new Date(getBookData().bookStart)));
        bookStartEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showTimePicker(bookStartEdit);
            }
        });
        /**
         * 预约结束时间
         */
        bookEndEdit = (EditText) findViewById(R.id.book_end_time);
        bookEndEdit.setHint(timeFormat.format(new Date(getBookData().bookEnd)));
        bookEndEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showTimePicker(bookEndEdit);
            }
        });
        /**
         * 送货起始时间标识
         */
        final String[] flagNames = getResources().getStringArray(R.array.receive_time_flag);
        // The field starts on entry 0, the same index as BookData's default timeFlag.
        receiveTimeFlagEdit = (EditText) findViewById(R.id.receive_time_flag);
        receiveTimeFlagEdit.setText(flagNames[0]);
        receiveTimeFlagEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showOptionDialog("选择标识", flagNames, receiveTimeFlagEdit);
            }
        });
        /**
         * 送货开始时间
         */
        receiveStartEdit = (EditText) findViewById(R.id.receive_start_time);
        receiveStartEdit.setHint(timeFormat.format(new Date(getBookData().receiveStart)));
        receiveStartEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showTimePicker(receiveStartEdit);
            }
        });
        /**
         * 送货结束时间
         */
        receiveEndEdit = (EditText) findViewById(R.id.receive_end_time);
        receiveEndEdit.setHint(timeFormat.format(new Date(getBookData().receiveEnd)));
        receiveEndEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showTimePicker(receiveEndEdit);
            }
        });

        // The state view shows loading from onStart and is reset to the null state by each result,
        // failure and onStop.
        stateView = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        stateView.setState(ViewState.STATE_NULL);

        // Adds the add tile only when the image row holds fewer than four children.
        ensureAddButton();
    }

    /**
     * Copies a product into the fields and BookData. Start and end times arrive in seconds and are
     * scaled to milliseconds, and saveBook divides them back. The four time strings must be H:mm
     * text for parseTimeToMillis.
     */
    private void fillFromProduct() {

        titleEdit.setText(getBookData().mProduct.getProduct_name());
        contentEdit.setText(getBookData().mProduct.getProduct_desc());
        refreshImages();
        noticeEdit.setText(getBookData().mProduct.getProduct_note());
        priceEdit.setText(getBookData().mProduct.getProduct_price());
        stockEdit.setText(getBookData().mProduct.getProduct_amount());
        // setChecked fires the checkbox listener, so the delivery layout follows the product's
        // shipping flag.
        deliveryCheckBox.setChecked(getBookData().mProduct.getProduct_is_shipping() == 1);

        getBookData().startDate = getBookData().mProduct.getProduct_start_time() * 1000L;
        startDateEdit.setText(dateFormat.format(new Date(getBookData().startDate)));
        getBookData().endDate = getBookData().mProduct.getProduct_end_time() * 1000L;
        endDateEdit.setText(dateFormat.format(new Date(getBookData().endDate)));

        getBookData().bookStart = parseTimeToMillis(getBookData().mProduct.getProduct_book_start_time());
        bookStartEdit.setText(getBookData().mProduct.getProduct_book_start_time());
        getBookData().bookEnd = parseTimeToMillis(getBookData().mProduct.getProduct_book_end_time());
        bookEndEdit.setText(getBookData().mProduct.getProduct_book_end_time());

        getBookData().receiveStart = parseTimeToMillis(getBookData().mProduct.getProduct_receive_start_time());
        receiveStartEdit.setText(getBookData().mProduct.getProduct_receive_start_time());
        getBookData().receiveEnd = parseTimeToMillis(getBookData().mProduct.getProduct_receive_end_time());
        receiveEndEdit.setText(getBookData().mProduct.getProduct_receive_end_time());

        final String[] flagNames = getResources().getStringArray(R.array.receive_time_flag);
        getBookData().timeFlag = getBookData().mProduct.getProduct_receive_time_flag();
        // The product's flag is used as an array index, so a value outside the array's range
        // throws ArrayIndexOutOfBoundsException.
        receiveTimeFlagEdit.setText(flagNames[getBookData().timeFlag]);
    }

    /**
     * Turns H:mm text into epoch millis on today's date. Defaults and product times all go through
     * this method, so every time slot shares today's date and compares by time of day.
     */
    private long parseTimeToMillis(String timeInMillas) {
        Calendar calendar = Calendar.getInstance();
        String[] times = timeInMillas.split(":");
        int hourOfDay = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        // This six-argument set zeroes the seconds but keeps the current milliseconds, so "09:30"
        // gives today at 09:30:00.mmm. The input must be "H:mm" text: no colon
        // throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Lists the options in a light dialog. A tap writes the option's text into the field; only for
     * the flag field is the tapped index also stored as timeFlag.
     */
    private void showOptionDialog(String title, final String[] options, final EditText editText) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.pick_image_dialog_item,
                options);
        AlertDialog.Builder build = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        build.setTitle(title);
        build.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                editText.setText(options[which]);
                if (editText.getId() == R.id.receive_time_flag) {
                    getBookData().timeFlag = which;
                }
            }
        });
        build.create().show();
    }

    /**
     * The picker always opens at today's date, not at the field's value. On set it writes
     * zero-padded text: month index 2 and day 5 give ".03.05", because monthOfYear is zero-based.
     * It then stores that day's midnight in startDate or endDate, chosen by the field's id.
     */
    private void showDatePicker(final EditText editText) {
        Calendar calendar = Calendar.getInstance();
        StoppableDatePickerDialog datePickerDialog = new StoppableDatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(year).append(".");
                        sb.append(monthOfYear + 1 < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)).append(".");
                        sb.append(dayOfMonth < 10 ? ("0" + dayOfMonth) : (dayOfMonth));
                        editText.setText(sb.toString());

                        // set() leaves the milliseconds from getInstance in place. submit compares
                        // dates in whole seconds, which discards them.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        if (editText.getId() == R.id.product_start_date) {
                            getBookData().startDate = calendar.getTimeInMillis();
                        } else if (editText.getId() == R.id.product_end_date) {
                            getBookData().endDate = calendar.getTimeInMillis();
                        }
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
                );
        datePickerDialog.show();
    }

    /**
     * The picker opens in 24-hour mode at the current time. Hour 9 and minute 5 give "09:05". The
     * chosen time on today's date is stored in the BookData slot that matches the field's id;
     * other ids change only the text.
     */
    private void showTimePicker(final EditText editText) {
        Calendar calendar = Calendar.getInstance();
        StoppableTimePickerDialog timePickerDialog = new StoppableTimePickerDialog(
                this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                StringBuilder sb = new StringBuilder();
                sb.append(hourOfDay < 10 ? ("0" + hourOfDay) : (hourOfDay)).append(":");
                sb.append(minute < 10 ? ("0" + minute) : (minute));
                editText.setText(sb.toString());

                calendar.set(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        hourOfDay,
                        minute,
                        0);
                if (editText.getId() == R.id.book_start_time) {
                    getBookData().bookStart = calendar.getTimeInMillis();
                } else if (editText.getId() == R.id.book_end_time) {
                    getBookData().bookEnd = calendar.getTimeInMillis();
                } else if (editText.getId() == R.id.receive_start_time) {
                    getBookData().receiveStart = calendar.getTimeInMillis();
                } else if (editText.getId() == R.id.receive_end_time) {
                    getBookData().receiveEnd = calendar.getTimeInMillis();
                }

            }
        },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);
        timePickerDialog.show();
    }

    /**
     * The child count includes the image tiles. Three images leave room, so the add tile makes
     * four; with four images no add tile appears and no further picks can start.
     */
    private void ensureAddButton() {
        if (imagesLayout.getChildCount() < 4) {
            ImageView img = new ImageView(this);
            applyImageLayout(img);
            img.setImageResource(R.drawable.charging_increase);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showPickDialog();
                }
            });
            imagesLayout.addView(img);
        }
    }

    @Override
    protected void onImagePicked(Bitmap bmp, String filePath) {
        super.onImagePicked(bmp, filePath);
        if (bmp != null && !TextUtils.isEmpty(filePath)) {

            getBookData().mImageBeans.add(new ImageItem(null, filePath));
            refreshImages();

        } else {
            showToastWithDuration("图片无效,请重新选择", Toast.LENGTH_SHORT);
        }
    }

    private void refreshImages() {
        // 动态添加上传的图片
        imagesLayout.removeAllViews();
        int size = getBookData().mImageBeans.size();
        for (int i = 0; i < size; i++) {
            final ImageItem item = getBookData().mImageBeans.get(i);
            ImageView imageView = new ImageView(this);
            applyImageLayout(imageView);
            if (!TextUtils.isEmpty(item.imagePath)) {
                ImageLoader.getInstance().displayImage("file://" + item.imagePath, imageView, imageOptions);
            } else if (!TextUtils.isEmpty(item.imageName)) {
                ImageLoader.getInstance().displayImage(item.imageName, imageView, imageOptions);
            }
            // The captured position is valid only until the next rebuild, since removals shift
            // later items.
            final int index = i;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MerchantBookCreateActivity.this, ImagePreviewAndEditActivity.class);
                    i.putExtra("image_path", TextUtils.isEmpty(item.imagePath) ? item.imageName : item.imagePath);
                    i.putExtra("index", index);
                    startActivityForResult(i, 1000);
                }
            });
            imagesLayout.addView(imageView);
        }
        ensureAddButton();
    }

    /**
     * Sizes tiles as squares that fit four across. A 1080px-wide screen at density 3 gives (1080 −
     * 60 − 315) / 4 = 176px per side, with a 30px right margin.
     */
    private void applyImageLayout(ImageView imageView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        float density = metrics.density;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        // Subtracts 20dp and 105dp of fixed space from the screen width before dividing it among
        // four tiles.
        params.width = (int) ((width - 20 * density - 105 * density) / 4);
        params.height = params.width;
        params.rightMargin = (int) (10 * density);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results act; a cancelled preview or shop screen changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000 && data.hasExtra("index")) {
                int index = data.getIntExtra("index", -1);
                if (index != -1) {
                    // remove(int) removes by position, so the index must still match the list as
                    // it was when the preview opened.
                    getBookData().mImageBeans.remove(index);
                    refreshImages();
                }
            }else if (requestCode==REQUEST_SHOP){
                // The shop screen may have changed the entity's delivery settings, so the text is
                // redrawn and the box re-checked if service is enabled.
                updateDeliveryInfo();//更新配送信息
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The complete action is the only path into submit.
        if (item.getItemId() == R.id.action_complete) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates the fields in order and stops at the first failure, showing a toast and focusing
     * the field. Only when every rule passes and no chain is running does the image upload start.
     */
    private void submit() {
        if (TextUtils.isEmpty(titleEdit.getText().toString())) {
            showToastWithDuration("请填写标题", Toast.LENGTH_SHORT);
            titleEdit.requestFocus();
        } else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            showToastWithDuration("请填写描述", Toast.LENGTH_SHORT);
            contentEdit.requestFocus();
        } else if (TextUtils.isEmpty(noticeEdit.getText().toString())) {
            showToastWithDuration("请填写购买须知", Toast.LENGTH_SHORT);
            noticeEdit.requestFocus();
        } else if (TextUtils.isEmpty(priceEdit.getText().toString())) {
            showToastWithDuration("请填写售价", Toast.LENGTH_SHORT);
            priceEdit.requestFocus();
        } else {
            try {
                // Rewrites the price with two decimals: "8" becomes "8.00" and ".5" becomes
                // "0.50". Text that does not parse throws, and the field is cleared.
                String newPrice = formatPrice(priceEdit.getText().toString());
                priceEdit.setText(newPrice);
            } catch (NumberFormatException e) {
                showToastWithDuration("无效的售价", Toast.LENGTH_SHORT);
                priceEdit.setText("");
                priceEdit.requestFocus();
                return;
            }
            // The zero check reads the reformatted text, not what the user typed.
            if (NumberUtil.parseDouble(priceEdit.getText().toString()) == 0) {
                showToastWithDuration("建议售价应该大于0", Toast.LENGTH_SHORT);
                priceEdit.setText("");
                priceEdit.requestFocus();
            } else if (TextUtils.isEmpty(stockEdit.getText().toString())) {
                showToastWithDuration("请填写库存量", Toast.LENGTH_SHORT);
                stockEdit.requestFocus();
            } else if (NumberUtil.parseInt(stockEdit.getText().toString()) == 0) {
                showToastWithDuration("建议库存量应该大于0", Toast.LENGTH_SHORT);
                stockEdit.setText("");
                stockEdit.requestFocus();
            } else {
                // Empty fields take their hints. The hints show BookData values, so the text
                // saveBook sends agrees with the millis checked below.
                if (TextUtils.isEmpty(startDateEdit.getText().toString())) {
                    startDateEdit.setText(startDateEdit.getHint());
                }
                if (TextUtils.isEmpty(endDateEdit.getText().toString())) {
                    endDateEdit.setText(endDateEdit.getHint());
                }
                if (TextUtils.isEmpty(bookStartEdit.getText().toString())) {
                    bookStartEdit.setText(bookStartEdit.getHint());
                }
                if (TextUtils.isEmpty(bookEndEdit.getText().toString())) {
                    bookEndEdit.setText(bookEndEdit.getHint());
                }
                if (TextUtils.isEmpty(receiveStartEdit.getText().toString())) {
                    receiveStartEdit.setText(receiveStartEdit.getHint());
                }
                if (TextUtils.isEmpty(receiveEndEdit.getText().toString())) {
                    receiveEndEdit.setText(receiveEndEdit.getHint());
                }

                // Today's midnight, with the current milliseconds left in.
                Calendar calendar = Calendar.getInstance();
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // Comparing whole seconds drops the leftover milliseconds. The default start,
                // today's midnight from parseTimeToMillis, therefore equals this value and passes,
                // while yesterday's date fails.
                if (getBookData().startDate / 1000 < calendar.getTimeInMillis() / 1000) {
                    showToastWithDuration("不能选择已过期的开始日期", Toast.LENGTH_SHORT);
                } else if (getBookData().startDate / 1000 > getBookData().endDate / 1000) {
                    showToastWithDuration("活动开始日期须早于结束日期", Toast.LENGTH_SHORT);
                } else if (getBookData().bookStart / 1000 == getBookData().bookEnd / 1000) {//秒级
                    showToastWithDuration("预订开始时间不能等于预订结束时间", Toast.LENGTH_SHORT);
                } else {
                    // These checks apply only when start and end fall on the same day, compared in
                    // whole seconds, and the expired check only when that day is today. For a
                    // multi-day range, a booking start earlier today or a booking end before the
                    // start passes.
                    if (getBookData().startDate / 1000 == getBookData().endDate / 1000) {//秒级
                        // new Date() is the submit moment. On a single-day range starting today,
                        // submitting at 10:30 with a 09:00 booking start is rejected.
                        if (getBookData().startDate / 1000 == calendar.getTimeInMillis() / 1000
                                && getBookData().bookStart / 1000 < new Date().getTime() / 1000) {//秒级
                            showToastWithDuration("预订开始时间不能选择已过期的时间", Toast.LENGTH_SHORT);
                            return;
                        } else if (getBookData().bookStart / 1000 > getBookData().bookEnd / 1000) {//秒级
                            showToastWithDuration("同一天内预订结束时间须大于预订开始时间", Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    // Only for flag 0, and compared in full milliseconds: a 12:00 booking end with
                    // an 11:30 delivery start is rejected.
                    if (getBookData().timeFlag == 0 && getBookData().receiveStart < getBookData().bookEnd) {
                        showToastWithDuration("配送开始时间须晚于预订结束时间", Toast.LENGTH_SHORT);
                    } else if (getBookData().receiveStart > getBookData().receiveEnd) {
                        showToastWithDuration("配送开始时间须早于配送结束时间", Toast.LENGTH_SHORT);
                    } else if (!uploading) {
                        uploading = true;
                        getBookData().mCurrentUploadCount = 0;
                        uploadNextImage();
                    }
                }
            }
        }
    }

    /**
     * Walks the list from mCurrentUploadCount. An item with a local path requests a token and
     * waits for onResult; a name-only item is skipped by recursing. Past the end, or with a null
     * list, it goes on to saveBook.
     */
    private void uploadNextImage() {
        if (getBookData().mImageBeans != null && getBookData().mCurrentUploadCount < getBookData().mImageBeans.size()) {
            ImageItem item = getBookData().mImageBeans.get(getBookData().mCurrentUploadCount);
            if (!TextUtils.isEmpty(item.imagePath)) {
                // The token reply comes back through onResult as the "qinniu_token" event, which
                // continues the chain in uploadImage.
                bookManager.getUploadToken(item.imagePath, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                getBookData().mCurrentUploadCount++;
                uploadNextImage();
            }
        } else {
            saveBook();
        }
    }

    /**
     * Builds the product from the shown text and BookData. Dates are sent in seconds, times as the
     * fields' HH:mm text, is_book is always 1, and entity id and category come from AppState. The
     * update flag chooses updateBook with the existing id, or createBook.
     */
    private void saveBook() {
        BookingProductInfo book = new BookingProductInfo();
        book.setProduct_name(titleEdit.getText().toString());
        book.setProduct_desc(contentEdit.getText().toString());
        book.setProduct_images(getImageNames());
        book.setProduct_note(noticeEdit.getText().toString());
        book.setProduct_price(priceEdit.getText().toString());
        book.setProduct_amount(stockEdit.getText().toString());
        book.setProduct_is_book(1);
        book.setProduct_is_shipping(deliveryCheckBox.isChecked() ? 1 : 0);
        book.setProduct_start_time(getBookData().startDate / 1000);
        book.setProduct_end_time(getBookData().endDate / 1000);
        book.setProduct_receive_start_time(receiveStartEdit.getText().toString());
        book.setProduct_receive_end_time(receiveEndEdit.getText().toString());
        book.setProduct_book_start_time(bookStartEdit.getText().toString());
        book.setProduct_book_end_time(bookEndEdit.getText().toString());

        book.setProduct_receive_time_flag(getBookData().timeFlag);

        MerchantEntity2 entity = AppState.getInstance().getEntity();
        book.setProduct_entity_id(entity.getEntity_id());
        book.setProduct_category_code(entity.getEntity_category());

        if (getBookData().update) {
            book.setProduct_id(getBookData().mProduct.getProduct_id());
            bookManager.updateBook(book, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            bookManager.createBook(book, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * Sends the file with the token. Success means the JSON's "ret" equals "success", ignoring
     * case. Any other reply, a null response or a missing field shows a toast, clears uploading
     * and ends the chain without saving.
     */
    private void uploadImage(String uptoken, String path) {
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        uploadManager.put(path, null, uptoken, new UpCompletionHandler() {

            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                try {
                    if (response != null && response.getString("ret").equalsIgnoreCase("success")) {
                        // The key goes to the item at mCurrentUploadCount, matched by position, so
                        // the list must not change during the chain. imagePath is kept, so a later
                        // submit after a failed save uploads the image again.
                        getBookData().mImageBeans.get(getBookData().mCurrentUploadCount).imageName = response.getString("key");
                        getBookData().mCurrentUploadCount++;
                        uploadNextImage();
                    } else {
                        showToast("图片上传失败,请重试");
                        uploading = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("图片上传失败,请重试");
                    uploading = false;
                }
            }
        }, null);

    }

    @Override
    public void onStart(String tag) {
        // Every request that reports a start shows the loading state until a result or failure
        // resets it.
        stateView.setState(ViewState.STATE_LOADING);
    }

    @Override
    public void onResult(String event, Boolean success, String message, Object extra) {
        stateView.setState(ViewState.STATE_NULL);
        if (event.equalsIgnoreCase("create_book") || event.equalsIgnoreCase("update_book")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "保存失败" : message);
                uploading = false;
            } else {
                invalidateOptionsMenu();
                setResult(RESULT_OK);
                finish();
            }
        }
        if (event.equalsIgnoreCase("qinniu_token")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" : message);
                uploading = false;
            } else {
                // For the token event, extra is taken to be an ApiResponse carrying the token and
                // the image path.
                ApiResponse response = (ApiResponse) extra;
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadImage(response.token, response.imagePath);
            }
        }
    }

    @Override
    public void onFailure(String errMsg, int errCode) {
        stateView.setState(ViewState.STATE_NULL);
        Log.e("MerchantBookCreateActivity", getString(R.string.server_error) + ", " + errMsg + "  code:" + errCode);
        uploading = false;
    }

    @Override
    public void onStop() {
        // When the screen stops, loading is hidden and pending manager requests are cancelled. The
        // null check covers a stop before initViews has created the state view.
        super.onStop();
        if (stateView != null) {
            stateView.setState(ViewState.STATE_NULL);
        }
        bookManager.cancelAll();
    }

    /**
     * Date picker whose onStop has an empty body, so DatePickerDialog's own onStop does not run
     * when the dialog stops.
     */
    private class StoppableDatePickerDialog extends DatePickerDialog {

        public StoppableDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
            // 不调用父类的 onStop
        }

    }

    /**
     * Same treatment for the time picker: TimePickerDialog's own onStop is skipped.
     */
    private class StoppableTimePickerDialog extends TimePickerDialog {

        public StoppableTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        protected void onStop() {
            // 不调用父类的 onStop
        }

    }

    /**
     * Parses, then formats with two decimals and at least one integer digit: "3" gives "3.00" and
     * "12.5" gives "12.50". Non-numeric text throws NumberFormatException, and null throws
     * NullPointerException.
     */
    private String formatPrice(String s) {
        DecimalFormat df = new DecimalFormat("#0.00");
        double value = Double.parseDouble(s);
        return df.format(value);
    }
}
