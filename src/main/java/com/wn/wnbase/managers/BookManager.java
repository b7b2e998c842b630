/*
 * Sends product list, suspend, close, create and update requests, plus an image upload token
 * request, as form parameters through the HttpDataManager base class. Each public method builds
 * its parameter list from plain arguments or a BookingProductInfo. It then passes an anonymous
 * HttpUtil.HttpCallback whose failure and response paths both end in finishRequest with that same
 * callback object. Successful replies go to handleResponse together with a fresh response object
 * whose class is fixed per endpoint. The class keeps no fields of its own, so separate calls share
 * nothing beyond what the base class holds.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.booking.BookingProductInfo;
import merchant.data.Request;
import merchant.product.ProductIdAckResponse;
import merchant.product.ProductIdResponse;
import merchant.product.ProductListResponse;
import merchant.product.ResultResponse;
import merchant.product.StatusResponse;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

/**
 * Sends product requests to the apiv1/product endpoints. Every method follows the same pattern. It
 * registers a tag through onStart, posts the parameters, and then hands the reply back under
 * that same tag. Callers are held only through a WeakReference, so a caller that has been
 * collected is skipped and the request still completes.
 */
public class BookManager extends HttpDataManager {
    /**
     * Only forwards the controller to HttpDataManager; all state for a request lives in its
     * anonymous callback and the captured WeakReference.
     */
    public BookManager(TaskController controller) {
        super(controller);
    }

    /**
     * Requests one page of products for entity_id, with the page size fixed at 20 and max_id sent
     * unchanged, so any paging depends on the caller passing a new max_id on each call. The
     * callback is read once up front only to fire onStart; if it has already been collected,
     * onStart is skipped but the request is still sent.
     */
    public void queryBook(int entity_id, int max_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("query_book");
        }
        List params = new ArrayList();

