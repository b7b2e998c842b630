/*
 * Sends the merchant booking and product requests to the server: creating, updating, suspending
 * and closing a booking, querying by location, listing products, purchasing, commenting, and
 * fetching an image upload token. Every public method runs the same sequence. It builds a list of
 * form pairs, calls onStart on the listener if the listener is still alive, and hands the list to
 * the inherited executeRequestWithParams along with an anonymous HttpUtil.HttpCallback. When the
 * request ends, that callback reads the weak listener again and either forwards the status code to
 * onFailure or passes the body and a new typed response object to handleResponse. It then always
 * calls finishRequest. The only state these methods share is what HttpDataManager holds, set up
 * from the TaskController given to the constructor.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;
import merchant.comment.TradeDeadlineResponse;
import merchant.data.Request;
import merchant.model.ProductInfo;
import merchant.response2.CouponCommentResponse;
import merchant.response2.ProductIdResponse;
import merchant.response2.ProductListResponse;
import merchant.response2.ProductStatusResponse;
import merchant.response2.ProductSyncResponse;
import merchant.response2.ProductUpdateResponse;
import merchant.response2.ReservationResponse;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

/**
 * Wraps the booking, product purchase, comment and upload-token endpoints. Each method posts form
 * pairs through executeRequestWithParams and reports back to the listener under a fixed tag
 * string. That tag must be the same in onStart, onFailure and handleResponse, because the
 * listener tells calls apart only by it.
 */
public class ReservationManager extends HttpDataManager {
    /**
     * Only hands the controller to HttpDataManager; this class keeps no fields of its own, so one
     * instance can serve overlapping calls.
     */
    public ReservationManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Sends every ProductInfo field as text and parses the reply as a ProductUpdateResponse.
     * Numeric getters are turned into strings with +"", so 42 becomes "42". The string getters are
     * passed as they are. Its field list matches updateBooking's except for product_id, so a field
     * added to one usually belongs in the other.
     */
    public void createBooking(ProductInfo product, final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("product_name", product.getProduct_name()));
        data.add(new BasicNameValuePair("product_desc", product.getProduct_desc()));
        data.add(new BasicNameValuePair("product_price", product.getProduct_price()));
        data.add(new BasicNameValuePair("product_start_time", product.getProduct_start_time()+""));
        data.add(new BasicNameValuePair("product_end_time", product.getProduct_end_time()+""));

        data.add(new BasicNameValuePair("booking_start_time", product.getBooking_start_time()));
        data.add(new BasicNameValuePair("booking_end_time", product.getBooking_end_time()));
        data.add(new BasicNameValuePair("booking_service_start_time", product.getBooking_service_start_time()));
        data.add(new BasicNameValuePair("booking_service_end_time", product.getBooking_service_end_time()));

        data.add(new BasicNameValuePair("product_entity_id", product.getProduct_entity_id() + ""));
        data.add(new BasicNameValuePair("product_category_code", product.getProduct_category_code()+""));
        // Any value other than exactly 1 is sent as "0". For example, 1 gives "1", while 0 and 2
        // both give "0".
        data.add(new BasicNameValuePair("product_is_home_service", product.getProduct_is_home_service() == 1 ? "1" : "0"));

        data.add(new BasicNameValuePair("product_note", product.getProduct_note()));
        data.add(new BasicNameValuePair("booking_service_time_flag", product.getBooking_service_time_flag()+""));

