/*
 * Sends spot product requests to create, update, suspend, close, fetch one item's detail and page
 * through a list, plus a purchase and an image upload token request. Each method builds form
 * parameters from a Product, ids or strings, fires onStart under its own tag, and posts through
 * the HttpDataManager base with READ_NETWORK_ONLY. The anonymous HttpUtil.HttpCallback re-reads
 * the weak caller reference when a reply arrives and hands successful results to handleResponse
 * with a reply class fixed per endpoint. It calls finishRequest on itself on both paths. No fields
 * are kept here, so calls share nothing beyond the base class.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;

import merchant.catalog.Product;
import merchant.comment.TradeDeadlineResponse;
import merchant.data.Request;
import merchant.product2.ProductDetailResponse;
import merchant.product2.ProductListResponse;
import merchant.product2.ProductIdResponse;
import merchant.product2.ProductUpdateInfo;
import merchant.product2.ProductUpdateResult;
import merchant.product2.SimpleResponse;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

/**
 * 发布商品
 */

public class CashCommodityManager extends HttpDataManager {

    /**
     * Only forwards the controller to HttpDataManager; each request's state lives in its own
     * anonymous callback.
     */
    public CashCommodityManager(TaskController controller) {
        super(controller);
    }

    /**
     * Compared with BookManager.createBook, this adds product_special_price and sends none of the
     * booking, receive-time or is_book fields. The shipping flag still maps 1 to "1" and anything
     * else to "0". A null product, or a null entry in its image array, throws before onStart,
     * because parameters are built first. The reply goes to handleResponse as a ProductUpdateInfo.
     */
    public void createCashCommodity(Product product, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_name",product.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc",product.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price",product.getProduct_price()));
        params.add(new BasicNameValuePair("product_special_price",product.getProduct_special_price()));
        params.add(new BasicNameValuePair("product_amount",product.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time",product.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time",product.getProduct_end_time()+""));
        params.add(new BasicNameValuePair("product_entity_id",product.getProduct_entity_id()+""));
        params.add(new BasicNameValuePair("product_category_code",product.getProduct_category_code()+""));
        params.add(new BasicNameValuePair("product_is_shipping",product.getProduct_is_shipping()==1?"1":"0"));
        params.add(new BasicNameValuePair("product_note",product.getProduct_note()));

        // Encodes image keys the same way as the booking requests. Example: {"img/p1.png"} builds
        // ["p1.png", then the trailing comma is removed and the bracket closed, giving ["p1.png"].
        // When the array is null or empty, product_images is not sent.
        if (product.getProduct_images()!=null&&product.getProduct_images().length>0){
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String img_key: product.getProduct_images()){
                sb.append("\"");
                if (img_key.contains("/")){
                    sb.append(img_key.substring(img_key.lastIndexOf("/")+1,img_key.length()));
                }else {
                    sb.append(img_key);
                }
                sb.append("\",");
            }
            // Valid only because the guard guarantees at least one key; with an empty array this
            // would remove the opening bracket.
            sb.deleteCharAt(sb.length()-1);
            sb.append("]");
            params.add(new BasicNameValuePair("product_images",sb.toString()));
        }

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_create");
        }
        final String url ="apiv1/spotproduct/create";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/create");
        // The tag "CashCommodity_create" must be the same in onStart, onFailure and
        // handleResponse, so that replies reach the matching branch in the caller.
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    // The exception e is not forwarded; callers get only the tag and the status
                    // code.
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_create", statusCode);
                        }
                        // Called on both paths even when the caller is gone, so every request
                        // started here gets finishRequest with the same callback object.
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ProductUpdateInfo response = new ProductUpdateInfo();
                            handleResponse("CashCommodity_create", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Sends product_id first, then the same fields as createCashCommodity, and hands the reply on
     * as a SimpleResponse. A null or empty image array sends no product_images at all. This
     * differs from BookManager.updateBook, which sends [] in that case.
     */
    public void updateCashCommodity(Product product, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_id",product.getProduct_id()));
        params.add(new BasicNameValuePair("product_name",product.getProduct_name()));
        params.add(new BasicNameValuePair("product_desc",product.getProduct_desc()));
        params.add(new BasicNameValuePair("product_price",product.getProduct_price()));
        params.add(new BasicNameValuePair("product_special_price",product.getProduct_special_price()));
        params.add(new BasicNameValuePair("product_amount",product.getProduct_amount()));
        params.add(new BasicNameValuePair("product_start_time",product.getProduct_start_time()+""));
        params.add(new BasicNameValuePair("product_end_time",product.getProduct_end_time()+""));
        params.add(new BasicNameValuePair("product_entity_id",product.getProduct_entity_id()+""));
        params.add(new BasicNameValuePair("product_category_code",product.getProduct_category_code()+""));
        params.add(new BasicNameValuePair("product_is_shipping",product.getProduct_is_shipping()==1?"1":"0"));
        params.add(new BasicNameValuePair("product_note",product.getProduct_note()));

        if (product.getProduct_images()!=null&&product.getProduct_images().length>0){
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String img_key:product.getProduct_images()){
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
        }

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_update");
        }
        final String url ="apiv1/spotproduct/update";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/update");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_update", statusCode);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            SimpleResponse response = new SimpleResponse();
                            handleResponse("CashCommodity_update", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                });
    }

    public void stopCashCommodity(String product_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        // product_id is already a String, so +"" changes nothing except turning a null id into the
        // text "null" rather than a missing value.
        params.add(new BasicNameValuePair("product_id",product_id+""));

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_stop");
        }
        final String url ="apiv1/spotproduct/suspend";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/suspend");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_stop", statusCode);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // This is merchant.product2.ProductIdResponse, a different class from
                            // the same-named one BookManager imports from merchant.product, so the
                            // two replies are not interchangeable.
                            ProductIdResponse response = new ProductIdResponse();
                            handleResponse("CashCommodity_stop", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Closes one product by id with a network-only POST; the reply goes on as a
     * ProductUpdateResult under CashCommodity_delete.
     */
    public void deleteCashCommodity(String product_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_id",product_id+""));

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_delete");
        }
        final String url ="apiv1/spotproduct/close";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/close");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_delete", statusCode);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ProductUpdateResult response = new ProductUpdateResult();
                            handleResponse("CashCommodity_delete", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Fetches one product's detail, sending the caller-supplied position with the id. Numbers are
     * turned into text with +"": a long id 42 becomes "42", and the doubles use Double.toString,
     * so 121.5 becomes "121.5" but 0.0001 becomes "1.0E-4".
     */
    public void queryCashCommodity(long product_id,double lng,double lat, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("product_id",product_id+""));
        params.add(new BasicNameValuePair("lng",lng+""));
        params.add(new BasicNameValuePair("lat",lat+""));

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_query");
        }
        final String url ="apiv1/spotproduct/query";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/query");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_query", statusCode);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ProductDetailResponse detail = new ProductDetailResponse();
                            handleResponse("CashCommodity_query", callback, result, detail);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Pages through an entity's spot products with count fixed at 20 and the caller's max_id sent
     * unchanged. Unlike BookManager.queryBook, which lists with READ_CACHE_IF_NEEDED, this list
     * request is network-only.
     */
    public void queryCashCommodityProducts(int entity_id, int max_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        List params = new ArrayList();

        params.add(new BasicNameValuePair("entity_id",entity_id+""));
        params.add(new BasicNameValuePair("max_id",max_id+""));
        params.add(new BasicNameValuePair("count","20"));

        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_query_product");
        }
        final String url ="apiv1/spotproduct/queryproduct";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/queryproduct");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_query_product", statusCode);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // This ProductListResponse is the merchant.product2 class, not the
                            // merchant.product one that BookManager.queryBook uses.
                            ProductListResponse response = new ProductListResponse();
                            handleResponse("CashCommodity_query_product", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                });
    }

    /**
     * Sends product, entity, account, amount and delivery address values exactly as given. onStart
     * fires before the parameters are built, the reverse of most other methods here, though both
     * orders come before sending. Every argument is already a String, so +"" matters only for
     * null, which becomes the text "null".
     */
    public void purchaseCashCommodity(String product_id,String entity_id,String entity_account_id,
                                String purchase_amount,String delivery_addr_id,
                                final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("CashCommodity_purchase");
        }

        List params = new ArrayList();

        params.add(new BasicNameValuePair("product_id",product_id+""));
        params.add(new BasicNameValuePair("entity_id",entity_id+""));
        params.add(new BasicNameValuePair("entity_account_id",entity_account_id+""));
        params.add(new BasicNameValuePair("purchase_amount",purchase_amount+""));
        params.add(new BasicNameValuePair("delivery_addr_id",delivery_addr_id+""));
        final String url ="apiv1/spotproduct/purchase";
        Log.d("CashCommodityManager","url = "+"apiv1/spotproduct/purchase");
        super.executeRequestWithParams(
                url, params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure("CashCommodity_purchase", statusCode);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The reply goes on as a TradeDeadlineResponse from merchant.comment,
                            // so purchase replies share no class with the other spot product
                            // calls.
                            TradeDeadlineResponse response = new TradeDeadlineResponse();
                            handleResponse("CashCommodity_purchase", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                }
        );
    }

    /**
     * Works like BookManager.getUploadToken and uses the same qinniu_token tag, so the tag alone
     * does not show which manager issued the request. The imagePath copied onto the ApiResponse is
     * what ties a token reply back to its image.
     */
    public void getUploadToken(final String imagePath, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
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
                        CashCommodityManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int code, String result) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            ApiResponse response = new ApiResponse();
                            response.imagePath=imagePath;
                            handleResponse("qinniu_token", callback, result, response);
                        }
                        CashCommodityManager.super.finishRequest(this);
                    }
                }
        );
    }
}
