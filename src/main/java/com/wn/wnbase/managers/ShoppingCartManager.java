/*
 * Sends the shopping cart requests: adding an item, syncing amounts and deletions, listing the
 * cart, confirming and buying the selected products, and confirming a single product. Two request
 * shapes are used. Simple calls post form fields through executeRequestWithParams. The sync,
 * confirm and purchase calls hand-build a JSON body from the CartManager singleton and send it
 * through executeRequest. Those bodies are read from the singleton at call time, so its amounts
 * and selections must be filled in first. Every call reports onStart, then onFailure or
 * handleResponse with a fresh response object, re-reading the weak listener reference on
 * completion and calling finishRequest afterwards.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merchant.cart.EntityProduct;
import merchant.cart2.CartManager;
import com.alibaba.fastjson.JSON;
import merchant.response.CartAddResponse;
import merchant.response.CartCheckResponse;
import merchant.response.CartInfoResponse;
import merchant.response.PaymentResponse;
import merchant.response.SimpleResponse;
import merchant.data.Request;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShoppingCartManager extends HttpDataManager {
    public ShoppingCartManager(TaskController controller) {
        super(controller);
    }

    /**
     *  添加购物车
     */
    public void createCartItem(String productId, String productType,
                               String productEntityId, String productAmount, int isDelivery,
                               final WeakReference<HttpDataManager.HttpCallback> ref) {
        // Read once before the request. A collected listener only skips onStart; the request
        // is still sent.
        HttpDataManager.HttpCallback listener = ref.get();
        // All five values are posted as given. Only isDelivery, an int, needs converting to text.
        List<NameValuePair> paramList = new ArrayList<>();
        paramList.add(new BasicNameValuePair("cart_product_id", productId));
        paramList.add(new BasicNameValuePair("cart_product_type", productType));
        paramList.add(new BasicNameValuePair("cart_product_entity_id", productEntityId));
        paramList.add(new BasicNameValuePair("cart_product_amount", productAmount));
        paramList.add(new BasicNameValuePair("cart_is_delivery", ""+isDelivery));

        final String action = "cart_create";
        if (listener != null) {
            listener.onStart(action);
        }

        // The reply is parsed into a CartAddResponse under the key "cart_create".
        executeRequestWithParams("apiv1/cart/create", paramList, HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            CartAddResponse result = new CartAddResponse();
                            ShoppingCartManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }
                });
    }

    /**
     *  同步更新购物车
     */
    public void updateCart(final WeakReference<HttpDataManager.HttpCallback> ref) {
        HttpDataManager.HttpCallback listener = ref.get();

        final String action = "cart_update";
        if (listener != null) {
            listener.onStart(action);
        }

        // The body sends two operations in one array: an update of every stored amount, then a
        // delete of the selected cart ids.
        CartManager cart = CartManager.getInstance();

        // With one stored amount X the body reads
        // [{"action_type":"update","cart_ids":[X]},{"action_type":"delete","cart_ids":S}]. Here X
        // is X serialized by fastjson and S is the serialized selected ids.
        StringBuilder builder = new StringBuilder();
        builder.append("[{\"action_type\":\"update\",\"cart_ids\":[");
        Set<String> storeNameSet = cart.getCartAmounts().keySet();
        if (storeNameSet.size () > 0) {
            for (String k : storeNameSet) {
                String jsonItemString = JSON.toJSONString(cart.getCartAmounts().get(k));
                builder.append(jsonItemString).append(",");
            }
            // This removes the comma after the last amount. The size check keeps an empty map from
            // deleting the opening bracket, which leaves "cart_ids":[].
            builder.deleteCharAt(builder.length()-1);
        }

        builder.
                append("]},").
                append("{\"action_type\":\"delete\",\"cart_ids\":").
                append(JSON.toJSONString(cart.getSelectedCartIds())).
                append("}]");

        // The JSON text is sent as the request body through executeRequest rather than as form
        // fields. The reply is parsed into a SimpleResponse.
        executeRequest("apiv1/cart/update", builder.toString(),
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            SimpleResponse result = new SimpleResponse();
                            ShoppingCartManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }
                });
    }



    /**
     *  查询购物车
     */
    public void queryCart(final WeakReference<HttpDataManager.HttpCallback> ref) {
        HttpDataManager.HttpCallback listener = ref.get();
        // queryCart posts an empty parameter list. The reply is parsed into a CartCheckResponse.
        List<NameValuePair> paramList = new ArrayList<>();

        final String action = "cart_query";
        if (listener != null) {
            listener.onStart(action);
        }

        executeRequestWithParams("apiv1/cart/querycart", paramList, HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            CartCheckResponse result = new CartCheckResponse();
                            ShoppingCartManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }
                });
    }

    /*! 确认购物车 */
    public void confirmCart(final WeakReference<HttpDataManager.HttpCallback> ref) {
        HttpDataManager.HttpCallback listener = ref.get();

        final String action = "cart_confirm";
        if (listener != null) {
            listener.onStart(action);
        }

        // The body is an array with one object per entity in the selected-products map. For entity
        // 7 with selected ids 3 and 5 it reads [{"cart_entity_id":7,"cart_ids":[3,5]}].
        CartManager cart = CartManager.getInstance();
        StringBuilder builder = new StringBuilder();
        Set<String> keySet = cart.getSelectedProducts().keySet();
        builder.append("[");
        for (String entityId : keySet) {
            builder.append("{");
            builder.append("\"cart_entity_id\":");
            // The entity id is written without quotes, so keys must be numeric text for the body
            // to stay valid JSON.
            builder.append(entityId);
            builder.append(",\"cart_ids\":");
            builder.append(JSON.toJSON(cart.getSelectedProducts().get(entityId)));
            builder.append("},");
        }
        //delete last ,
        if (keySet.size() > 0) {
            // This drops the trailing comma after the last object. With no selected products the
            // body is [].
            builder.deleteCharAt(builder.length()-1);
        }
        builder.append("]");

        executeRequest("apiv1/cart/purchaseconfirm", builder.toString(),
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            CartInfoResponse result = new CartInfoResponse();
                            ShoppingCartManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }
                });
    }

    /*! 购物车购买 */
    public void purchaseCart(String deliveryAddressId, final WeakReference<HttpDataManager.HttpCallback> ref) {
        HttpDataManager.HttpCallback listener = ref.get();

        final String action = "cart_purchase";
        if (listener != null) {
            listener.onStart(action);
        }

        CartManager cart = CartManager.getInstance();
        StringBuilder builder = new StringBuilder();
        // The delivery id is wrapped in quotes but not escaped. The body looks like
        // {"delivery_addr_id":"9","purchase_products":[...]} with the same entity array that
        // confirmCart builds.
        builder.append("{\"delivery_addr_id\":\""+deliveryAddressId+"\",");
        builder.append("\"purchase_products\":");
        Set<String> keySet = cart.getSelectedProducts().keySet();
        builder.append("[");
        for (String entityId : keySet) {
            builder.append("{");
            builder.append("\"cart_entity_id\":");
            builder.append(entityId);
            builder.append(",\"cart_ids\":");
            builder.append(JSON.toJSON(cart.getSelectedProducts().get(entityId)));
            builder.append("},");
        }
        //delete last ,
        if (keySet.size() > 0) {
            // This drops the trailing comma inside the products array, as in confirmCart; an empty
            // selection gives "purchase_products":[].
            builder.deleteCharAt(builder.length()-1);
        }
        builder.append("]}");

        // The reply is parsed into a PaymentResponse under the key "cart_purchase".
        executeRequest("apiv1/cart/purchase", builder.toString(),
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            PaymentResponse result = new PaymentResponse();
                            ShoppingCartManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }
                });
    }

    /**
     *  产品购买确认
     */
    public boolean confirmProduct(EntityProduct product, final WeakReference<HttpCallback> ref) {
        // Uses the same "cart_confirm" key and CartInfoResponse type as confirmCart, so a listener
        // cannot tell the two replies apart by action.
        HttpCallback listener = ref.get();

        String action = "cart_confirm";
        if (listener != null) {
            listener.onStart(action);
        }

        List<NameValuePair> listNameValue = new ArrayList<>();
        listNameValue.add(new BasicNameValuePair("product_id", ""+product.getProduct_id()));
        listNameValue.add(new BasicNameValuePair("product_entity_id", ""+product.getEntity_id()));
        // Passed without "" +, so a null delivery flag stays a null value. The other fields are
        // turned into text.
        listNameValue.add(new BasicNameValuePair("product_is_delivery", product.getIsSupportDelivery()));
        listNameValue.add(new BasicNameValuePair("purchase_amount", ""+product.getTotalProductAmount()));
        listNameValue.add(new BasicNameValuePair("product_type", ""+product.getProductType()));

        String url = "apiv1/seckill/purchaseconfirm";
        Log.d("ShoppingCartManager", "url = " + url);

        // Posts to the seckill purchase-confirm endpoint with READ_CACHE_IF_NEEDED, unlike the
        // other cart calls, which use READ_NETWORK_ONLY.
        executeRequestWithParams(url, listNameValue, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure("cart_confirm", statusCode);
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            CartInfoResponse result = new CartInfoResponse();
                            ShoppingCartManager.this.handleResponse("cart_confirm", listener, responseString,(result));
                        }
                        ShoppingCartManager.super.finishRequest(this);
                    }
                });
        // Returns true on every path; the result arrives only through the callback.
        return true;
    }

}
