/*
 * Collects a bookable product (text fields, price, up to four images, listing dates, booking and
 * service times) and creates it or updates an existing one on the server. Pickers and dialogs
 * write both the visible text and numeric values into ReservationState, which the base activity's
 * persistence holds across recreation, and submitForm checks those numbers. A valid submit starts
 * a chain: uploadNextImage walks the image list, asks the manager for an upload token for each
 * local image, onResult hands the token to uploadImageToQiniu, and its callback stores the
 * returned key and moves to the next image. Once the index reaches the end of the list,
 * submitProduct sends the create or update request. A successful onResult for that request ends
 * the activity with RESULT_OK.
 */
package com.wn.wnbase.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.wn.wnbase.managers.ReservationManager;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.DecimalInputWatcher;
import com.wn.wnbase.util.StringUtils;
import com.wn.wnbase.util.NumberUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import merchant.session.ApiResponse;
import merchant.session.AppState;
import merchant.catalog2.MerchantEntity2;
import merchant.common.StateView;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import merchant.model.ProductInfo;
import com.wn.merchant.R;
import merchant.task.TaskController;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantReservationCreateActivity extends BaseImagePickingActivity implements HttpDataManager.HttpCallback {

    /**
     * Casts the base activity's persistence object; the cast holds because createPersistence below
     * always returns a ReservationState.
     */
    public ReservationState getState() {
        return (ReservationState) getPersistence();
    }

    @Override
    protected PersistenceState createPersistence() {
        return new ReservationState();
    }

    /**
     * Sends token, create and update requests; it is built in onCreate and its pending work is
     * cancelled in onStop.
     */
    private ReservationManager productManager;
    /**
     * Holds one thumbnail per image, followed by an add button while it has fewer than four
     * children.
     */
    private LinearLayout imagesContainer;
    private DisplayImageOptions displayOptions;
    private EditText productName;
    private EditText productDesc;
    private EditText productNote;
    private EditText productPrice;
    private EditText productAmount;
    private CheckBox homeServiceCheck;
    private EditText startTimeInput;
    private EditText endTimeInput;
    private EditText bookStartInput;
    private EditText bookEndInput;
    private EditText serviceTimeFlagInput;
    private EditText serviceStartInput;
    private EditText serviceEndInput;

    private StateView stateLayout;
    /**
     * Shows listing dates as year.month.day, the same text form that showDatePicker writes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Blocks a second upload chain while one runs; upload failure and onFailure set it false again
     * so the user can retry.
     */
    private boolean submitting = false;

    /**
     * The crop output of 720 by 540 matches the 4:3 aspect given by getAspectX and getAspectY.
     */
    @Override
    protected int getOutputWidth() {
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
        setContentView(R.layout.activity_reservation_create);
        setTitle("返回");
        // Views must be looked up after setContentView; initViews also puts the first add-image
        // button into the empty row.
        initViews();
        productManager = new ReservationManager(new TaskController());
        // Rounded corners, a placeholder while loading and on failure, and memory plus disk
        // caching for every thumbnail.
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.tiny_corner_radius)))
                .showImageOnLoading(R.drawable.emptydate)
                .showImageOnFail(R.drawable.emptydate)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The image list starts empty on a fresh start and is filled from the product's image
        // names below; a restored list is kept and shown again.
        if (savedInstanceState == null || getState().mImageBeans == null) {
            getState().mImageBeans = new ArrayList<ImageBean>();
        } else {
            refreshImages();
        }

        // Only a fresh start reads the intent, so a restored form keeps its edits. Each existing
        // image name becomes a bean with no local path, and uploadNextImage later skips such
        // beans.
        if (savedInstanceState == null && getIntent().hasExtra("product")) {
            getState().mProduct = (ProductInfo) getIntent().getSerializableExtra("product");
            getState().update = getIntent().getBooleanExtra("update", false);
            for (String imageName : getState().mProduct.getProduct_images()) {
                getState().mImageBeans.add(new ImageBean(imageName));
            }

            populateForm();
        }
    }

    private void initViews() {
        productName = ((EditText) findViewById(R.id.product_name));
        productDesc = ((EditText) findViewById(R.id.product_desc));
        imagesContainer = ((LinearLayout) findViewById(R.id.product_images));
        productNote = ((EditText) findViewById(R.id.product_note));
        productPrice = ((EditText) findViewById(R.id.product_price));
        // Restricts price input to decimal text before formatPrice normalises it.
        DecimalInputWatcher.addDecimalFilter(productPrice);
        productAmount = ((EditText) findViewById(R.id.product_amount));
        homeServiceCheck = ((CheckBox) findViewById(R.id.product_is_home_service));

        startTimeInput = ((EditText) findViewById(R.id.product_start_time));
        startTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(startTimeInput);
            }
        });

        endTimeInput = ((EditText) findViewById(R.id.product_end_time));
        endTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(endTimeInput);
            }
        });

        bookStartInput = ((EditText) findViewById(R.id.booking_start_time));
        bookStartInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookStartInput);
            }
        });

        bookEndInput = ((EditText) findViewById(R.id.booking_end_time));
        bookEndInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(bookEndInput);
            }
        });

    // The first option is shown by default, which matches timeFlag's default of 0.
    final String[] flags = getResources().getStringArray(R.array.service_time_flag);
        serviceTimeFlagInput = ((EditText) findViewById(R.id.booking_service_time_flag));
        serviceTimeFlagInput.setText(flags[0]);
        serviceTimeFlagInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog("选择服务日期", flags, serviceTimeFlagInput);
            }
        });

        serviceStartInput = ((EditText) findViewById(R.id.booking_service_start_time));
        serviceStartInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(serviceStartInput);
            }
        });

        serviceEndInput = ((EditText) findViewById(R.id.booking_service_end_time));
        serviceEndInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(serviceEndInput);
            }
        });

        // The overlay starts hidden; onStart shows it as loading and onResult and onFailure hide
        // it again.
        stateLayout = new StateView(this, (RelativeLayout) findViewById(R.id.container));
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        updateAddImageButton();
    }

    /**
     * Copies the product into the views and the state. Listing dates are epoch seconds, multiplied
     * by 1000 because Date takes milliseconds. Time strings are parsed to today's epoch seconds,
     * so submitForm compares them the same way it compares picker values.
     */
    private void populateForm() {
        productName.setText(getState().mProduct.getProduct_name());
        productDesc.setText(getState().mProduct.getProduct_desc());
        refreshImages();
        productNote.setText(getState().mProduct.getProduct_note());
        productPrice.setText(getState().mProduct.getProduct_price());
        productAmount.setText(getState().mProduct.getProduct_amount());
        homeServiceCheck.setChecked(getState().mProduct.getProduct_is_home_service() == 1);
        getState().startDate = getState().mProduct.getProduct_start_time();
        startTimeInput.setText(dateFormat.format(new Date(getState().startDate * 1000)));
        getState().endDate = getState().mProduct.getProduct_end_time();
        endTimeInput.setText(dateFormat.format(new Date(getState().endDate * 1000)));
        getState().bookStart = parseTimeOfDay(getState().mProduct.getBooking_start_time());
        bookStartInput.setText(getState().mProduct.getBooking_start_time());
        getState().bookEnd = parseTimeOfDay(getState().mProduct.getBooking_end_time());
        bookEndInput.setText(getState().mProduct.getBooking_end_time());
        getState().serverStart = parseTimeOfDay(getState().mProduct.getBooking_service_start_time());
        serviceStartInput.setText(getState().mProduct.getBooking_service_start_time());
        getState().serverEnd = parseTimeOfDay(getState().mProduct.getBooking_service_end_time());
        serviceEndInput.setText(getState().mProduct.getBooking_service_end_time());

        String[] flags = getResources().getStringArray(R.array.service_time_flag);
        getState().timeFlag = getState().mProduct.getBooking_service_time_flag();
        // timeFlag is used as a position in the flags array, as showOptionDialog sets it.
        serviceTimeFlagInput.setText(flags[getState().timeFlag]);
    }

    /**
     * "HH:mm" 转为今天该时刻的秒数
     */
    private long parseTimeOfDay(String time) {
        // Example: "09:30" splits into hour 9 and minute 30, giving today at 09:30:00 local time
        // in seconds.
        Calendar calendar = Calendar.getInstance();
        String[] strArr = time.split(":");
        int hour = Integer.parseInt(strArr[0]);
        int minute = Integer.parseInt(strArr[1]);

        // Hour and minute are set and seconds zeroed; the date is today, matching the values
        // written by showTimePicker.
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                hour, minute, 0);

        // set() leaves the millisecond field as it was, and the integer division by 1000 drops it.
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * An add button is added only when the row has fewer than four children. refreshImages
     * rebuilds the row before calling this, so three images give three thumbnails plus the button,
     * and four images give no button. This caps picking at four images.
     */
    private void updateAddImageButton() {
        int count = imagesContainer.getChildCount();
        if (count < 4) {
            ImageView imageView = new ImageView(this);

            styleImageView(imageView);

            imageView.setImageResource(R.drawable.charging_increase);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPickDialog();
                }
            });
            imagesContainer.addView(imageView);
        }
    }

    @Override
    protected void onImagePicked(Bitmap bitmap, String bitmapPath) {
        super.onImagePicked(bitmap, bitmapPath);
        if (bitmap == null || TextUtils.isEmpty(bitmapPath)) {
            showToastWithDuration("图片无效,请重新选择", Toast.LENGTH_SHORT);
        } else {
            // A picked image has no remote name yet; the upload callback fills imageName in later.
            getState().mImageBeans.add(new ImageBean(null, bitmapPath));
            refreshImages();
        }
    }

    private void refreshImages() {
        imagesContainer.removeAllViews();
        int count = getState().mImageBeans.size();

        for (int i = 0; i < count; i++) {
            // 使用最终变量才能在内部类中使用
            final ImageBean bean = getState().mImageBeans.get(i);
            final int index = i;

            ImageView imageView = new ImageView(this);
            styleImageView(imageView);

            if (!TextUtils.isEmpty(bean.imagePath)) {
                ImageLoader.getInstance().displayImage("file://" + bean.imagePath, imageView, displayOptions);
            } else if (!TextUtils.isEmpty(bean.imageName)) {
                ImageLoader.getInstance().displayImage(bean.imageName, imageView, displayOptions);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MerchantReservationCreateActivity.this, ImagePreviewAndEditActivity.class);
                    // The preview gets the local path when there is one, otherwise the remote
                    // name.
                    intent.putExtra("image_path", TextUtils.isEmpty(bean.imagePath) ? bean.imageName : bean.imagePath);
                    intent.putExtra("index", index);
                    startActivityForResult(intent, 1000);
                }
            });

            imagesContainer.addView(imageView);
        }

        updateAddImageButton();
    }

    /**
     * Sets a square size of (screenWidth − 20dp − 105dp) / 4. Example: a screen 1080 px wide at
     * density 3 gives (1080 − 60 − 315) / 4 = 176 px per side, with a 30 px right margin.
     */
    private void styleImageView(ImageView imageView) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        float density = dm.density;
        float padding = 20 * density;
        float margin = 10 * density;

        LinearLayout.LayoutParams units = new LinearLayout.LayoutParams(0, 0);
        units.width = (int) ((screenWidth - padding - 105 * density) / 4);
        units.height = units.width;
        units.rightMargin = (int) margin;
        imageView.setLayoutParams(units);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result from the preview carries the position of the image to drop; -1 is the default
        // when no index comes back, and that case removes nothing.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("index")) {
                int index = data.getIntExtra("index", -1);
                if (index != -1) {
                    // remove(int) removes by position, so the index must match the order used when
                    // the row was built.
                    getState().mImageBeans.remove(index);
                    refreshImages();
                }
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
        int id = item.getItemId();

        // The complete action is the only path into validation and saving.
        if (id == R.id.action_complete) {
            submitForm();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in a fixed order. The first failure shows a toast and, for the text
     * fields, takes focus, and nothing after it runs. Only a form that passes every check starts
     * the upload chain.
     */
    private void submitForm() {
        if (TextUtils.isEmpty(productName.getText().toString())) {
            showToastWithDuration("请填写标题", Toast.LENGTH_SHORT);
            productName.requestFocus();
        } else if (TextUtils.isEmpty(productDesc.getText().toString())) {
            showToastWithDuration("请填写预约服务须知", Toast.LENGTH_SHORT);
            productDesc.requestFocus();
        } else if (TextUtils.isEmpty(productNote.getText().toString())) {
            showToastWithDuration("请填写购买须知", Toast.LENGTH_SHORT);
            productNote.requestFocus();
        } else if (TextUtils.isEmpty(productPrice.getText().toString())) {
            showToastWithDuration("请填写售价", Toast.LENGTH_SHORT);
            productPrice.requestFocus();
        } else {
            try {
                // Rewrites the price to two decimals before the zero check; for example "12.5"
                // becomes "12.50". Text that cannot be parsed throws NumberFormatException and
                // clears the field.
                String formatPrice = formatPrice(productPrice.getText().toString());
                productPrice.setText(formatPrice);
            } catch (NumberFormatException e) {
                showToastWithDuration("无效的售价", Toast.LENGTH_SHORT);
                productPrice.setText("");
                productPrice.requestFocus();
                return;
            }

            // A price that formats to "0.00" is rejected.
            if (NumberUtil.parseDouble(productPrice.getText().toString()) == 0) {
                showToastWithDuration("建议售价大于0", Toast.LENGTH_SHORT);
                productPrice.setText("");
                productPrice.requestFocus();
            } else if (TextUtils.isEmpty(startTimeInput.getText().toString())) {
                showToastWithDuration("请选择上架日期", Toast.LENGTH_SHORT);
                startTimeInput.requestFocus();
            } else if (TextUtils.isEmpty(endTimeInput.getText().toString())) {
                showToastWithDuration("请选择下架日期", Toast.LENGTH_SHORT);
                endTimeInput.requestFocus();
            } else if (TextUtils.isEmpty(bookStartInput.getText().toString())) {
                showToastWithDuration("请选择预约开始时间", Toast.LENGTH_SHORT);
                bookStartInput.requestFocus();
            } else if (TextUtils.isEmpty(bookEndInput.getText().toString())) {
                showToastWithDuration("请选择预约结束时间", Toast.LENGTH_SHORT);
                bookEndInput.requestFocus();
            } else if (TextUtils.isEmpty(serviceStartInput.getText().toString())) {
                showToastWithDuration("请选择服务开始时间", Toast.LENGTH_SHORT);
                serviceStartInput.requestFocus();
            } else if (TextUtils.isEmpty(serviceEndInput.getText().toString())) {
                showToastWithDuration("请选择服务结束时间", Toast.LENGTH_SHORT);
                serviceEndInput.requestFocus();
            } else {
                // Builds today's local midnight in seconds. A start date picked for today is
                // stored as that same midnight, so it passes the past-date check.
                Calendar calendar = Calendar.getInstance();
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                if (getState().startDate < calendar.getTimeInMillis() / 1000) {
                    showToastWithDuration("不能选择已过期的上架日期", Toast.LENGTH_SHORT);
                } else if (getState().startDate > getState().endDate) {
                    showToastWithDuration("上架开始日期须早于下架日期", Toast.LENGTH_SHORT);
                } else if (getState().bookStart == getState().bookEnd) {
                    showToastWithDuration("预约开始时间不能等于预约结束时间", Toast.LENGTH_SHORT);
                } else {
                    // Only when the listing starts and ends on the same day must booking start be
                    // in the future and before booking end. Example: booking 10:00 to 09:00 on a
                    // one-day listing is rejected.
                    if (getState().startDate == getState().endDate) {
                        if (getState().bookStart < new Date().getTime() / 1000) {
                            showToastWithDuration("预约开始时间不能选择已过期的时间", Toast.LENGTH_SHORT);
                            return;
                        } else if (getState().bookStart > getState().bookEnd) {
                            showToastWithDuration("同一天内预约结束时间须大于预约开始时间", Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    // Only service-time option 0 requires service to start no earlier than booking
                    // end. Example: booking ends 18:00 and service starts 17:00 with option 0, so
                    // the form is rejected.
                    if (getState().timeFlag == 0 && getState().serverStart < getState().bookEnd) {
                        showToastWithDuration("服务开始时间须晚于预约结束时间", Toast.LENGTH_SHORT);
                    } else if (getState().serverStart > getState().serverEnd) {
                        showToastWithDuration("服务开始时间须早于服务结束时间", Toast.LENGTH_SHORT);
                    } else if (!submitting) {
                        submitting = true;
                        // Resetting the index to 0 makes every submit walk the whole list from the
                        // start.
                        getState().mCurrentUploadCount = 0;
                        uploadNextImage();
                    }
                }
            }
        }
    }

    /**
     * Walks the beans by mCurrentUploadCount. A bean with no local path is skipped by advancing
     * the index and recursing. A bean with a local path requests a token and waits for onResult.
     * Example: beans [remote, local, remote] skip index 0, upload index 1, skip index 2, then
     * reach size 3 and call submitProduct.
     */
    private void uploadNextImage() {
        if (getState().mImageBeans == null || getState().mCurrentUploadCount >= getState().mImageBeans.size()) {
            submitProduct();
        } else {
            ImageBean bean = getState().mImageBeans.get(getState().mCurrentUploadCount);
            if (!TextUtils.isEmpty(bean.imagePath)) {
                productManager.fetchUploadToken(bean.imagePath, new WeakReference<HttpDataManager.HttpCallback>(this));
            } else {
                getState().mCurrentUploadCount++;
                uploadNextImage();
            }
        }
    }

    /**
     * 提交产品(非图片)信息
     */
    private void submitProduct() {
        // Builds a new ProductInfo from the current views and state. Image names come from
        // collectImageNames in list order, and the entity id and category come from the app-wide
        // entity.
        ProductInfo product = new ProductInfo();
        product.setProduct_name(productName.getText().toString());
        product.setProduct_desc(productDesc.getText().toString());
        product.setProduct_images(collectImageNames());
        product.setProduct_note(productNote.getText().toString());
        product.setProduct_price(productPrice.getText().toString());
        product.setProduct_is_home_service(homeServiceCheck.isChecked() ? 1 : 0);

        product.setProduct_start_time(getState().startDate);
        product.setProduct_end_time(getState().endDate);

        product.setBooking_start_time(bookStartInput.getText().toString());
        product.setBooking_end_time(bookEndInput.getText().toString());
        product.setBooking_service_start_time(serviceStartInput.getText().toString());
        product.setBooking_service_end_time(serviceEndInput.getText().toString());
        product.setBooking_service_time_flag(getState().timeFlag);

        MerchantEntity2 entity = AppState.getInstance().getEntity();
        product.setProduct_entity_id(entity.getEntity_id());
        product.setProduct_category_code(entity.getEntity_category());

        // An update reuses the original product's id; a create sends none.
        if (getState().update) {
            product.setProduct_id(getState().mProduct.getProduct_id());
            productManager.updateBooking(product, new WeakReference<HttpDataManager.HttpCallback>(this));
        } else {
            productManager.createBooking(product, new WeakReference<HttpDataManager.HttpCallback>(this));
        }
    }

    /**
     * 上传图片到七牛云服务器
     *
     * @param token         服务器端提供的token
     * @param bitmapPathStr filePath 目标图片路径
     */
    private void uploadImageToQiniu(String token, String bitmapPathStr) {

        // A reply counts as success only when its JSON "ret" equals "success", ignoring case. The
        // returned "key" becomes the name of the bean at the current index, and then the chain
        // moves on. Any other reply or a JSON error stops the chain and clears submitting.
        UploadManager uploadManager = com.wn.wnbase.util.ServiceHosts.uploadManager();
        uploadManager.put(bitmapPathStr, null, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info,
                                         JSONObject res) {
                        try {
                            if (res != null && res.getString("ret").equalsIgnoreCase("success")) {
                                getState().mImageBeans.get(getState().mCurrentUploadCount).imageName =
                                        res.getString("key");
                                getState().mCurrentUploadCount++;
                                uploadNextImage();
                            } else {
                                showToast("图片上传失败,请重试");
                                submitting = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("图片上传失败,请重试");
                            submitting = false;
                        }
                    }
                }, null);
    }

    @Override
    public void onStart(String representativeId) {
        // Every request shows the loading overlay while it runs.
        stateLayout.setState(StateView.ViewState.STATE_LOADING);
    }

    /**
     * Handles replies by request id. A successful create or update returns RESULT_OK to the caller
     * and closes the activity. A successful token reply carries the image path along with the
     * token and starts the upload of that file.
     */
    @Override
    public void onResult(String representativeId, Boolean success, String message, Object data) {
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        if (representativeId.equalsIgnoreCase("Reservation_create") ||
                representativeId.equalsIgnoreCase("Reservation_update")) {
            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "保存失败" : message);
            } else {
                invalidateOptionsMenu();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        if (representativeId.equalsIgnoreCase("qinniu_token")) {

            if (!success) {
                showToast(TextUtils.isEmpty(message) ? "获取上传token失败" :
                        message);
            } else {
                ApiResponse response = (ApiResponse) data;
                response.imagePath = StringUtils.normalizePath(response.imagePath);
                uploadImageToQiniu(response.token, response.imagePath);
            }
        }
    }

    /**
     * Hides the overlay, logs the request id and code, and clears submitting so the form can be
     * sent again.
     */
    @Override
    public void onFailure(String representativeId, int code) {
        stateLayout.setState(StateView.ViewState.STATE_NULL);
        Log.e("MerchantReservationCreateActivity", getString(R.string.server_error)
                + ", " + representativeId + "  code:" + code);
        submitting = false;
    }


    /**
     * Hides the overlay and cancels the manager's pending requests whenever the activity leaves
     * the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (stateLayout != null) {
            stateLayout.setState(StateView.ViewState.STATE_NULL);
        }
        productManager.cancelAll();
    }

    /**
     * "#0.00" keeps at least one whole digit and exactly two decimals: "3" gives "3.00" and ".5"
     * gives "0.50". Double.parseDouble throws on text it cannot parse, and submitForm catches
     * that.
     */
    private String formatPrice(String inputStr) {
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(Double.parseDouble(inputStr));
    }

    /**
     * Returns one name per bean in list order, or null when there is no list. Local images get
     * their names from the upload chain before submitProduct calls this.
     */
    private String[] collectImageNames() {
        String[] images = null;
        if (getState().mImageBeans != null) {
            images = new String[getState().mImageBeans.size()];
            int i = 0;
            for (ImageBean bean : getState().mImageBeans) {
                images[i++] = bean.imageName;
            }
        }
        return images;
    }

    /**
     * Shows the options as a list. A choice sets the field's text, and only for the service-time
     * field it also stores the chosen position in timeFlag.
     */
    private void showOptionDialog(String title, final String[] options, final EditText input) {
        ArrayAdapter<String> selectArray = new ArrayAdapter<>(this, R.layout.pick_image_dialog_item,
                options);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);

        builder.setAdapter(selectArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                input.setText(options[which]);
                if (input.getId() == R.id.booking_service_time_flag) {
                    getState().timeFlag = which;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Opens on today. The month from the picker starts at zero, so month 2, day 5 is written as
     * ".03.05". The chosen day's local midnight in seconds goes to startDate or endDate, depending
     * on the field's id.
     */
    private void showDatePicker(final EditText input) {
        final Calendar calendar = Calendar.getInstance();
        new DatePickerDialogWrapper(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                input.setText(new StringBuilder()
                        .append(String.valueOf(year)).append(".")
                        .append(monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : monthOfYear + 1).append(".")
                        .append(dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth));
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                if (input.getId() == R.id.product_start_time) {
                    getState().startDate = calendar.getTimeInMillis() / 1000;
                } else if (input.getId() == R.id.product_end_time) {
                    getState().endDate = calendar.getTimeInMillis() / 1000;
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens a 24-hour picker at the current time. Hour 9, minute 5 is written as "09:05". The
     * value stored is today at that time in seconds, put into one of four state fields by the
     * field's id.
     */
    private void showTimePicker(final EditText input) {
        final Calendar calendar = Calendar.getInstance();
        new TimePickerDialogWrapper(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                input.setText(new StringBuilder()
                        .append(hourOfDay < 10 ? "0" + hourOfDay : hourOfDay).append(":")
                        .append(minute < 10 ? "0" + minute : minute));
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, 0);
                if (input.getId() == R.id.booking_start_time) {
                    getState().bookStart = calendar.getTimeInMillis() / 1000;
                } else if (input.getId() == R.id.booking_end_time) {
                    getState().bookEnd = calendar.getTimeInMillis() / 1000;
                } else if (input.getId() == R.id.booking_service_start_time) {
                    getState().serverStart = calendar.getTimeInMillis() / 1000;
                } else if (input.getId() == R.id.booking_service_end_time) {
                    getState().serverEnd = calendar.getTimeInMillis() / 1000;
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /**
     * 保存正在选择的图片
     */
    static class ImageBean implements Serializable {
        public String imageName;
        public String imagePath;

        public ImageBean(String imageName) {
            this.imageName = imageName;
        }

        public ImageBean(String imageName, String imagePath) {
            this.imageName = imageName;
            this.imagePath = imagePath;
        }
    }

    /**
     * Form and upload state held by the base activity's persistence.
     */
    protected static class ReservationState extends  PickingState {

        /**
         * List order is the display order, the upload order and the order of the names sent to the
         * server.
         */
        private List<ImageBean> mImageBeans;

        /**
         * Position of the bean the upload chain is working on; the upload callback writes the
         * returned key to this position.
         */
        private int mCurrentUploadCount;

        /**
         * True when the intent carried "update"; submitProduct then sends an update instead of a
         * create.
         */
        private boolean update;

        /**
         * The product from the intent; on update it supplies the id.
         */
        private ProductInfo mProduct;

        /**
         * Epoch seconds at local midnight of the chosen listing days.
         */
        private long startDate;
        private long endDate;
        /**
         * Epoch seconds of the chosen time of day on the day it was picked or parsed; submitForm
         * compares these numerically.
         */
        private long bookStart;
        private long bookEnd;
        private long serverStart;
        private long serverEnd;

        /**
         * Position in the service_time_flag array; 0 is the default and turns on the
         * service-after-booking check.
         */
        private int timeFlag;

    }


    /**
     * The empty onStop means DatePickerDialog's own onStop does not run when this dialog stops.
     */
    private class DatePickerDialogWrapper extends DatePickerDialog {

        public DatePickerDialogWrapper(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onStop() {
        }
    }

    /**
     * The empty onStop means TimePickerDialog's own onStop does not run when this dialog stops.
     */
    private class TimePickerDialogWrapper extends TimePickerDialog {

        public TimePickerDialogWrapper(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        protected void onStop() {
        }
    }
}