        params.add(new BasicNameValuePair("entity_id",entity_id+""));
        params.add(new BasicNameValuePair("max_id",max_id+""));
        params.add(new BasicNameValuePair("count","20"));
        // This is the only request in the class given READ_CACHE_IF_NEEDED; every other request
        // here passes READ_NETWORK_ONLY, so this list request goes through a different cache path
        // from the write calls.
        final String url ="apiv1/product/queryproduct";
        Log.d("BookManager","url = "+"apiv1/product/queryproduct");
        // The tag given to onFailure and handleResponse must match the one given to
        // onStart, so the caller can tell which request a reply belongs to.
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    // Only the status code is passed on; the exception e is dropped, so callers
                    // see no cause beyond the code.
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        // The reference is read again rather than reusing the one taken at start,
                        // because the reply arrives later and the caller may have been collected
                        // in between; a null simply drops the notification.
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("query_book", statusCode);
                        }
                        // Runs whether or not a caller is still present, and receives the exact
                        // object that was passed to executeRequestWithParams, so every started
                        // request gets its finishRequest call.
                        BookManager.super.finishRequest(this);
                    }

                    // The code argument is ignored; every reply delivered here goes to
                    // handleResponse, leaving status handling to handleResponse and the caller.
                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // A new ProductListResponse from merchant.product is built per reply;
                            // this is the class tied to the query_book tag in this manager.
                            ProductListResponse response = new ProductListResponse();
                            handleResponse("query_book", callback, result, response);
                        }
                        BookManager.super.finishRequest(this);
                    }
                }
        );
    }

    /**
     * Suspends one product by id with a network-only POST and hands the reply on as a
     * ProductIdResponse. The parameters are built before onStart here, unlike queryBook, but both
     * orders finish before anything is sent.
     */
    public void stopBook(String product_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_id",product_id));

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("stop_book");
        }
        final String url ="apiv1/product/suspend";
        Log.d("BookManager","url = "+"apiv1/product/suspend");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("stop_book", statusCode);
                        }
                        BookManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ProductIdResponse response = new ProductIdResponse();
                            handleResponse("stop_book", callback, result, response);
                        }
                        BookManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Sends product_id to the close endpoint. The reply class is ProductIdAckResponse, not the
     * ProductIdResponse used by stopBook, so a caller handling both tags cannot treat the two
     * replies as one class.
     */
    public void deleteBook(String product_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_id",product_id));

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("delete_book");
        }
        final String url ="apiv1/product/close";
        Log.d("BookManager","url = "+"apiv1/product/close");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("delete_book", statusCode);
                        }
                        BookManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ProductIdAckResponse response = new ProductIdAckResponse();
                            handleResponse("delete_book", callback, result, response);
                        }
                        BookManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Flattens product_info into form parameters and converts non-string getters with +"". The two
     * yes/no flags use ==1, so 1 becomes "1" and any other value, such as 2 or -1, becomes "0".
     * The reply goes on as a StatusResponse under create_book.
     */
    public void createBook(BookingProductInfo product_info, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();

        params.add(new BasicNameValuePair("product_name",product_info.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc",product_info.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price",product_info.getProduct_price()));
        params.add(new BasicNameValuePair("product_amount",product_info.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time",product_info.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time",product_info.getProduct_end_time()+""));
        params.add(new BasicNameValuePair("product_book_start_time",product_info.getProduct_book_start_time()));
        params.add(new BasicNameValuePair("product_book_end_time",product_info.getProduct_book_end_time()));
        params.add(new BasicNameValuePair("product_receive_start_time",product_info.getProduct_receive_start_time()));
        params.add(new BasicNameValuePair("product_receive_end_time",product_info.getProduct_receive_end_time()));
        params.add(new BasicNameValuePair("product_entity_id",product_info.getProduct_entity_id()+""));
        params.add(new BasicNameValuePair("product_category_code",product_info.getProduct_category_code()+""));
        params.add(new BasicNameValuePair("product_is_book",product_info.getProduct_is_book()==1?"1":"0"));
        params.add(new BasicNameValuePair("product_is_shipping",product_info.getProduct_is_shipping()==1?"1":"0"));
        params.add(new BasicNameValuePair("product_note",product_info.getProduct_note()));
        params.add(new BasicNameValuePair("product_receive_time_flag",product_info.getProduct_receive_time_flag()+""));

        // Builds a JSON-style array of image keys and keeps only the text after the last slash, so
        // a full path and a bare key both send just the key. Example: {"a/b/k1.jpg", "k2"} appends
        // "k1.jpg", then "k2", giving ["k1.jpg","k2"]. When the array is null or empty,
        // product_images is left out entirely.
        if (product_info.getProduct_images()!=null&&product_info.getProduct_images().length>0){
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String img_key:product_info.getProduct_images()){
                sb.append("\"");
                // For "x/y/z" only "z" remains; a key ending in a slash, such as "abc/", leaves an
                // empty string between the quotes.
                if (img_key.contains("/")){
                    sb.append(img_key.substring(img_key.lastIndexOf("/")+1,img_key.length()));
                }else {
                    sb.append(img_key);
                }
                sb.append("\",");
            }
            // Removes the comma left after the last key. This depends on the guard above ensuring
            // at least one key was appended; with none, it would delete the opening bracket
            // instead.
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images",sb.toString()));
        }

        // onStart fires only after every parameter is built, so a null product_info or a null
        // image key throws a NullPointerException before the caller is told the request started.
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("create_book");
        }
        final String url ="apiv1/product/create";
        Log.d("BookManager","url = "+"apiv1/product/create");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("create_book", statusCode);
                        }
                        BookManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            StatusResponse response = new StatusResponse();
                            handleResponse("create_book", callback, result, response);
                        }
                        BookManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Sends product_id first, then the same fields as createBook, posts to the update endpoint and
     * hands the reply on as a ResultResponse. Image keys are encoded exactly as in createBook.
     */
    public void updateBook(BookingProductInfo product_info, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_id",product_info.getProduct_id()));
        params.add(new BasicNameValuePair("product_name",product_info.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc",product_info.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price",product_info.getProduct_price()));
        params.add(new BasicNameValuePair("product_amount",product_info.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time",product_info.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time",product_info.getProduct_end_time()+""));
        params.add(new BasicNameValuePair("product_book_start_time",product_info.getProduct_book_start_time()));
        params.add(new BasicNameValuePair("product_book_end_time",product_info.getProduct_book_end_time()));
        params.add(new BasicNameValuePair("product_receive_start_time",product_info.getProduct_receive_start_time()));
        params.add(new BasicNameValuePair("product_receive_end_time",product_info.getProduct_receive_end_time()));
        params.add(new BasicNameValuePair("product_entity_id",product_info.getProduct_entity_id()+""));
        params.add(new BasicNameValuePair("product_category_code",product_info.getProduct_category_code()+""));
        params.add(new BasicNameValuePair("product_is_book",product_info.getProduct_is_book()==1?"1":"0"));
        params.add(new BasicNameValuePair("product_is_shipping",product_info.getProduct_is_shipping()==1?"1":"0"));
        params.add(new BasicNameValuePair("product_note",product_info.getProduct_note()));
        params.add(new BasicNameValuePair("product_receive_time_flag",product_info.getProduct_receive_time_flag()+""));

        if (product_info.getProduct_images()!=null&&product_info.getProduct_images().length>0){
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String img_key:product_info.getProduct_images()){
                sb.append("\"");
                if (img_key.contains("/")){
                    sb.append(img_key.substring(img_key.lastIndexOf("/")+1,img_key.length()));
                }else {
                    sb.append(img_key);
                }
                sb.append("\",");
            }
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images",sb.toString()));
        }else {
            // An absent or empty image array still sends product_images as [], whereas createBook
            // omits the parameter in that case; removing this branch changes what an update
            // without images sends.
            params.add(new BasicNameValuePair("product_images","[]"));
        }

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("update_book");
        }
        final String url ="apiv1/product/update";
        Log.d("BookManager","url = "+"apiv1/product/update");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("update_book", statusCode);
                        }
                        BookManager.super.finishRequest(this);
                    }
                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ResultResponse response = new ResultResponse();
                            handleResponse("update_book", callback, result, response);
                        }
                        BookManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Fetches an upload token with a GET and a null parameter list. imagePath is captured by the
     * anonymous callback and copied onto the ApiResponse, because the request itself carries
     * nothing that ties the reply to an image. Concurrent calls for different images therefore
     * each carry their own path on their own response.
     */
    public void getUploadToken(final String imagePath, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            // CashCommodityManager.getUploadToken uses the same qinniu_token tag, so a caller
            // attached to both managers sees identical tags from either.
            callback.onStart("qinniu_token");
        }

        super.executeRequestWithParams(
                "apiv1/image/uploadtoken", null, HttpDataManager.HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("qinniu_token", statusCode);
                        }
                        BookManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ApiResponse response = new ApiResponse();
                            response.imagePath=imagePath;
                            handleResponse("qinniu_token", callback, result, response);
                        }
                        BookManager.super.finishRequest(this);
                    }
                }
        );
    }
}
