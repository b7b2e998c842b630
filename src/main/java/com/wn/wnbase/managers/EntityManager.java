/*
 * Sends the entity, commodity, follow, member, location and upload-token requests to the server
 * API, one asynchronous call per public method, through the inherited executeRequest or
 * executeRequestWithParams. Each method picks a tag and builds either a JSON body or a list of
 * form parameters. Most then call onStart on the listener before passing an anonymous
 * HttpUtil.HttpCallback that looks up the WeakReference again when the reply arrives. A reply goes
 * to handleResponse with a fresh response object of the type that endpoint returns, or to
 * parseResponse for commodity updates, and both callback paths end in finishRequest. Apart from
 * the shared static tags, the manager keeps no state between calls.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.wn.wnbase.util.HttpUtil;
import com.wn.wnbase.util.StringUtils;
import merchant.account.AccountFollowResponse;
import merchant.account.CommodityResponse;
import merchant.account.EntityDetail;
import merchant.account.EntityList;
import merchant.account.EntityResponse;
import merchant.account.FollowListResponse;
import merchant.catalog2.CommodityImage;
import merchant.catalog2.MerchantEntity2;
import merchant.comment.LastTradeCommentResponse;
import merchant.data.Request;
import merchant.member.MemberListResponse;
import merchant.json.JsonParser;
import merchant.session.ApiResponse;
import merchant.session.BaseResponse;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for entity related api calls
 */
public class EntityManager extends HttpDataManager {

    /**
     * Tags name each request. The same string goes to onStart, onFailure and onResult, so a
     * listener serving several requests can tell which one a callback belongs to.
     */
    public static String registerTag = "entity_register";
    public static String queryTag = "entity_query";
    public static String selectUpdateTag = "entity_selectupdate";
    public static String queryWithIdTag = "entity_query_with_id";
    /**
     * Follow and unfollow use the same endpoint, so these two tags are what let a listener tell a
     * follow reply from an unfollow reply.
     */
    public static String followTag = "follow_entity";
    public static String unfollowTag = "unfollow_entity";
    public static String queryFollowTag = "query_follow_entity";
    public static String queryMembersTag = "query_entity_memebers";
    public static String queryAllTag = "query_search_all";
    public static String reportLocationTag = "report_location";
    public static String commodityUpdateTag = "commodity_update";
    public static String commodityDeleteTag = "commodity_delete";
    public static String updateCommoditySeqTag = "update_commodity_seq";
    public static String updateCategoryTag = "update_entity_category";
    public static String queryLastCommentTag = "query_last_trade_comment";

