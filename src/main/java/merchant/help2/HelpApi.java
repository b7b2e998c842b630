/*
 * Sends the help-related requests of a server API to fixed paths under apiv1/help: following tags,
 * listing nearby and own grab-and-assign records, fetching one record, signing up, accepting or
 * rejecting an applicant, leaving a comment, and reading a person's profile and comment list. Each
 * public method builds a list of form fields, tells the listener the request has started through
 * onStart with a fixed action key, and passes the path, fields, HTTP method and cache policy to
 * executeRequestWithParams inherited from HelpRequests, together with an anonymous
 * HttpUtil.HttpCallback. That callback sends a failure to the listener's onFailure and a reply
 * body to handleResponse with a new result object of the type expected for that endpoint. In both
 * cases it then calls finishRequest with itself. The listener is held only through a WeakReference
 * and is looked up again at each stage, so a listener that has been collected gets no further
 * calls while the request still runs to its end.
 */
package merchant.help2;

import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.util.HttpUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.data.Request;
import merchant.helpmodel.ActionResult;
import merchant.response.AssignCommentListResult;
import merchant.helpmodel.AssignCommentResult;
import merchant.response.AssignPersonalResponse;
import merchant.response.FollowTagResult;
import merchant.result.GrabDetailResult;
import merchant.response.MyFollowTagResult;
import merchant.result.MyGrabListResult;
import merchant.model.NearHelpResult;
import merchant.helpmodel.SignUpResult;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every method is void, so results reach the listener only through its callbacks, never as a
 * return value. A listener shared by several requests tells the replies apart by the action key,
 * not by the order of calls. The class keeps no fields of its own, so any state between requests
 * lives in HelpRequests.
 */
public class HelpApi extends HelpRequests {

    /**
     * The task controller goes straight to HelpRequests; this class keeps no reference to it.
     */
    public HelpApi(TaskController tasks) {
        super(tasks);
    }

