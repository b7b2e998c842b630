/*
 * Parses a booking-product list reply into BookingProductItem objects. parse reads the code, and
 * when it equals "success" in any case it walks the product array and copies each element's keys
 * into a new item; otherwise it stores and logs error_message. Any exception during parsing is
 * caught, its text becomes the error message and is logged, and whatever was read so far stays in
 * the fields. isSuccess and getErrorMsg report from those fields, so they are meaningful only
 * after parse.
 */
package merchant.booking;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;
import merchant.json.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BookingProductListResponse implements Serializable, JsonParser.ParsableResponse {
    private static final String TAG = "BookingProduct";

    /**
     * Null until a success reply reaches the product array; items are appended in the order they
     * appear in the reply.
     */
    public ArrayList<BookingProductItem> wnProductDateArrayList;
    public String mCode;
    public String mErrorMsg;

    public String getCode() {
        return mCode;
    }

    public ArrayList<BookingProductItem> getWnProductDateArrayList() {
        return wnProductDateArrayList;
    }

    @Override
    public void parse(String response) throws AppException, AppCheckedException {
        JSONTokener tokener = new JSONTokener(response);

        try {
            // A reply whose top level is not an object fails this cast; the general catch below
            // turns that into an error message.
            JSONObject object = (JSONObject) tokener.nextValue();
            mCode = object.getString("code");

            if (mCode != null) {
                if (mCode.equalsIgnoreCase("success")) {

                    // Required: if product is missing this throws before the list is created,
                    // leaving the list null while mCode already says success, so isSuccess is true
                    // with no list.
                    JSONArray productInfo = object.getJSONArray("product");

                    // Initialize the arraylist
                    wnProductDateArrayList = new ArrayList<BookingProductItem>();

                    // Loop through to get all products
                    for (int i = 0; i < productInfo.length(); i++) {
                        // Every required key read here throws on absence, ending the loop; items
                        // added before the failing one stay in the list and the later ones are
                        // dropped.
                        JSONObject bookingProduct = productInfo.getJSONObject(i);

                        BookingProductItem wnProductItem = new BookingProductItem();
                        wnProductItem.setProduct_id(bookingProduct.getString("product_id"));
                        wnProductItem.setProduct_name(bookingProduct.getString("product_name"));
                        wnProductItem.setProduct_desc(bookingProduct.getString("product_desc"));
                        wnProductItem.setProduct_price(bookingProduct.getString("product_price"));
                        wnProductItem.setProduct_gold(bookingProduct.getString("product_gold"));
                        wnProductItem.setProduct_amount(bookingProduct.getString("product_amount"));
                        wnProductItem.setProduct_purchased_amount(bookingProduct.getString("product_purchased_amount"));
                        wnProductItem.setProduct_start_time(bookingProduct.getLong("product_start_time"));
                        wnProductItem.setProduct_end_time(bookingProduct.getLong("product_end_time"));
                        wnProductItem.setProduct_status(bookingProduct.getInt("product_status"));
                        wnProductItem.setProduct_category_code(bookingProduct.getInt("product_category_code"));
                        wnProductItem.setProduct_keywords(bookingProduct.getString("product_keywords"));


                        wnProductItem.setProduct_is_book(bookingProduct.getInt("product_is_book"));
                        wnProductItem.setProduct_is_shipping(bookingProduct.getInt("product_is_shipping"));

                        JSONArray productImages = bookingProduct.getJSONArray("product_images");
                        // Each image entry is read as a string in order, so a two-element
                        // product_images gives a two-slot array at indices 0 and 1.
                        String[] images = new String[productImages.length()];
                        for (int idx = 0; idx < images.length; idx++) {
                            images[idx] = productImages.getString(idx);
                        }
                        wnProductItem.setProduct_images(images);

                        wnProductItem.setProduct_delivery_charge(bookingProduct.getString("product_delivery_charge"));
                        wnProductItem.setProduct_delivery_charge_threshold(bookingProduct.getString("product_delivery_charge_threshold"));
                        wnProductItem.setProduct_delivery_charge(bookingProduct.getString("product_delivery_charge"));
                        wnProductItem.setProduct_note(bookingProduct.getString("product_note"));


                        wnProductItem.setProduct_book_start_time(bookingProduct.getString("product_book_start_time"));
                        wnProductItem.setProduct_book_end_time(bookingProduct.getString("product_book_end_time"));
                        wnProductItem.setProduct_receive_start_time(bookingProduct.getString("product_receive_start_time"));
                        wnProductItem.setProduct_receive_end_time(bookingProduct.getString("product_receive_end_time"));
                        wnProductItem.setProduct_receive_time_flag(bookingProduct.getInt("product_receive_time_flag"));
                        // getDouble throws when lon or lat is missing or not numeric, so an item
                        // without coordinates is never added.
                        wnProductItem.setProduct_lon(bookingProduct.getDouble("product_lon"));
                        wnProductItem.setProduct_lat(bookingProduct.getDouble("product_lat"));

                        wnProductDateArrayList.add(wnProductItem);
                    }
                } else {
                    mErrorMsg = object.getString("error_message");
                    Log.e(TAG, "Get data error " + mErrorMsg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception's text replaces any error message, so getErrorMsg is non-null after a
            // failed parse even when isSuccess returns true.
            mErrorMsg = e.toString();
            Log.e(TAG, "Get data error " + mErrorMsg);
        } catch (Exception e) {
            e.printStackTrace();
            mErrorMsg = e.toString();
            Log.e(TAG, "Get data error " + mErrorMsg);
        }
    }

    @Override
    public boolean isSuccess() {
        // Depends only on mCode, not on whether the product list parsed fully.
        return mCode != null && mCode.equalsIgnoreCase("success");
    }

    @Override
    public String getErrorMsg() {
        return mErrorMsg;
    }
}