    /**
     * The TaskController goes straight to HttpDataManager; this class never touches it directly.
     */
    public EntityManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Posts a new entity as a JSON body to apiv1/entity/create. Entity type and category are
     * converted to strings by concatenation, so a category of 3 is sent as the string "3". Every
     * other field keeps the type its getter returns.
     */
    public void createEntity(MerchantEntity2 entity, WeakReference<HttpCallback> listenerRef) {
        // Notify listener that we are starting an asynchronous request
        final String tag = registerTag;

        // onStart runs before the body is built. If the listener has already been collected,
        // onStart is skipped but the request is still built and sent.
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        // Unlike updateEntity, a JSONException here does not stop the request; the catch only
        // prints the trace and execution continues to the send.
        JSONObject root = new JSONObject();
        /* Read shop info into JSONObject */
        try {
            root.put("entity_type", "" + entity.getEntity_type());
            root.put("entity_category", "" + entity.getEntity_category());
            root.put("entity_name", entity.getEntity_name());
            root.put("entity_desc", entity.getEntity_desc());
            root.put("entity_city", entity.getEntity_city());
            root.put("entity_address", entity.getEntity_address());
            root.put("entity_phone_no", entity.getEntity_phone_no());
            root.put("entity_delivery_charge", entity.getEntity_delivery_charge());
            root.put("entity_delivery_range", entity.getEntity_delivery_range());
            root.put("entity_delivery_charge_threshold", entity.getEntity_delivery_charge_threshold());
            root.put("entity_is_service", entity.getEntity_is_service());
            root.put("entity_hours", entity.getEntity_hours());
            // entity_web is left out entirely when StringUtils.isEmpty reports it empty, rather
            // than being sent as an empty value.
            if (!StringUtils.isEmpty(entity.getEntity_web())) {
                root.put("entity_web", entity.getEntity_web());
            }
	        root.put("entity_is_fixed", entity.isEntity_is_fixed());
            // Add location
            JSONObject location = new JSONObject();
            location.put("lng", entity.getLng());
            location.put("lat", entity.getLat());
            root.put("entity_location", location);

            int seq = 0;
            JSONArray entityImage = new JSONArray();
            // Iterate through shop images
            for (CommodityImage img: entity.getShopImages()) {
                JSONObject commodity = new JSONObject();
                commodity.put("img_desc", img.getImg_desc());
                commodity.put("img_normal", img.getImg_normal());
                entityImage.put(commodity);
                seq++;
            }
            root.put("entity_images", entityImage);

            // Iterate through commodity images
            JSONArray commodityinfo = new JSONArray();
            // Each commodity image carries its own sequence number from getImg_Seq. The image
            // description becomes commodity_name, and that key and commodity_price are added only
            // when their values are non-null.
            for (CommodityImage img: entity.getCommodityImages()) {
                JSONObject commodity = new JSONObject();
                commodity.put("commodity_seq", img.getImg_Seq());
                commodity.put("img_normal", img.getImg_normal());
                if (img.getImg_desc() != null) {
                    commodity.put("commodity_name", img.getImg_desc());
                }
                if (img.getPrice() != null) {
                    commodity.put("commodity_price", img.getPrice());
                }
                commodityinfo.put(commodity);
                seq++;
            }
            root.put("commodity_info", commodityinfo);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Serialization happens after the catch, so the body holds whatever keys were put before
        // any JSONException was thrown.
        String body = root.toString();

        // The body goes out through executeRequest with the READ_CACHE_IF_NEEDED policy, the same
        // policy most methods in this class use.
        executeRequest("apiv1/entity/create", body, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        // Failure reaches the listener only through onFailure with the error
                        // code; no onResult follows.
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        // finishRequest runs on both paths whether or not a listener is still alive,
                        // so every request ends with this call.
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The create reply is parsed into an EntityList, the same type
                            // queryEntity uses, so one listener path can handle both.
                            EntityList entity = new EntityList();
                            handleResponse(tag, listener, content, entity);
                        }
                        finishRequest(this);
                    }
                });
    }

    /**
     * Query entity info from server
     * @param listenerRef HttpCallback reference
     */
    public void queryEntity(WeakReference<HttpCallback> listenerRef) {
        // Notify listener that we are starting an asynchronous request
        final String tag = queryTag;
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        // Sends a GET with no parameters, so no entity id is given here; queryEntityById is the
        // variant that puts an id in the URL.
        executeRequestWithParams("apiv1/entity/query", null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            EntityList response = new EntityList();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
    }

    /**
     * Returns false only when building the JSON body throws, in which case nothing is sent and no
     * listener hears anything. Otherwise it returns true as soon as the request is handed off,
     * long before any reply.
     */
    public boolean updateEntity(MerchantEntity2 entity, WeakReference<HttpCallback> listenerRef) {
        final String tag = selectUpdateTag;
        JSONObject root = new JSONObject();
        JSONArray entityImage = new JSONArray();

        // Post data
        try {
            // entity_id selects the record to update. entity_type, entity_category and entity_web
            // are not sent here; the category changes through updateEntityCategory instead.
            root.put("entity_id", entity.getEntity_id());
            root.put("entity_name", entity.getEntity_name());
            root.put("entity_desc", entity.getEntity_desc());
            root.put("entity_city", entity.getEntity_city());
            root.put("entity_address", entity.getEntity_address());
            root.put("entity_is_fixed", entity.isEntity_is_fixed());
            root.put("entity_phone_no", entity.getEntity_phone_no());
            root.put("entity_delivery_charge", entity.getEntity_delivery_charge());
            root.put("entity_delivery_range", entity.getEntity_delivery_range());
            root.put("entity_delivery_charge_threshold", entity.getEntity_delivery_charge_threshold());
            root.put("entity_is_service", entity.getEntity_is_service());
            // Empty opening hours are left out of the body rather than being sent as an empty
            // value.
            if (!TextUtils.isEmpty(entity.getEntity_hours())) {
                root.put("entity_hours", entity.getEntity_hours());
            }
            // Location is sent only when both coordinates are strictly positive. For example, lat
            // 31.2 with lng 121.5 is included, but lng -73.9, or a lat of 0, drops the whole
            // entity_location object.
            if(entity.getLat() > 0 && entity.getLng() > 0) {
                JSONObject location = new JSONObject();
                location.put("lng", entity.getLng());
                location.put("lat", entity.getLat());
                root.put("entity_location", location);
            }
            // Iterate through shop images
            for (CommodityImage img: entity.getShopImages()) {
                JSONObject pic = new JSONObject();
                pic.put("img_desc", img.getImg_desc());
                // Only the text after the last slash is kept, so "img/shop/p1.jpg" becomes
                // "p1.jpg". With no slash, lastIndexOf returns -1, substring starts at 0, and the
                // value is sent whole.
                String url = img.getImg_normal();
                url = url.substring(url.lastIndexOf("/") + 1, url.length());
                pic.put("img_normal", url);
                entityImage.put(pic);
            }
            root.put("entity_images", entityImage);

            JSONArray commodityinfo = new JSONArray();
            // Iterate through commodity images
            for (CommodityImage img: entity.getCommodityImages()) {
                JSONObject commodity = new JSONObject();
                commodity.put("commodity_seq", img.getImg_Seq());
                // Commodity img_normal is sent untrimmed, unlike the shop image values in the loop
                // above.
                commodity.put("img_normal", img.getImg_normal());
                if (img.getImg_desc() != null) {
                    commodity.put("commodity_name", img.getImg_desc());
                }
                if (img.getPrice() != null) {
                    commodity.put("commodity_price", img.getPrice());
                }
                commodityinfo.put(commodity);
            }
            root.put("commodity_info", commodityinfo);
        }
        catch (JSONException e) {
            // The method returns before onStart, so a failed build sends no request and
            // notifies nobody.
            e.printStackTrace();
            return false;
        }
        String body = root.toString();

        // onStart is deferred until the body has been built, which is why the early return above
        // notifies nobody.
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequest("apiv1/entity/selectupdate", body, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The update reply is parsed into an EntityResponse, a different type
                            // from the EntityList that create and query use.
                            EntityResponse response = new EntityResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * The id goes into the URL query string rather than into the params, which stay null. The
     * method returns true in every case, because nothing before the send can fail.
     */
    public boolean queryEntityById(final int entityId, WeakReference<HttpCallback> listenerRef) {
        String url = "apiv1/entity/query?entity_id=" + entityId;
        final String tag = queryWithIdTag;

        // Logs the full request URL at debug level under the class name.
        Log.d("EntityManager", "url = " + url);

        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams(url, null, HttpMethod.GET, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }

                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // A single-entity lookup is parsed into EntityDetail rather than the
                            // EntityList that queryEntity uses.
                            EntityDetail response = new EntityDetail();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    // Update follow status
    public boolean followEntity(final int entityId, WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        // Only this flag and the tag separate follow from unfollow; both post entity_id with
        // follow_entity "true" or "false" to apiv1/entity/follow.
        params.add(new BasicNameValuePair("follow_entity", "true"));
        final String tag = followTag;

        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams("apiv1/entity/follow", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // Both follow and unfollow replies are parsed into
                            // AccountFollowResponse.
                            AccountFollowResponse response = new AccountFollowResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        // Returns true unconditionally; a failure is reported only later, through the listener.
        return true;
    }

    /**
     * Mirror of followEntity, with follow_entity set to "false" and the unfollowTag.
     */
    public boolean unfollowEntity(final int entityId, WeakReference<HttpCallback> listenerRef) {
        final String tag = unfollowTag;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("follow_entity", "false"));
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams("apiv1/entity/follow", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            AccountFollowResponse response = new AccountFollowResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * The version number is passed through unchanged. Unlike most methods here, this one does not
     * call onStart before sending.
     */
    public boolean queryFollowEntity(String account_follow_version_no, WeakReference<HttpCallback> listenerRef) {
        final String tag = queryFollowTag;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The version string is placed in the form unchanged, with no check or conversion.
        params.add(new BasicNameValuePair("account_follow_version_no", account_follow_version_no));
        // Every call asks for at most 10 followed entities; this value is not a parameter of the
        // method.
        params.add(new BasicNameValuePair("max_count", "" + 10));

        // Fire asynchronous POST request
        executeRequestWithParams("apiv1/entity/queryfollow", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The follow list reply is parsed into FollowListResponse.
                            FollowListResponse response = new FollowListResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * Pages through an entity's members. last_member_id and max_count are added only when
     * positive, so a call with (5, 0, 20) sends entity_id=5 and max_count=20 with no
     * last_member_id. Like queryFollowEntity, it sends without calling onStart.
     */
    public boolean queryEntityMembers(int entityId, int lastMemberId, int maxCount, WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        if (lastMemberId > 0) {
            params.add(new BasicNameValuePair("last_member_id", ""+lastMemberId));
        }
        if (maxCount > 0) {
            params.add(new BasicNameValuePair("max_count", ""+maxCount));
        }

        final String tag = queryMembersTag;
        // Fire asynchronous POST request
        executeRequestWithParams("apiv1/entity/querymembers", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The member page reply is parsed into MemberListResponse.
                            MemberListResponse response = new MemberListResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * Report geo location to server
     * @param entity_id entity Id
     * @param lat latitude
     * @param lng longitude
     * @param listenerRef listener reference
     */
    public void reportLocation(int entity_id, double lat, double lng, WeakReference<HttpCallback> listenerRef) {

        // Coordinates become strings by concatenation, so lat 31.5 is sent as "31.5" and 0 as
        // "0.0". There is no positive check here, unlike the location check in updateEntity.
        final String tag = reportLocationTag;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entity_id));
        params.add(new BasicNameValuePair("entity_lng", "" + lng));
        params.add(new BasicNameValuePair("entity_lat", "" + lat));

        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        // Fire asynchronous POST request
        executeRequestWithParams("apiv1/entity/reportlocation", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The reply is parsed only as a BaseResponse, since this endpoint is
                            // not read for any payload.
                            BaseResponse response = new BaseResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
    }

    /**
     * Posts one commodity's fields as a form. The image description fills both commodity_desc and
     * commodity_name. The desc, name, price and img_normal keys are each omitted when
     * TextUtils.isEmpty reports them empty.
     */
    public void updateCommodity(int entityId, CommodityImage img, WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("commodity_entity_id", ""+entityId));
        params.add(new BasicNameValuePair("commodity_id", ""+img.getImg_Id()));
        if (!TextUtils.isEmpty(img.getImg_desc())) {
            params.add(new BasicNameValuePair("commodity_desc", img.getImg_desc()));
            params.add(new BasicNameValuePair("commodity_name", img.getImg_desc()));
        }
        if (!TextUtils.isEmpty(img.getPrice())) {
            params.add(new BasicNameValuePair("commodity_price", img.getPrice()));
        }
        if (!TextUtils.isEmpty(img.getImg_normal())) {
            String url = img.getImg_normal();
            if (url.contains("http://")) {
                url = url.substring(url.lastIndexOf("/") + 1, url.length());
            }
            params.add(new BasicNameValuePair("img_normal", url));
        }

        // onStart fires only after the form has been assembled.
        final String tag = commodityUpdateTag;
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams("apiv1/entity/commodityinfoupdate", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // This reply goes through parseResponse rather than handleResponse, so
                            // a parse failure comes back as an onResult with success false.
                            parseResponse(tag, listener, content);
                        }
                        finishRequest(this);
                    }
                });
    }

    /**
     * Parses the raw reply into a CommodityResponse with JsonParser. On success it calls
     * onResult(tag, true, null, response). Any exception thrown while parsing or inside that
     * onResult call leads to onResult(tag, false, "Parse error", null) instead, so the listener
     * never gets onFailure from this path.
     */
    private void parseResponse(String tag, HttpCallback listener, String result) {
        if (listener != null) {
            try {
                CommodityResponse response = new CommodityResponse();
                JsonParser.parse(result, response);
                listener.onResult(tag, true, null, response);
            }
            catch (Exception e) {
                listener.onResult(tag, false, "Parse error", null);
            }
        }
    }

    public void deleteCommodities(ArrayList<String> ids, WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The ids are joined with commas, so ["12", "15"] is sent as "12,15". No entity id is sent
        // with a delete, unlike updateCommoditySeq.
        String commodityIds = TextUtils.join(",", ids);
        params.add(new BasicNameValuePair("commodity_ids", "" + commodityIds));

        final String tag = commodityDeleteTag;
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams("apiv1/entity/commoditydelete", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            // The delete reply is checked only as a BaseResponse.
                            BaseResponse response = new BaseResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
    }

    public void updateCommoditySeq(int entityId, ArrayList<String> ids, WeakReference<HttpCallback> listenerRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("commodity_entity_id", "" + entityId));
        // The ids are joined in list order, so ["7", "3", "9"] reaches the server as "7,3,9". The
        // list order is the only sequence information in the request.
        String commodityIds = TextUtils.join(",", ids);
        params.add(new BasicNameValuePair("commodity_ids", commodityIds));

        final String tag = updateCommoditySeqTag;
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams("apiv1/entity/commoditysequpdate", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            BaseResponse response = new BaseResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
    }

    /**
     * Sends the entity and category ids as form values and returns true in every case; any error
     * is reported through the listener.
     */
    public boolean updateEntityCategory(int entityId, int categoryId, WeakReference<HttpCallback> listenerRef) {
        final String tag = updateCategoryTag;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("category_id", "" + categoryId));

        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        executeRequestWithParams("apiv1/entity/categoryupdate", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            BaseResponse response = new BaseResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * Like queryFollowEntity, this does not call onStart before sending. The reply is a
     * LastTradeCommentResponse.
     */
    public boolean queryLastTradeComment(int entityId, WeakReference<HttpCallback> listenerRef) {
        final String tag = queryLastCommentTag;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // entity_id is the only parameter sent.
        params.add(new BasicNameValuePair("entity_id", "" + entityId));

        // Fire asynchronous POST request
        executeRequestWithParams("apiv1/entity/querylastcomment", params, HttpMethod.POST, Request.CachePolicy.READ_CACHE_IF_NEEDED,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            LastTradeCommentResponse response = new LastTradeCommentResponse();
                            handleResponse(tag, listener, content, response);
                        }
                        finishRequest(this);
                    }
                });
        return true;
    }

    /**
     * Fetches an upload token with READ_NETWORK_ONLY; the two token methods are the only calls
     * here that do not use READ_CACHE_IF_NEEDED. The tag is a local literal rather than a static
     * field, and both token methods share it.
     */
    public void fetchUploadToken(final CommodityImage img, WeakReference<HttpCallback> listenerRef) {
        final String tag = "qinniu_token";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Fire asynchronous GET request
        executeRequestWithParams("apiv1/image/uploadtoken", null, HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ApiResponse apiResponse = new ApiResponse();
                            // The image is attached to the response object before handleResponse
                            // runs, so the result comes back on the same object that names the
                            // image it was requested for.
                            apiResponse.entityImage = img;
                            handleResponse(tag, listener, content, apiResponse);
                        }
                        finishRequest(this);
                    }
                });
    }

    /**
     * Same token request as fetchUploadToken, but it carries a file path instead of an image.
     * Since the tags match, a listener can tell the two apart only by whether imagePath or
     * entityImage is set.
     */
    public void fetchUploadTokenForPath(String imagePath, WeakReference<HttpCallback> listenerRef) {
        final String tag = "qinniu_token";
        HttpCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onStart(tag);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        executeRequestWithParams("apiv1/image/uploadtoken", null, HttpMethod.GET, Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int errorCode, Exception ex) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            listener.onFailure(tag, errorCode);
                        }
                        finishRequest(this);
                    }
                    @Override
                    public void onResponse(int statusCode, String content) {
                        HttpCallback listener = listenerRef.get();
                        if (listener != null) {
                            ApiResponse apiResponse = new ApiResponse();
                            // The path is stored on the ApiResponse before parsing, just as
                            // fetchUploadToken stores its image.
                            apiResponse.imagePath = imagePath;
                            handleResponse(tag, listener, content, apiResponse);
                        }
                        finishRequest(this);
                    }
                });
    }
}
