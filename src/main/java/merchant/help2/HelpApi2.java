/*
 * Sends form-encoded POST requests to the help endpoints under apiv1/help and reports each outcome
 * to a caller's HttpDataManager.HttpCallback. Every public method follows the same order. It
 * collects BasicNameValuePair parameters, calls onStart with a string tag if the weakly held
 * callback is still alive, then hands the path, parameters, POST and READ_NETWORK_ONLY to
 * executeRequestWithParams from HelpRequests. When the result arrives, the anonymous
 * HttpUtil.HttpCallback reads the weak reference again. It then either reports onFailure with the
 * status code or gives the body and a fresh result object of the endpoint's type to
 * handleResponse, and in both branches it ends with finishRequest(this). The class has no fields
 * of its own, so all per-request state lives in the local parameter list and the captured
 * callbackRef.
 */
package merchant.help2;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.managers.HttpDataManager;
import com.wn.wnbase.managers.paihuo.entry.HelpSummary;
import com.wn.wnbase.util.HttpUtil;
import com.wn.wnbase.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merchant.data.Request;
import merchant.helpmodel.ActionResult;
import merchant.response.ApplicantDetailResponse;
import merchant.response.ApplicantPersonalResponse;
import merchant.response.AssignCommentListResult;
import merchant.helpmodel.AssignCommentResult;
import merchant.response.AssignPayResponse;
import merchant.response.CreateHelpResult;
import merchant.model.GrabCommentListResult;
import merchant.result.GrabDetailResult;
import merchant.result.HelpTaListResult;
import merchant.result.MyHelpResponse;
import merchant.session.AppState;
import merchant.task.TaskController;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Wraps the help endpoints. Each method builds POST form parameters, tells the caller which tag
 * the request belongs to through onStart, then sends it. Both outcomes report back under
 * that same tag and always end in releaseCallback.
 */
public class HelpApi2 extends HelpRequests {

    /**
     * The TaskController is only handed up to HelpRequests; nothing in this class keeps or reads
     * it afterwards.
     */
    public HelpApi2(TaskController taskController) {
        super(taskController);
    }

