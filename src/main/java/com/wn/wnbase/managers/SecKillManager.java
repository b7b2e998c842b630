/*
 * Builds form parameters for creating, updating, buying, listing, suspending and closing seckill
 * items, and for fetching an image upload token from the Qiniu service. Each request goes out
 * through the inherited executeRequestWithParams. Progress goes to a weakly held HttpCallback in a
 * fixed order: onStart before sending, then onFailure with the action key and status code, or
 * handleResponse with a fresh response object. Both completion callbacks re-read the weak
 * reference, so a listener collected while the request is in flight is simply not told. Both also
 * end with finishRequest(this). Listeners tell calls apart only by the action string, so each
 * string must match across onStart, onFailure and handleResponse.
 */
package com.wn.wnbase.managers;

import android.util.Log;

import com.wn.wnbase.util.DateTimeUtils;
import com.wn.wnbase.util.HttpUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.comment.TradeDeadlineResponse;
import merchant.data.Request;
import merchant.response.SeckillActionResult;
import merchant.response.SeckillListResponse;
import merchant.seckill.SeckillCommodity;
import merchant.seckill.SeckillResponse;
import merchant.session.ApiResponse;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SecKillManager extends HttpDataManager {

    /**
     * Action key for creating a seckill. The same string tags onStart, onFailure and
     * handleResponse, so listeners match on this exact value.
     */
    public static String createSeckillId = "create_seckill_id";

    /**
     * Action key for updateSeckill, used the same way as createSeckillId across onStart, onFailure
     * and handleResponse.
     */
    public static String changeSeckillId = "change_seckill_id";

    public SecKillManager(TaskController controller) {
        super(controller);
    }

    /*! 创建秒杀 */
    public void createSeckill(SeckillCommodity seckillCommodity, List<String> list,
                              final WeakReference<HttpDataManager.HttpCallback> ref) {
        // Builds every form field from the commodity and the image list, then posts them and
        // reports through the listener held by ref.
        List<NameValuePair> listNameValue = new ArrayList<>();
        // The image list goes out as one JSON-style array of bare file names in a single form
        // field. For example, dir/sub/b.jpg and c.png become ["b.jpg","c.png"].
        if (list != null && list.size() > 0) {
            StringBuilder qitems = new StringBuilder();
            qitems.append("[");
            for (String item : list) {
                qitems.append("\"");
                // Only the text after the last slash is kept; items with no slash go in unchanged.
                // Items are not escaped, and a null item throws at contains, so the list must hold
                // non-null strings.
                if (item.contains("/")) {
                    int start = item.lastIndexOf("/");
                    qitems.append(item.substring(start + 1, item.length()));
                } else {
                    qitems.append(item);
                }
                qitems.append("\",");
            }
            // Each item appends a trailing comma. This removes the last one, and the list is known
            // to be non-empty here, so a comma is always present.
            qitems.deleteCharAt(qitems.length() - 1);
            qitems.append("]");
            listNameValue.add(new BasicNameValuePair("seckill_comm_images", qitems.toString()));
        } else {
            // A null or empty list still sends the field, as an empty array.
            listNameValue.add(new BasicNameValuePair("seckill_comm_images", "[]"));
        }

        // The start and end dates must be text in yyyy-MM-dd form. They are turned into
        // milliseconds and then into whole seconds by integer division, so a value of
        // 1500000000123 ms is sent as 1500000000.
        long startTime = DateTimeUtils.toMillis(DateTimeUtils.parseDate(seckillCommodity.getSeckill_comm_start_time(), "yyyy-MM-dd")) / 1000;
        long endTime = DateTimeUtils.toMillis(DateTimeUtils.parseDate(seckillCommodity.getSeckill_comm_end_time(), "yyyy-MM-dd")) / 1000;
        // Getters passed directly give a null value when unset, while fields built with "" +
        // become the text "null". Keep this in mind when changing how a field is converted.
        listNameValue.add(new BasicNameValuePair("seckill_comm_name", seckillCommodity.getSeckill_comm_name()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_cost_price", seckillCommodity.getSeckill_comm_cost_price()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_twice_price", seckillCommodity.getSeckill_comm_twice_price()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_present_price", seckillCommodity.getSeckill_comm_present_price()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_amount", "" + seckillCommodity.getSeckill_comm_amount()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_start_time", "" + startTime));
        listNameValue.add(new BasicNameValuePair("seckill_comm_end_time", "" + endTime));
        listNameValue.add(new BasicNameValuePair("seckill_comm_purchase_start_time", "" + seckillCommodity.getSeckill_comm_purchase_start_time()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_purchase_end_time", "" + seckillCommodity.getSeckill_comm_purchase_end_time()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_entity_id", "" + seckillCommodity.getSeckill_comm_entity_id()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_category_code", "" + seckillCommodity.getSeckill_comm_category_code()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_desc", seckillCommodity.getSeckill_comm_desc()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_shipping", "" + seckillCommodity.getSeckill_comm_shipping()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_shipping_charge", "" + seckillCommodity.getSeckill_comm_shipping_charge()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_note", seckillCommodity.getSeckill_comm_note()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_personal_amount", seckillCommodity.getSeckill_comm_personal_amount()));
        //申请特价秒杀需要传的参数
        listNameValue.add(new BasicNameValuePair("seckill_comm_is_special_seckill", ""+seckillCommodity.seckill_comm_is_special_seckill));
        // Only createSeckill sends the two special-seckill fields, read straight from public
        // fields. updateSeckill builds the same list without them.
        listNameValue.add(new BasicNameValuePair("seckill_comm_special_seckill_price", ""+seckillCommodity.seckill_comm_special_seckill_price));

        // Held in a final local so the anonymous callback below can capture the same key that
        // onStart received.
        final String action = createSeckillId;
        // The listener is read once before the request. If it has already been collected,
        // onStart is skipped and the request is still sent.
        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // The callback below runs when the request completes, so it must not reuse the listener
        // read above; it fetches a fresh one from ref.
        executeRequestWithParams("apiv1/seckill/create", listNameValue,
                HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        // The Exception is dropped here; only the action key and status code reach
                        // the listener.
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        // finishRequest runs on every completion path, even when no listener remains
                        // to notify.
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            // A new SeckillResponse is made for each reply and handed, with the
                            // raw body and action key, to the inherited handleResponse. statusCode
                            // is not checked here, so every reply that reaches onResponse takes
                            // this path.
                            SeckillResponse result = new SeckillResponse();
                            SecKillManager.this.handleResponse(action, listener, responseString, (result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
    }

    /*! 修改秒杀 */
    public void updateSeckill(String sid, SeckillCommodity seckillCommodity, List<String> list,
                              final WeakReference<HttpDataManager.HttpCallback> ref) {
        // Same steps as createSeckill: the image array, the date-to-seconds conversion and the
        // listener order are copied here, so a change to one method usually needs the same change
        // in the other.
        List<NameValuePair> listNameValue = new ArrayList<>();
        if (list != null && list.size() > 0) {
            StringBuilder qitems = new StringBuilder();
            qitems.append("[");
            for (String item : list) {
                qitems.append("\"");
                if (item.contains("/")) {
                    int start = item.lastIndexOf("/");
                    qitems.append(item.substring(start + 1, item.length()));
                } else {
                    qitems.append(item);
                }
                qitems.append("\",");
            }
            qitems.deleteCharAt(qitems.length() - 1);
            qitems.append("]");
            listNameValue.add(new BasicNameValuePair("seckill_comm_images", qitems.toString()));
        } else {
            listNameValue.add(new BasicNameValuePair("seckill_comm_images", "[]"));
        }

        long startTime = DateTimeUtils.toMillis(DateTimeUtils.parseDate(seckillCommodity.getSeckill_comm_start_time(), "yyyy-MM-dd")) / 1000;
        long endTime = DateTimeUtils.toMillis(DateTimeUtils.parseDate(seckillCommodity.getSeckill_comm_end_time(), "yyyy-MM-dd")) / 1000;
        // seckill_comm_id carries the caller's sid and is the one field that createSeckill does
        // not send.
        listNameValue.add(new BasicNameValuePair("seckill_comm_id", sid));
        listNameValue.add(new BasicNameValuePair("seckill_comm_name", seckillCommodity.getSeckill_comm_name()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_cost_price", seckillCommodity.getSeckill_comm_cost_price()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_twice_price", seckillCommodity.getSeckill_comm_twice_price()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_present_price", seckillCommodity.getSeckill_comm_present_price()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_amount", "" + seckillCommodity.getSeckill_comm_amount()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_start_time", "" + startTime));
        listNameValue.add(new BasicNameValuePair("seckill_comm_end_time", "" + endTime));
        listNameValue.add(new BasicNameValuePair("seckill_comm_purchase_start_time", "" + seckillCommodity.getSeckill_comm_purchase_start_time()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_purchase_end_time", "" + seckillCommodity.getSeckill_comm_purchase_end_time()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_entity_id", "" + seckillCommodity.getSeckill_comm_entity_id()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_category_code", "" + seckillCommodity.getSeckill_comm_category_code()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_desc", seckillCommodity.getSeckill_comm_desc()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_shipping", "" + seckillCommodity.getSeckill_comm_shipping()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_shipping_charge", "" + seckillCommodity.getSeckill_comm_shipping_charge()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_note", seckillCommodity.getSeckill_comm_note()));
        listNameValue.add(new BasicNameValuePair("seckill_comm_personal_amount", seckillCommodity.getSeckill_comm_personal_amount()));

        // changeSeckillId keys all three listener calls for an update, so a listener can tell it
        // apart from a create.
        final String action = changeSeckillId;
        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // Posted to the update endpoint. The reply is parsed into a SeckillResponse, the same type
        // a create gets.
        executeRequestWithParams("apiv1/seckill/update", listNameValue,
                HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            SeckillResponse result = new SeckillResponse();
                            SecKillManager.this.handleResponse(action, listener, responseString, (result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
    }

    /*! 秒杀购买 */
    public boolean purchaseSeckill(String seckillId, String entityId,
                                   String entityAcctId, String purchaseAmount,
                                   String deliveryAddressId, final WeakReference<HttpDataManager.HttpCallback> ref) {
        // The literal action key is repeated in both callbacks below, so renaming it means
        // changing all three places.
        String action = "seckill_purchase";
        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart(action);
        }

        List<NameValuePair> listNameValue = new ArrayList<>();
        // Each argument is concatenated with "", so a null id or amount is sent as the text "null"
        // rather than left out.
        listNameValue.add(new BasicNameValuePair("seckill_comm_id", "" + seckillId));
        listNameValue.add(new BasicNameValuePair("entity_id", "" + entityId));
        listNameValue.add(new BasicNameValuePair("entity_account_id", "" + entityAcctId));
        listNameValue.add(new BasicNameValuePair("purchase_amount", "" + purchaseAmount));
        listNameValue.add(new BasicNameValuePair("delivery_addr_id", "" + deliveryAddressId));

        String url = "apiv1/seckill/purchase";
        Log.d("SecKillManager", "url = " + url);

        // The reply is parsed into a TradeDeadlineResponse, not a SeckillResponse.
        executeRequestWithParams(url, listNameValue, HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure("seckill_purchase", statusCode);
                        }
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            TradeDeadlineResponse result = new TradeDeadlineResponse();
                            SecKillManager.this.handleResponse("seckill_purchase", listener, responseString,(result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
        // Returns true on every path; the real outcome reaches the caller only through the
        // callback.
        return true;
    }

    /*! 查询秒杀 */
    public boolean querySeckillCommodities(int entityId, int max_id, int count,
                                           final WeakReference<HttpDataManager.HttpCallback> ref) {
        // The literal key "query_seckill_commodities" must match the copies in onFailure and
        // onResponse.
        String action = "query_seckill_commodities";
        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart(action);
        }

        List<NameValuePair> listNameValue = new ArrayList<>();
        // entity_id selects whose items are listed. max_id and count are sent as decimal text
        // exactly as given, with no range check.
        listNameValue.add(new BasicNameValuePair("entity_id", "" + entityId));
        listNameValue.add(new BasicNameValuePair("max_id", "" + max_id));
        listNameValue.add(new BasicNameValuePair("count", "" + count));

        String url = "apiv1/seckill/queryseckillcomm";
        Log.d("SecKillManager", "url = " + url);

        // This is the one request in the class that uses READ_CACHE_IF_NEEDED instead of
        // READ_NETWORK_ONLY. Replies are parsed into a SeckillListResponse.
        executeRequestWithParams(url, listNameValue, HttpMethod.POST,
                Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure("query_seckill_commodities", statusCode);
                        }
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            SeckillListResponse result = new SeckillListResponse();
                            SecKillManager.this.handleResponse("query_seckill_commodities", listener, responseString,(result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
        return true;
    }

    /*! 停止秒杀 */
    public void suspendSeckill(int seckillId, final WeakReference<HttpDataManager.HttpCallback> wfListener) {
        // Sends only the item id. The listener sees the action key "stop_seckill", and the reply
        // is parsed into a SeckillActionResult.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("seckill_comm_id", "" + seckillId));

        final String action = "stop_seckill";
        HttpCallback listener = wfListener.get();
        if (listener != null) {
            listener.onStart(action);
        }
        executeRequestWithParams("apiv1/seckill/suspend", params,
                HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = wfListener.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = wfListener.get();
                        if (listener != null) {
                            SeckillActionResult result = new SeckillActionResult();
                            SecKillManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
    }

    /*! 删除秒杀 */
    public void closeSeckill(int seckillId, final WeakReference<HttpDataManager.HttpCallback> wfListener) {
        List<NameValuePair> paramList = new ArrayList<>();
        paramList.add(new BasicNameValuePair("seckill_comm_id", "" + seckillId));

        final String action = "del_seckill";
        HttpCallback listener = wfListener.get();
        if (listener != null) {
            listener.onStart(action);
        }

        executeRequestWithParams("apiv1/seckill/close", paramList,
                HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = wfListener.get();
                        if (listener != null) {
                            listener.onFailure(action, statusCode);
                        }
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = wfListener.get();
                        if (listener != null) {
                            SeckillActionResult result = new SeckillActionResult();
                            SecKillManager.this.handleResponse(action, listener, responseString,(result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
    }

    /*! 请求qiniu token的http请求 */
    public void requestQiniuToken(final String imagePath, final WeakReference<HttpDataManager.HttpCallback> ref) {
        // imagePath is not sent to the server. It is captured for the reply, so the token can be
        // matched to the image it was requested for.
        String action = "qinniu_token";
        HttpCallback listener = ref.get();
        if (listener != null) {
            listener.onStart(action);
        }

        // A GET with a null parameter list, so the request carries no form fields.
        executeRequestWithParams("apiv1/image/uploadtoken", null, HttpMethod.GET,
                Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            listener.onFailure("qinniu_token", statusCode);
                        }
                        SecKillManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String responseString) {
                        HttpDataManager.HttpCallback listener = ref.get();
                        if (listener != null) {
                            ApiResponse result = new ApiResponse();
                            // The path is passed through StringUtils.formatImagePath and stored on
                            // the result before handleResponse runs. This happens only when a
                            // listener is still alive.
                            result.imagePath = (StringUtils.formatImagePath(imagePath));
                            SecKillManager.this.handleResponse("qinniu_token",listener, responseString,(result));
                        }
                        SecKillManager.super.finishRequest(this);
                    }
                });
    }

}