    /**
     *  关注标签
     */
    public void followTag(String tag_name, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // The listener is read here only so onStart can be called. The reply handlers below read
        // the weak reference again, because the listener may be collected before the server
        // answers. If it is already null here, onStart is skipped but the request is still sent.
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("tag_name", tag_name));
        // The action key ties the dispatch to its reply. The same string goes to onStart now
        // and to onFailure or handleResponse later, so listeners can match on it. It is written
        // out separately from the endpoint path; changing one does not change the other.
        final String action = "help_followtag";
        if (callback != null) {
            callback.onStart(action);
        }
        // Every method in this class passes READ_NETWORK_ONLY. Only the path, the field list, the
        // HTTP method and the result type change from one method to the next, so a new endpoint
        // can follow this same shape.
        executeRequestWithParams("apiv1/help/followtag", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        // This local shadows the callback captured above and reads the weak
                        // reference at the moment of failure. If the listener is gone, the failure
                        // is dropped, but finishRequest below still runs.
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // Failures reach the listener through onFailure, with the HTTP
                            // response code and the same action key; there is no separate error
                            // callback.
                            callback.onFailure(action, responseCode);
                        }
                        // finishRequest runs on every path, whether a listener remains or not. It
                        // receives this anonymous callback, the same object that was handed to
                        // executeRequestWithParams. HelpApi.super selects the HelpRequests
                        // implementation on the enclosing instance; a bare super here would refer
                        // to the callback's own superclass instead.
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // Each reply gets a new FollowTagResult, so no parsed data carries
                            // over from an earlier call. handleResponse receives that object
                            // together with the action key, the listener and the raw body text.
                            handleResponse(action, callback, responseAsString,
                                    new FollowTagResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  我关注的标签列表
     */
    public void myFollowTags(final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        final String action = "help_myfollowtag";
        if (callback != null) {
            callback.onStart(action);
        }
        // This is the only method here that uses GET and passes no field list. Apart from that, it
        // handles start, failure and reply exactly as followTag does.
        executeRequestWithParams("apiv1/help/myfollowtag", null, HttpDataManager.HttpMethod.GET,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The reply is parsed into a new MyFollowTagResult under the action
                            // key help_myfollowtag.
                            handleResponse(action, callback, responseAsString,
                                    new MyFollowTagResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  搜索附近抢单和指派记录
     */
    public void searchNearHelp(int max_id, double lon, double lat, String distance, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // max_id is sent as its decimal text, so 0 becomes "0". It is paired with a fixed count of
        // 20, which callers cannot change.
        formParams.add(new BasicNameValuePair("max_id", String.valueOf(max_id)));
        formParams.add(new BasicNameValuePair("count", "20"));
        // lon and lat are doubles turned into text by String.valueOf, so 116.4 becomes "116.4",
        // while 0.0001 becomes "1.0E-4". The distance string is sent exactly as given.
        formParams.add(new BasicNameValuePair("lon", String.valueOf(lon)));
        formParams.add(new BasicNameValuePair("lat", String.valueOf(lat)));
        formParams.add(new BasicNameValuePair("distance", distance));

        final String action = "help_searchnearhelp";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/searchnearhelp", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // A new NearHelpResult receives each page of nearby records.
                            handleResponse(action, callback, responseAsString,
                                    new NearHelpResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  查询单笔抢单指派
     */
    public void queryGrabAndAssignDetail(String help_id, String lat, String lon, int entity_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // Here the coordinates arrive as strings and are sent unchanged, lat before lon, unlike
        // searchNearHelp, which takes doubles. entity_id is the only number, and 5 becomes "5".
        formParams.add(new BasicNameValuePair("help_id", help_id));
        formParams.add(new BasicNameValuePair("lat", lat));
        formParams.add(new BasicNameValuePair("lon", lon));
        formParams.add(new BasicNameValuePair("entity_id", String.valueOf(entity_id)));

        // The key help_query_detail cannot be derived from the path text querygrabandassigndetail.
        // A listener must match this exact string.
        final String action = "help_query_detail";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/querygrabandassigndetail", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The single record is parsed into a new GrabDetailResult.
                            handleResponse(action, callback, responseAsString,
                                    new GrabDetailResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  抢单指派报名
     */
    public void signUp(String help_id, String offer_price,
                       String applicant_comment, String applicant_city,
                       String applicant_address, String applicant_lat,
                       String applicant_lon, int entity_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        // apiv1/help/signup
        List<NameValuePair> formParams = new ArrayList<>();
        // All eight fields are sent in this order. Every value except entity_id is passed on as
        // the caller's string, so an offer price such as "12.50" is not parsed or checked here.
        formParams.add(new BasicNameValuePair("help_id", help_id));
        formParams.add(new BasicNameValuePair("offer_price", offer_price));
        formParams.add(new BasicNameValuePair("applicant_comment", applicant_comment));
        formParams.add(new BasicNameValuePair("applicant_city", applicant_city));
        formParams.add(new BasicNameValuePair("applicant_address", applicant_address));
        formParams.add(new BasicNameValuePair("applicant_lat", applicant_lat));
        formParams.add(new BasicNameValuePair("applicant_lon",applicant_lon));
        // entity_id is the one int field, and 7 becomes "7".
        formParams.add(new BasicNameValuePair("entity_id", String.valueOf(entity_id)));

        final String action = "help_signup";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/signup", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // A new SignUpResult receives the server's answer to the sign-up.
                            handleResponse(action, callback, responseAsString,
                                    new SignUpResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  接受报名
     */
    public void accept(String applicant_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // Only the applicant's id is sent; the server works out which record it belongs to.
        formParams.add(new BasicNameValuePair("applicant_id", applicant_id));

        // accept and reject send the same field and parse into the same ActionResult type. Only
        // this key and the path differ, so a listener that handles both must check the action to
        // know which one replied.
        final String action = "help_accept";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/accept", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The generic ActionResult is used here because the reply carries no
                            // endpoint-specific data type.
                            handleResponse(action, callback, responseAsString,
                                    new ActionResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  拒绝接受报名
     */
    public void reject(String applicant_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("applicant_id", applicant_id));

        // Mirrors accept in every step except this key and the path apiv1/help/reject.
        final String action = "help_reject";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/reject", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The same ActionResult type as accept; the action key help_reject is
                            // what tells the two apart.
                            handleResponse(action, callback, responseAsString,
                                    new ActionResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  抢单者评价
     */
    public void grabComment(String help_id, String comment_content,
                            String comment_star, String account_id,
                            String entity_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // All five values, including comment_star and entity_id, arrive as strings and are sent
        // without conversion or checks.
        formParams.add(new BasicNameValuePair("help_id", help_id));
        formParams.add(new BasicNameValuePair("comment_content", comment_content));
        formParams.add(new BasicNameValuePair("comment_star", comment_star));
        formParams.add(new BasicNameValuePair("account_id", account_id));
        formParams.add(new BasicNameValuePair("entity_id", entity_id));

        final String action = "help_grabcomment";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/grabcomment", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The reply is parsed into a new AssignCommentResult under the key
                            // help_grabcomment.
                            handleResponse(action, callback, responseAsString,
                                    new AssignCommentResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  查询指派个人信息
     */
    public void queryAssignPersonal(String account_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // A single account id selects whose profile is returned.
        formParams.add(new BasicNameValuePair("account_id", account_id));

        final String action = "help_queryassignpersonal";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/queryassignpersonal", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The profile is parsed into a new AssignPersonalResponse.
                            handleResponse(action, callback, responseAsString,
                                    new AssignPersonalResponse());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  查询指派个人评价列表
     */
    public void queryAssignCommentList(int max_id, String account_id, String entity_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // Paging works as in searchNearHelp, with max_id as decimal text and a fixed count of 20.
        // Here entity_id is taken as a string rather than an int.
        formParams.add(new BasicNameValuePair("max_id", String.valueOf(max_id)));
        formParams.add(new BasicNameValuePair("count", "20"));
        formParams.add(new BasicNameValuePair("account_id", account_id));
        formParams.add(new BasicNameValuePair("entity_id", entity_id));

        final String action = "help_queryassigncommentlist";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/queryassigncommentlist", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // Each page of comments is parsed into a new AssignCommentListResult.
                            handleResponse(action, callback, responseAsString,
                                    new AssignCommentListResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }

    /**
     *  搜索我抢单和指派列表
     */
    public void searchMyGrab(int max_id, int entity_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        final HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> formParams = new ArrayList<>();
        // Both max_id and entity_id are ints turned into text, so max_id 0 with entity_id 12 sends
        // "0" and "12". The fixed count of 20 sits between them.
        formParams.add(new BasicNameValuePair("max_id", String.valueOf(max_id)));
        formParams.add(new BasicNameValuePair("count", "20"));
        formParams.add(new BasicNameValuePair("entity_id", String.valueOf(entity_id)));

        final String action = "help_searchmygrab";
        if (callback != null) {
            callback.onStart(action);
        }
        executeRequestWithParams("apiv1/help/searchmygrab", formParams, HttpDataManager.HttpMethod.POST,
                Request.CachePolicy.READ_NETWORK_ONLY,
                new HttpUtil.HttpCallback() {
                    @Override
                    public void onFailure(int responseCode, Exception ex) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, responseCode);
                        }
                        HelpApi.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String responseAsString) {
                        HttpDataManager.HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // The caller's own records are parsed into a new MyGrabListResult
                            // under the key help_searchmygrab.
                            handleResponse(action, callback, responseAsString,
                                    new MyGrabListResult());
                        }
                        HelpApi.super.finishRequest(this);
                    }
                });
    }
}