    /**
     * Requests one page of twenty entries for the given entity, with max_id passed through as the
     * paging value. Ints become text by concatenation, so max_id 35 is sent as "35" and a negative
     * value is sent with its minus sign. The parameters are built before onStart here, while
     * createHelp calls onStart first, but in every method onStart runs before the request is
     * handed to executeRequestWithParams.
     */
    public void searchMyHelp(int max_id, int entity_id, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        // This strong reference is only used for onStart and is not captured by the inner class.
        // The caller's listener can therefore still be collected while the request is in flight.
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", "" + max_id));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("entity_id", "" + entity_id));

        if (callback != null) {
            callback.onStart("help_searchmyhelp");
        }

        // Every method in this class passes the same POST method and READ_NETWORK_ONLY policy.
        // Only the path, the parameters, the tag and the result type change from one endpoint to
        // the next.
        executeRequestWithParams("apiv1/help/searchmyhelp", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                // The weak reference is read again here because the listener that received onStart
                // may have been collected by the time the network answers. In that case nothing is
                // reported and only finishRequest runs.
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // The failure path passes the integer it receives straight to onFailure under
                    // the request's tag. No result object is built.
                    callback.onFailure("help_searchmyhelp", statusCode);
                }
                // finishRequest receives this anonymous callback whether or not a listener was
                // still there to be told. It is the one step that every outcome of every request
                // shares.
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // On success the HTTP status code is not read. Only the body string and a new
                    // MyHelpResponse go to handleResponse, under the same tag that was given to
                    // onStart.
                    MyHelpResponse response = new MyHelpResponse();
                    handleResponse("help_searchmyhelp", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Posts a new help request built from a HelpSummary. helpSummary must not be null, and outside
     * test mode AppState must hold an entity. Because onStart fires before any of these values is
     * read, an exception from either one comes after onStart and before any request is sent.
     */
    public void createHelp(HelpSummary helpSummary, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onStart("create_paihuofenxiang");
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("help_category_code", "" + helpSummary.getSignupCount()));
        params.add(new BasicNameValuePair("help_city", helpSummary.getCategory()));
        params.add(new BasicNameValuePair("help_address", helpSummary.getName()));
        params.add(new BasicNameValuePair("help_deadline", "" + helpSummary.getCount()));
        params.add(new BasicNameValuePair("help_lon", "" + helpSummary.getLat()));
        params.add(new BasicNameValuePair("help_lat", "" + helpSummary.getLon()));

        // Send the image file names as a JSON array of strings
        if (helpSummary.getImages() != null && helpSummary.getImages().size() > 0) {
            StringBuilder imgSb = new StringBuilder();
            imgSb.append("[");
            // For images ["tmp/a/x.jpg", "y.png"], the loop appends "x.jpg", and then "y.png",
            // giving ["x.jpg","y.png", before the trailing comma is dropped.
            for (String img : helpSummary.getImages()) {
                imgSb.append("\"");
                // Only the text after the last slash is kept, so directory parts never reach the
                // server. A path that ends in a slash contributes an empty string to the array.
                if (img.contains("/")) {
                    int last = img.lastIndexOf("/");
                    imgSb.append(img.substring(last + 1, img.length()));
                } else {
                    imgSb.append(img);
                }
                imgSb.append("\",");
            }
            // Removes the comma after the last entry. The size check above guarantees at least one
            // entry; with none, this call would delete the opening bracket instead.
            imgSb.deleteCharAt(imgSb.length() - 1);
            imgSb.append("]");

            // When the image list is null or empty, help_images is left out of the form entirely
            // rather than sent as an empty array.
            params.add(new BasicNameValuePair("help_images", imgSb.toString()));
        }

        params.add(new BasicNameValuePair("help_content", helpSummary.getContent()));
        // help_audio is left out when the value is empty, but help_audio_duration below is always
        // sent, whatever the audio value.
        if (!StringUtils.isEmpty(helpSummary.getAudio())) {
            params.add(new BasicNameValuePair("help_audio", helpSummary.getAudio()));
        }
        params.add(new BasicNameValuePair("help_audio_duration", "" + helpSummary.getStars()));
        params.add(new BasicNameValuePair("help_reward_mode", "" + helpSummary.getStatus()));
        params.add(new BasicNameValuePair("help_price", "" + helpSummary.getPrice()));
        params.add(new BasicNameValuePair("help_broadcast_radius", "" + helpSummary.getRewardMode()));


        // In test mode entity_id is fixed at 0 and AppState is never consulted. Otherwise the id
        // comes from the current entity in AppState and is turned into text by concatenation.
        if (WNBaseApplication.getInstance().isTestMode()) {
            params.add(new BasicNameValuePair("entity_id", "" + 0));
        } else {
            params.add(new BasicNameValuePair("entity_id", "" + AppState.getInstance().getEntity().getEntity_id()));

        }

        executeRequestWithParams("apiv1/help/create", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("create_paihuofenxiang", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    // The reply is parsed into a CreateHelpResult. The tag create_paihuofenxiang
                    // matches the one given to onStart, so a listener can pair the start and end
                    // of this call.
                    CreateHelpResult response = new CreateHelpResult();
                    handleResponse("create_paihuofenxiang", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Looks up one help request by id and parses the reply into a GrabDetailResult. helpId is sent
     * exactly as given, with no check here for null or empty.
     */
    public void queryHelpDetail(String helpId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("help_id", helpId));

        if (callback != null) {
            callback.onStart("help_query_detail");
        }

        executeRequestWithParams("apiv1/help/queryhelpdetail", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_query_detail", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    GrabDetailResult response = new GrabDetailResult();
                    handleResponse("help_query_detail", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Follows the same flow as queryHelpDetail and sends the same single help_id parameter. Only
     * the path, the help_querytalist tag and the HelpTaListResult type differ, so a listener
     * shared by both calls can tell them apart only by tag.
     */
    public void queryTaList(String helpId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("help_id", helpId));

        if (callback != null) {
            callback.onStart("help_querytalist");
        }

        executeRequestWithParams("apiv1/help/querytalist", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_querytalist", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    HelpTaListResult response = new HelpTaListResult();
                    handleResponse("help_querytalist", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Keyed by applicant_id, like assignApplicant, confirmTaskFinish, assignComment and
     * queryAssignComment. The reply is parsed into ApplicantDetailResponse under the
     * help_queryapplicantdetail tag.
     */
    public void queryApplicantDetail(String applicantId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicant_id", applicantId));

        if (callback != null) {
            callback.onStart("help_queryapplicantdetail");
        }

        executeRequestWithParams("apiv1/help/queryapplicantdetail", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_queryapplicantdetail", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    ApplicantDetailResponse response = new ApplicantDetailResponse();
                    handleResponse("help_queryapplicantdetail", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Sends account_id to querygrabpersonal and parses the reply into ApplicantPersonalResponse.
     * onStart, onFailure and handleResponse here all carry help_queryapplicantdetail, the same tag
     * string that queryApplicantDetail uses.
     */
    public void queryGrabPersonal(String accountId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account_id", accountId));

        if (callback != null) {
            callback.onStart("help_queryapplicantdetail");
        }

        executeRequestWithParams("apiv1/help/querygrabpersonal", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_queryapplicantdetail", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    ApplicantPersonalResponse response = new ApplicantPersonalResponse();
                    handleResponse("help_queryapplicantdetail", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * finalPrice is forwarded as the caller's string, unchanged and unparsed, so any formatting
     * such as decimal places is up to the caller. The reply is parsed into AssignPayResponse under
     * the help_assign tag.
     */
    public void assignApplicant(String applicantId, String finalPrice, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicant_id", applicantId));
        params.add(new BasicNameValuePair("final_price", finalPrice));

        if (callback != null) {
            callback.onStart("help_assign");
        }

        executeRequestWithParams("apiv1/help/assign", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_assign", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    AssignPayResponse response = new AssignPayResponse();
                    handleResponse("help_assign", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Sends only the applicant id. The reply is parsed into the generic ActionResult, the same
     * type that cancelPayment uses, so both are told apart by tag alone.
     */
    public void confirmTaskFinish(String applicantId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicant_id", applicantId));

        if (callback != null) {
            callback.onStart("help_confirmtaskfinish");
        }

        executeRequestWithParams("apiv1/help/confirmtaskfinish", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_confirmtaskfinish", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    ActionResult response = new ActionResult();
                    handleResponse("help_confirmtaskfinish", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * comment_content and comment_star are both sent as strings alongside applicant_id. Neither
     * value is checked or converted here, so any range for the star value is left to the caller
     * and the server.
     */
    public void assignComment(String applicantId, String commentContent, String commentStar, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicant_id", applicantId));
        params.add(new BasicNameValuePair("comment_content", commentContent));
        params.add(new BasicNameValuePair("comment_star", commentStar));

        if (callback != null) {
            callback.onStart("help_assigncomment");
        }

        executeRequestWithParams("apiv1/help/assigncomment", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_assigncomment", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    AssignCommentResult response = new AssignCommentResult();
                    handleResponse("help_assigncomment", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Reads back the comments for one applicant as an AssignCommentListResult. Unlike
     * queryGrabCommentList, it takes no paging values and sends only applicant_id.
     */
    public void queryAssignComment(String applicantId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicant_id", applicantId));

        if (callback != null) {
            callback.onStart("help_queryassigncomment");
        }

        executeRequestWithParams("apiv1/help/queryassigncomment", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_queryassigncomment", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    AssignCommentListResult response = new AssignCommentListResult();
                    handleResponse("help_queryassigncomment", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Pages through comments using a max_id value and a fixed count. accountId and entityId are
     * both sent as strings, whatever their values, and neither is checked before the request goes
     * out.
     */
    public void queryGrabCommentList(int max_id, String accountId, String entityId, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("max_id", "" + max_id));
        // ""+20 yields "20", the same page size that searchMyHelp sends as a literal string.
        params.add(new BasicNameValuePair("count", ""+20));

        params.add(new BasicNameValuePair("account_id", accountId));
        params.add(new BasicNameValuePair("entity_id", entityId));

        if (callback != null) {
            callback.onStart("help_querygrabcommentlist");
        }

        executeRequestWithParams("apiv1/help/querygrabcommentlist", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_querygrabcommentlist", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    GrabCommentListResult response = new GrabCommentListResult();
                    handleResponse("help_querygrabcommentlist", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }

    /**
     * Identifies the payment only by trade_no and expects an ActionResult back. As in every method
     * here, finishRequest runs after the listener, if one is still alive, has been told the
     * outcome.
     */
    public void cancelPayment(String tradeNo, final WeakReference<HttpDataManager.HttpCallback> callbackRef) {
        HttpDataManager.HttpCallback callback = callbackRef.get();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("trade_no", tradeNo));

        if (callback != null) {
            callback.onStart("help_cancelpayment");
        }

        executeRequestWithParams("apiv1/help/cancelpayment", params, HttpDataManager.HttpMethod.POST, Request.CachePolicy.READ_NETWORK_ONLY, new HttpUtil.HttpCallback() {
            @Override
            public void onFailure(int statusCode, Exception e) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onFailure("help_cancelpayment", statusCode);
                }
                finishRequest(this);
            }

            @Override
            public void onResponse(int statusCode, String s) {
                HttpDataManager.HttpCallback callback = callbackRef.get();
                if (callback != null) {
                    ActionResult response = new ActionResult();
                    handleResponse("help_cancelpayment", callback, s, response);
                }
                finishRequest(this);
            }
        });
    }
}