        // When there are no images, the product_images key is left out entirely rather than sent
        // as an empty array.
        if (product.getProduct_images() != null && product.getProduct_images().length > 0) {
            // JSON array of the image file names, without their paths
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (String image : product.getProduct_images()) {
                builder.append("\"");
                // Only the part after the last slash is kept. For example, "/sdcard/pics/a.jpg"
                // has its last slash at index 12, so substring(13) gives "a.jpg". A name that ends
                // in a slash becomes an empty string.
                if (image.contains("/")) {
                    builder.append(image.substring(image.lastIndexOf("/") + 1, image.length()));
                } else {
                    builder.append(image);
                }
                builder.append("\",");
            }
            // Removes the comma left after the last element, so two images give ["a.jpg","b.jpg"].
            // The guard above ensures the loop ran at least once, so the removed character is
            // always a comma and never the opening bracket.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("]");

            data.add(new BasicNameValuePair("product_images", builder.toString()));
        }
        // The listener is read once before sending. If it has already been collected, onStart is
        // skipped but the request is still sent.
        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("Reservation_create");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/create");
        // The same tag goes to onStart and to both callback branches. finishRequest is called on
        // both paths so the base class can release this callback whether or not a listener
        // remains.
        executeRequestWithParams("apiv1/booking/create", data, HttpDataManager.HttpMethod.POST,
                                 Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        // The listener is fetched again because it may have been collected while
                        // the request was running. Failures reach it through onFailure with the
                        // status code, not through handleResponse.
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_create", statusCode);
                        }
                        // Runs even when the listener is gone, so the request is finished either
                        // way.
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        // If the listener was collected during the request, the body is dropped
                        // without being parsed.
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ProductUpdateResponse response = new ProductUpdateResponse();
                            // A new response object is made for each reply, so replies never share
                            // parsed state. The status code is not passed on here.
                            handleResponse("Reservation_create", listener,
                                           responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * Sends the same fields as createBooking, with product_id first to name the booking to change.
     * The reply is parsed as a ProductIdResponse rather than the type createBooking uses, under
     * the tag "Reservation_update".
     */
    public void updateBooking(ProductInfo product, final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // Passed without +"", so getProduct_id must already return a String for this to compile.
        data.add(new BasicNameValuePair("product_id", product.getProduct_id()));
        data.add(new BasicNameValuePair("product_name", product.getProduct_name()));
        data.add(new BasicNameValuePair("product_desc", product.getProduct_desc()));
        data.add(new BasicNameValuePair("product_price", product.getProduct_price()));
        data.add(new BasicNameValuePair("product_start_time", product.getProduct_start_time()+""));
        data.add(new BasicNameValuePair("product_end_time", product.getProduct_end_time()+""));

        data.add(new BasicNameValuePair("booking_start_time", product.getBooking_start_time()));
        data.add(new BasicNameValuePair("booking_end_time", product.getBooking_end_time()));
        data.add(new BasicNameValuePair("booking_service_start_time", product.getBooking_service_start_time()));
        data.add(new BasicNameValuePair("booking_service_end_time", product.getBooking_service_end_time()));

        data.add(new BasicNameValuePair("product_entity_id", product.getProduct_entity_id() + ""));
        data.add(new BasicNameValuePair("product_category_code", product.getProduct_category_code()+""));
        data.add(new BasicNameValuePair("product_is_home_service", product.getProduct_is_home_service() == 1 ? "1" : "0"));

        data.add(new BasicNameValuePair("product_note", product.getProduct_note()));
        data.add(new BasicNameValuePair("booking_service_time_flag", product.getBooking_service_time_flag()+""));

        // Builds the same file-name array as createBooking and also leaves the key out when there
        // are no images.
        if (product.getProduct_images() != null && product.getProduct_images().length > 0) {
            // JSON array of the image file names, without their paths
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (String image : product.getProduct_images()) {
                builder.append("\"");
                if (image.contains("/")) {
                    builder.append(image.substring(image.lastIndexOf("/") + 1, image.length()));
                } else {
                    builder.append(image);
                }
                builder.append("\",");
            }
            // Safe for the same reason as in createBooking: the length check ensures at least one
            // element was written before the trailing comma is removed.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("]");

            data.add(new BasicNameValuePair("product_images", builder.toString()));
        }
        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            // The tag here must match the one in both branches below, or the listener cannot pair
            // the start of the call with its result.
            listener.onStart("Reservation_update");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/update");
        executeRequestWithParams("apiv1/booking/update", data, HttpDataManager.HttpMethod.POST,
                                 Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_update", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ProductIdResponse response = new ProductIdResponse();
                            handleResponse("Reservation_update", listener, responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * Sends only product_id, under the tag "Reservation_stop", and parses the reply as a
     * ProductStatusResponse. The tag word differs from the method name, so listeners must check
     * for "Reservation_stop".
     */
    public void suspendBooking(String productId, final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        // productId is already a String, so +"" changes nothing except to turn a null reference
        // into the text "null".
        data.add(new BasicNameValuePair("product_id", productId+""));

        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("Reservation_stop");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/suspend");
        executeRequestWithParams("apiv1/booking/suspend", data, HttpDataManager.HttpMethod.POST,
                                 Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_stop", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ProductStatusResponse response = new ProductStatusResponse();
                            handleResponse("Reservation_stop", listener, responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });

    }

    /**
     * Sends only product_id to the close endpoint. Listeners receive it under
     * "Reservation_delete", and the reply is parsed as a ProductSyncResponse.
     */
    public void closeBooking(String productId, final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("product_id", productId+""));

        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("Reservation_delete");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/close");
        executeRequestWithParams("apiv1/booking/close", data, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_delete", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // This call's reply type differs from suspendBooking's even though
                            // both send the same single field.
                            ProductSyncResponse response = new ProductSyncResponse();
                            handleResponse("Reservation_delete", listener, responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });

    }
    /**
     * Sends an id plus coordinates, and listeners get the reply as a ReservationResponse under
     * "Reservation_query_id".
     */
    public void queryBookingByLocation(int productId,double lng,double lat,final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("product_id", productId+""));
        // Doubles are formatted with Java's default conversion, so 116.4 becomes "116.4". A
        // magnitude below 0.001, such as 0.0001, becomes "1.0E-4".
        data.add(new BasicNameValuePair("lng", lng+""));
        data.add(new BasicNameValuePair("lat", lat+""));

        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("Reservation_query_id");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/query");
        executeRequestWithParams("apiv1/booking/query", data, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_query_id", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ReservationResponse response = new ReservationResponse();
                            handleResponse("Reservation_query_id", listener, responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });
    }
    /**
     * Asks for one page of products for an entity. maxId is sent exactly as given, and the reply
     * is parsed as a ProductListResponse under "Reservation_query".
     */
    public void queryProducts(int productEntityId,int maxId,final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("entity_id", productEntityId+""));

        data.add(new BasicNameValuePair("max_id", maxId+""));
        // The page size is fixed at 20 here; callers cannot choose it.
        data.add(new BasicNameValuePair("count", 20+""));
        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("Reservation_query");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/queryproduct");

        executeRequestWithParams("apiv1/booking/queryproduct", data, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_query", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ProductListResponse response = new ProductListResponse();
                            handleResponse("Reservation_query", listener, responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });
    }
    /**
     * Sends the five purchase ids as decimal strings and parses the reply as a
     * TradeDeadlineResponse under "Reservation_purchase".
     */
    public void purchaseProduct(int productId,int entityId,int entityAccountId,int purchaseAmount,int deliverAddressId,final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        // Unlike the other methods, onStart is called before the form list is built. Building it
        // only converts ints, so the order makes no visible difference.
        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("Reservation_purchase");
        }
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("product_id", productId+""));
        data.add(new BasicNameValuePair("entity_id", entityId+""));
        data.add(new BasicNameValuePair("entity_account_id", entityAccountId+""));
        data.add(new BasicNameValuePair("purchase_amount", purchaseAmount+""));
        // The parameter deliverAddressId goes out under the key delivery_addr_id.
        data.add(new BasicNameValuePair("delivery_addr_id", deliverAddressId+""));
        Log.d("ReservationManager", "url = " + "apiv1/booking/purchase");
        executeRequestWithParams("apiv1/booking/purchase", data, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("Reservation_purchase", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            TradeDeadlineResponse response = new TradeDeadlineResponse();
                            handleResponse("Reservation_purchase", listener,
                                           responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });

    }
    // 从七牛获取 uploadToken
    public void fetchUploadToken(final String imagePath,final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("qinniu_token");
        }
        // A GET with no parameters and no log line. imagePath is never sent to the server; it is
        // kept only to be attached to the parsed reply.
        executeRequestWithParams("apiv1/image/uploadtoken", null, HttpDataManager.HttpMethod.GET,
                Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // A failure carries only the tag and status code, so a listener cannot
                            // tell from this call which image path the token was wanted for.
                            listener.onFailure("qinniu_token", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ApiResponse response = new ApiResponse();
                            // Set before handleResponse so that the path is already on the object
                            // when the listener gets it, letting the listener match the token to
                            // the image it requested.
                            response.imagePath = imagePath;
                            handleResponse("qinniu_token", listener,
                                           responseBody, response);
                        }
                        ReservationManager.super.finishRequest(this);
                    }
                });

    }
    //评论接口
    public void createComment(String trade_no,String comment_star,String comment_content,final WeakReference<HttpDataManager.HttpCallback> listenerRef) {
        // The three arguments are passed as they are, with no conversion, so the caller must
        // already format the star rating as a string.
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("trade_no", trade_no));
        data.add(new BasicNameValuePair("comment_star", comment_star));
        data.add(new BasicNameValuePair("comment_content", comment_content));


        HttpDataManager.HttpCallback listener = listenerRef.get();
        if (null != listener) {
            listener.onStart("create_comment");
        }
        Log.d("ReservationManager", "url = " + "apiv1/booking/createcomment");
        executeRequestWithParams("apiv1/booking/createcomment", data, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception error) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure("create_comment", statusCode);
                        }
                        ReservationManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseBody) {
                        HttpDataManager.HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The reply is parsed as a CouponCommentResponse and delivered under
                            // "create_comment", a tag outside the "Reservation_" pattern the
                            // booking calls use.
                            CouponCommentResponse response = new CouponCommentResponse();
                            handleResponse("create_comment", listener,
                                    responseBody, response);
                        }
                        // As in every other callback, the request is finished after the listener
                        // check, whether or not a listener was notified.
                        ReservationManager.super.finishRequest(this);
                    }
                });
    }
}
