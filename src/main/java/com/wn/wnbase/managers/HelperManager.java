/*
 * Wraps the help feature's HTTP endpoints and a few local helpers around them. Each request method
 * reports onStart to a weakly held listener, builds a form parameter list, and posts it to an
 * apiv1/help path through the inherited executeRequestWithParams. On completion it either forwards
 * the failure status or parses the body into a fresh response object via handleResponse, and it
 * calls finishRequest in both outcomes. The static helpers keep the selection flags in
 * AppState.helperCategories in step with a map saved under one storage key, and serialize help or
 * answer drafts to JSON. getCategoryName and isOwnerOfAnswer read the same shared AppState.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.application.WNBaseLogger;
import com.wn.wnbase.util.HttpUtil;

import merchant.catalog2.MerchantEntity2;
import merchant.data.Request;
import merchant.help.AnswerUpdateResponse;
import merchant.help.CategoriesResponse;
import merchant.help.CategoryInfo;
import merchant.help.HelpAnswersAndHelpsPage;
import merchant.help.HelpAnswersAndHelpsResponse;
import merchant.help.HelpAnswersResponse;
import merchant.help.HelpDetailResponse;
import merchant.help.HelpInfo;
import merchant.help.HelpPagingResponse;
import merchant.help.HelpsResponse;
import merchant.help.HelperStatusResponse;
import merchant.help.SoundFileInfo;
import merchant.session.AddressInfo;
import merchant.session.AppState;
import merchant.session.BaseResponse;
import merchant.task.TaskController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelperManager extends HttpDataManager {
    /**
     * Action ids passed back to listeners in onStart, onFailure and handleResponse, so a listener
     * shared by several requests can compare against these constants; the other methods use string
     * literals for the same role. The fields are not final, so assigning one changes the id its
     * method reports on later calls.
     */
    static public String NEW_HELPER_ACTION = "search_new_helper";
    static public String MY_HELPER_ACTION = "search_my_helper";
    static public String CREATE_ANSWER_ACTION = "create_helper_answer";
    static public String MY_ANSWER_ACTION = "search_my_helper_answer";
    static public String ALL_ANSWER_ACTION = "search_all_helper_answer";
    static public String QUERY_ACTION = "query_help";
    static public String ACCEPT_ACTION = "accept_help";
    static public String REWARD_ACTION = "reward_help";

    /**
     * The task controller is only handed to the base class.
     */
    public HelperManager(TaskController taskController) {
        super(taskController);
    }

    /**
     * Posts an empty parameter list to the category endpoint and parses the reply into a
     * CategoriesResponse. Nothing in this method writes AppState.helperCategories, which
     * restoreCategorySelection, saveCategorySelection and getCategoryName read.
     */
    public void getHelperCategories(final WeakReference<HttpCallback> callbackRef) {
        // The listener is read here only to announce the start; if it has already been collected
        // the request is still sent.
        HttpCallback callback = callbackRef.get();
        final String action = "get_helper_category";
        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String url = "apiv1/help/category";

        // READ_CACHE_IF_NEEDED is a static member, so reaching it through a null-cast expression
        // is resolved at compile time and throws no NullPointerException; every request in this
        // class uses this policy with POST.
        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        // The weak reference is read again because the listener may have been
                        // collected while the request was in flight; with no listener the result
                        // is dropped.
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        // The qualified super call from the anonymous class reaches
                        // HttpDataManager's finishRequest on the enclosing manager; it runs in
                        // both the failure and the response path, whether or not a listener
                        // remains.
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            // A new response object per reply, so parsed state is not shared
                            // between requests; the body is only parsed when a listener is still
                            // alive.
                            CategoriesResponse categoriesResponse = new CategoriesResponse();
                            handleResponse(action, callback, response, categoriesResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Applies saved selection flags to AppState.helperCategories and writes back a map covering
     * every current code. With a stored map, a known code copies its flag onto the category and a
     * new code is added as true while its category keeps its current selected value; with no
     * stored TreeMap every code is saved as true and no category changes. Example: stored
     * {1=false} and categories 1 and 2 give category 1 selected=false and save {1=false, 2=true}.
     * Does nothing when the list is null.
     */
    public static void restoreCategorySelection() {

        TreeMap<String, Boolean> restoredMap = null;
        ArrayList<CategoryInfo> categories = AppState.getInstance().helperCategories;
        if (categories != null) {
            Object target = StorageUtil.loadObject("helper_category_file");
            if (target instanceof TreeMap) {
                // The instanceof test checks only the map type, not its key or value types.
                restoredMap =  (TreeMap) target;
                for (int i = 0; i < categories.size(); i++) {
                    CategoryInfo categoryInfo = categories.get(i);
                    String code = categoryInfo.code;
                    // get is used rather than containsKey, so a code stored with a null value is
                    // also treated as new and reset to true.
                    if (restoredMap.get(code) == null) {
                        restoredMap.put(categoryInfo.code, true);
                    } else {
                        categoryInfo.selected = restoredMap.get(code);
                    }
                }
            } else {
                restoredMap = new TreeMap<String, Boolean>();
                for (int i = 0; i < categories.size(); i++) {
                    CategoryInfo categoryInfo = categories.get(i);
                    restoredMap.put(categoryInfo.code, true);
                }
            }

            // Saved in both branches, so after the first call the file exists and later calls take
            // the merge path; codes no longer in the list keep their old entries.
            StorageUtil.saveObject("helper_category_file", restoredMap);
        }
    }

    /**
     * Writes the current selected flag of every category into the stored map, overwriting flags
     * for listed codes and keeping entries for codes not in the list, so the next
     * restoreCategorySelection reads them back. Returns without touching storage when no category
     * list is loaded.
     */
    public static void saveCategorySelection() {
        TreeMap<String, Boolean> storeMap = null;

        ArrayList<CategoryInfo> categoryInfos = AppState.getInstance().helperCategories;

        if (categoryInfos == null) {
            return;
        }

        Object target = StorageUtil.loadObject("helper_category_file");
        // A missing or non-TreeMap object is replaced by a fresh map; both branches then fill it
        // the same way.
        if (target instanceof TreeMap) {
            storeMap = (TreeMap<String, Boolean>)target;
            for (int i = 0; i < categoryInfos.size(); i++) {
                CategoryInfo categoryInfo = categoryInfos.get(i);
                storeMap.put(categoryInfo.code, categoryInfo.selected);
            }
        } else {
            storeMap = new TreeMap<String, Boolean>();
            for (int i = 0; i < categoryInfos.size(); i++) {
                CategoryInfo categoryInfo = categoryInfos.get(i);
                storeMap.put(categoryInfo.code, categoryInfo.selected);
            }
        }

        StorageUtil.saveObject("helper_category_file", storeMap);
    }

    /**
     * Builds the JSON content of a help post: text, audio clips, address and image ids.
     */
    public static String buildHelpJson(String inputText, ArrayList<SoundFileInfo> soundFileInfos,
                                       ArrayList<String> imageIds, AddressInfo addressInfo,
                                       String addressDisplayed) {
        JSONObject helpJsonObj = new JSONObject();

        try {
            // Android's JSONObject drops a key whose value is null, so a null text yields no
            // content_text field.
            helpJsonObj.put("content_text", inputText);

            // A null list omits content_audio, while an empty list sends an empty array.
            if (soundFileInfos != null) {

                JSONArray audioJsonArray = new JSONArray();

                for (int i = 0; i < soundFileInfos.size(); i++) {
                    JSONObject soundObject = new JSONObject();

                    // Each clip becomes an object such as {"file":"x","duration":5}, in list
                    // order.
                    soundObject.put("file", soundFileInfos.get(i).currentSoundFileName);
                    soundObject.put("duration", soundFileInfos.get(i).duration);
                    audioJsonArray.put(soundObject);
                }

                helpJsonObj.put("content_audio", audioJsonArray);
            }

            JSONObject addressObject = new JSONObject();
            // The address object is always added; without an AddressInfo every field except
            // displayed is an empty string.
            if (addressInfo != null) {
                addressObject.put("country", addressInfo.getCountry());
                addressObject.put("city", addressInfo.getCityName());
                addressObject.put("lon", addressInfo.getLng());
                addressObject.put("lat", addressInfo.getLat());
                addressObject.put("address", addressInfo.getAddress());
                // displayed is put in both branches; a null addressDisplayed leaves the key out.
                addressObject.put("displayed", addressDisplayed);
            } else {
                addressObject.put("country", "");
                addressObject.put("city", "");
                addressObject.put("lon", "");
                addressObject.put("address", "");
                addressObject.put("lat", "");
                addressObject.put("displayed", addressDisplayed);
            }

            helpJsonObj.put("help_addr", addressObject);

            // Unlike audio, images is left out entirely for a null or empty list.
            if ((imageIds != null) && (imageIds.size() > 0)) {
                JSONArray imageIdArray = new JSONArray();
                for (String id : imageIds) {
                    imageIdArray.put(id);
                }

                helpJsonObj.put("images", imageIdArray);

            }

        } catch (JSONException e) {
            // Logs and falls through: the object built up to the failing put is still returned.
            WNBaseLogger.error("json error:", e.toString());
        }

        return helpJsonObj.toString();
    }

    /**
     * Same layout and the same null and empty rules as buildHelpJson, except that the address goes
     * under answer_addr; the strings in imageFileNames are copied as given into the images array.
     */
    public static String buildAnswerJson(String inputText, ArrayList<SoundFileInfo> soundFileInfos,
                                       ArrayList<String> imageFileNames, AddressInfo addressInfo,
                                       String addressDisplayed) {
        JSONObject helpJsonObj = new JSONObject();

        try {
            helpJsonObj.put("content_text", inputText);

            if (soundFileInfos != null) {

                JSONArray audioJsonArray = new JSONArray();

                for (int i = 0; i < soundFileInfos.size(); i++) {
                    JSONObject soundObject = new JSONObject();

                    soundObject.put("file", soundFileInfos.get(i).currentSoundFileName);
                    soundObject.put("duration", soundFileInfos.get(i).duration);
                    audioJsonArray.put(soundObject);
                }

                helpJsonObj.put("content_audio", audioJsonArray);
            }

            JSONObject addressObject = new JSONObject();
            if (addressInfo != null) {
                addressObject.put("country", addressInfo.getCountry());
                addressObject.put("city", addressInfo.getCityName());
                addressObject.put("lon", addressInfo.getLng());
                addressObject.put("lat", addressInfo.getLat());
                addressObject.put("address", addressInfo.getAddress());
                addressObject.put("displayed", addressDisplayed);
            } else {
                addressObject.put("country", "");
                addressObject.put("city", "");
                addressObject.put("lon", "");
                addressObject.put("address", "");
                addressObject.put("lat", "");
                addressObject.put("displayed", addressDisplayed);
            }

            // The only key that differs from buildHelpJson.
            helpJsonObj.put("answer_addr", addressObject);

            if ((imageFileNames != null) && (imageFileNames.size() > 0)) {
                JSONArray imageJsonArray = new JSONArray();
                for (String fileName : imageFileNames) {
                    imageJsonArray.put(fileName);
                }

                helpJsonObj.put("images", imageJsonArray);

            }

        } catch (JSONException e) {
            WNBaseLogger.error("json error:", e.toString());
        }

        return helpJsonObj.toString();
    }

    /**
     * Posts a new help for entityId with its category, content, gold and deadline strings and
     * parses the reply as a HelperStatusResponse. Numbers are sent through string concatenation,
     * e.g. entityId 12 and categoryCode 3 become "12" and "3".
     */
    public void createHelper(int entityId, int categoryCode, String content, String images,
                             String gold, String deadline, final WeakReference<HttpCallback> callbackRef) {
        HttpCallback callback = callbackRef.get();

        final String action = "create_helper";
        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("entity_id", entityId + ""));
        params.add(new BasicNameValuePair("help_category_code", (categoryCode + "")));
        params.add(new BasicNameValuePair("help_content", content));
        params.add(new BasicNameValuePair("help_title", images));
        params.add(new BasicNameValuePair("help_gold", gold));
        params.add(new BasicNameValuePair("help_deadline", deadline));

        String url = "apiv1/help/create";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelperStatusResponse helpStatusResponse = new HelperStatusResponse();
                            handleResponse(action, callback, response, helpStatusResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Sends a help id and a numeric status, e.g. 3 becomes "3", and parses the reply as
     * HelperStatusResponse, the same type createHelper uses, so listeners tell the two apart by
     * action.
     */
    public void updateHelperStatus(String helpId, int statusCode, final WeakReference<HttpCallback> callbackRef) {
        HttpCallback callback = callbackRef.get();

        final String action = "update_helper_status";
        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("help_id", helpId));
        params.add(new BasicNameValuePair("help_status", (statusCode + "")));

        String url = "apiv1/help/updatestatus";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    // This statusCode parameter shadows the method's status argument, so the HTTP
                    // failure code, not the requested help status, reaches the listener.
                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelperStatusResponse helpStatusResponse = new HelperStatusResponse();
                            handleResponse(action, callback, response, helpStatusResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Pages nearby helps around lat and lon, 20 per page from maxId, with the hour value fixed at
     * 240, and parses into HelpAnswersAndHelpsPage. Doubles are sent by string concatenation, e.g.
     * 31.23 becomes "31.23".
     */
    public void findNearbyHelper(int entityId, int maxId, double lat, double lon,
                                 String distances, boolean isFilter, final WeakReference<HttpCallback> callbackRef) {
        HttpCallback callback = callbackRef.get();

        final String action = "find_nearby_helper";
        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("lat", lat + ""));
        params.add(new BasicNameValuePair("lon", lon + ""));
        // maxId and count together pick the page; count is fixed at 20 in every list request in
        // this class.
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("distance", distances));
        params.add(new BasicNameValuePair("entity_id", entityId + ""));
        params.add(new BasicNameValuePair("hour", ("" + 240)));
        // isFilter maps to filter_flag "1" for true and "0" for false; the parameter is sent in
        // both cases.
        if (isFilter) {
            params.add(new BasicNameValuePair("filter_flag", "1"));
        } else {
            params.add(new BasicNameValuePair("filter_flag", "0"));
        }

        String url = "apiv1/help/searchnear";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelpAnswersAndHelpsPage helpAnswersAndHelpsPage = new HelpAnswersAndHelpsPage();
                            // Both nearby searches parse into the same page type; listeners tell
                            // them apart by the action string.
                            handleResponse(action, callback, response, helpAnswersAndHelpsPage);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Same query shape as findNearbyHelper without filter_flag, plus a comma-joined list of the
     * selected category codes; the reply also goes to HelpAnswersAndHelpsPage under its own action
     * id.
     */
    public void findNearbyGrabHelper(int entityId, int maxId, double lat, double lon,
                                     String distances, ArrayList<CategoryInfo> categories,
                                     final WeakReference<HttpCallback> callbackRef) {
        HttpCallback callback = callbackRef.get();

        final String action = "find_nearby_grab_helper";
        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("lat", lat + ""));
        params.add(new BasicNameValuePair("lon", lon + ""));
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("entity_id", entityId + ""));

        params.add(new BasicNameValuePair("distance", distances));
        params.add(new BasicNameValuePair("hour", ("" + 240)));

        // Only categories with selected set contribute: codes 1 (selected), 2 (not) and 5
        // (selected) give "1,5". If none are selected TextUtils.join yields "", the same value a
        // null or empty list sends.
        if (categories != null && categories.size() > 0) {

            List<String> selectedCodes= new ArrayList<String>();

            for (int i = 0; i < categories.size(); i++) {
                CategoryInfo categoryInfo = categories.get(i);
                if (categoryInfo.selected) {
                    selectedCodes.add(categoryInfo.code);
                }
            }

            params.add(new BasicNameValuePair("help_category_code", TextUtils.join(",", selectedCodes)));

        } else {
            params.add(new BasicNameValuePair("help_category_code", ""));
        }

        String url = "apiv1/help/searchneargrab";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelpAnswersAndHelpsPage helpAnswersAndHelpsPage = new HelpAnswersAndHelpsPage();
                            handleResponse(action, callback, response, helpAnswersAndHelpsPage);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Pages the newest helps near lat and lon into HelpPagingResponse; unlike the nearby searches
     * it reads the entity id from AppState instead of taking it as an argument.
     */
    public void searchNewestHelper(int maxId, double lat, double lon, String distance,
                                   String categoryCode, final WeakReference<HttpCallback> callbackRef) {
        final String action = NEW_HELPER_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("lat", lat + ""));
        params.add(new BasicNameValuePair("lon", lon + ""));
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("count", "20"));

        params.add(new BasicNameValuePair("distance", distance));
        // A null or empty categoryCode omits the parameter instead of sending it empty.
        if (!TextUtils.isEmpty(categoryCode)) {
            params.add(new BasicNameValuePair("help_category_code", categoryCode));
        }

        MerchantEntity2 merchantEntity = AppState.getInstance().getEntity();
        // With no current entity the id 0 is sent, so the request is still made.
        if (merchantEntity == null) {
            params.add(new BasicNameValuePair("entity_id", 0 + ""));
        } else {
            params.add(new BasicNameValuePair("entity_id", merchantEntity.getEntity_id() + ""));
        }

        String url = "apiv1/help/searchnewest";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelpPagingResponse helpPagingResponse = new HelpPagingResponse();
                            handleResponse(action, callback, response, helpPagingResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Pages the helps posted by entityId, 20 per page from maxId, into HelpsResponse; no location
     * is sent.
     */
    public void searchMyHelper(int entityId, int maxId, final WeakReference<HttpCallback> callbackRef) {
        final String action = MY_HELPER_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("count", "20"));
        params.add(new BasicNameValuePair("entity_id", entityId + ""));

        String url = "apiv1/help/searchmyhelp";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelpsResponse helpsResponse = new HelpsResponse();
                            handleResponse(action, callback, response, helpsResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Posts answer text for helpId on behalf of entityId and parses the reply into
     * AnswerUpdateResponse; the text is sent unchanged as answer_content.
     */
    public void createHelperAnswer(int entityId, String helpId, String text,
                                   final WeakReference<HttpCallback> callbackRef) {
        final String action = CREATE_ANSWER_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("entity_id", entityId + ""));
        params.add(new BasicNameValuePair("help_id", helpId));
        params.add(new BasicNameValuePair("answer_content", text));

        String url = "apiv1/help/answer";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            AnswerUpdateResponse answerUpdateResponse = new AnswerUpdateResponse();
                            handleResponse(action, callback, response, answerUpdateResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Pages the current entity's answers into HelpAnswersAndHelpsResponse; the entity id comes
     * from AppState, not from an argument.
     */
    public void searchMyAnswer(int maxId, final WeakReference<HttpCallback> callbackRef) {
        final String action = MY_ANSWER_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("count", "20"));
        // In test mode an empty entity_id is sent and AppState is not read; otherwise getEntity is
        // dereferenced directly, so a current entity must be set before this call.
        if (WNBaseApplication.getInstance().isTestMode()) {
            params.add(new BasicNameValuePair("entity_id", ""));
        } else {
            MerchantEntity2 merchantEntity = AppState.getInstance().getEntity();
            params.add(new BasicNameValuePair("entity_id", merchantEntity.getEntity_id() + ""));
        }

        String url = "apiv1/help/searchmyanswer";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelpAnswersAndHelpsResponse helpAnswersAndHelpsResponse = new HelpAnswersAndHelpsResponse();
                            handleResponse(action, callback, response, helpAnswersAndHelpsResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Pages every answer to helpId, 20 per page from maxId, into HelpAnswersResponse; no entity id
     * is sent.
     */
    public void searchAllAnswer(String helpId, int maxId, final WeakReference<HttpCallback> callbackRef) {
        final String action = ALL_ANSWER_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("help_id", helpId));
        params.add(new BasicNameValuePair("max_id", maxId + ""));
        params.add(new BasicNameValuePair("count", "20"));

        String url = "apiv1/help/searchallanswer";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            HelpAnswersResponse answersResponse = new HelpAnswersResponse();
                            handleResponse(action, callback, response, answersResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Linear search of AppState.helperCategories, parsing each string code as an int, e.g. code
     * "3" matches categoryCode 3. Returns the first match's name, and "" both when nothing matches
     * and when no list is loaded. A code that is not a decimal integer makes parseInt throw
     * NumberFormatException before later entries are checked.
     */
    public String getCategoryName(int categoryCode) {

        if (AppState.getInstance().helperCategories != null) {
            for (int i = 0; i < AppState.getInstance().helperCategories.size(); i++) {
                CategoryInfo categoryInfo = AppState.getInstance().helperCategories.get(i);
                if (Integer.parseInt(categoryInfo.code) == categoryCode) {
                    return categoryInfo.name;
                }
            }

            return "";
        }

        return "";
    }

    /**
     * True only when both the logged-in account id, parsed from its string form, and the current
     * entity id equal those on helpInfo. With no current entity, entityId stays 0, so only an item
     * with entityID 0 can match; e.g. account "42" with no entity matches accountID 42 with
     * entityID 0. getAccountInfo must return an account whose id parses as an int.
     */
    public static boolean isOwnerOfAnswer(HelpInfo helpInfo) {
        String accountId = AppState.getInstance().getAccountInfo().getAccountId();

        int entityId = 0;

        if (AppState.getInstance().getEntity() != null) {
            entityId = AppState.getInstance().getEntity().getEntity_id();
        }

        // Debug trace of the values compared below.
        WNBaseLogger.debug("FindOutManager", "account " + helpInfo.accountID + " " + accountId + "entityId " + entityId + " " + helpInfo.accountID);
        if ((helpInfo.accountID == Integer.parseInt(accountId)) && (entityId == helpInfo.entityID)) {
            return true;
        } else
            return false;
    }

    /**
     * Fetches one help's detail into HelpDetailResponse, sending 0 as entity_id when no entity is
     * set, the same fallback as searchNewestHelper.
     */
    public void queryHelp(String helpId, final WeakReference<HttpCallback> callbackRef) {
        final String action = QUERY_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("help_id", helpId));
        MerchantEntity2 merchantEntity = AppState.getInstance().getEntity();
        if (merchantEntity == null) {
            params.add(new BasicNameValuePair("entity_id", 0 + ""));
        } else {
            params.add(new BasicNameValuePair("entity_id", merchantEntity.getEntity_id() + ""));
        }

        String url = "apiv1/help/queryhelp";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                           HelpDetailResponse helpDetailResponse = new HelpDetailResponse();
                            handleResponse(action, callback, response, helpDetailResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Sends only the answer id to the accept endpoint; the reply is parsed as a plain BaseResponse
     * rather than a help-specific type.
     */
    public void acceptHelp(int answerId, final WeakReference<HttpCallback> callbackRef) {
        final String action = ACCEPT_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("answer_id", answerId + ""));


        String url = "apiv1/help/accept";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }

                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            BaseResponse baseResponse = new BaseResponse();
                            handleResponse(action, callback, response, baseResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }

    /**
     * Same shape as acceptHelp but posts to the reward endpoint under its own action id.
     */
    public void rewardHelp(int answerId, final WeakReference<HttpCallback> callbackRef) {
        final String action = REWARD_ACTION;
        HttpCallback callback = callbackRef.get();

        if (callback != null) {
            callback.onStart(action);
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("answer_id", answerId + ""));


        String url = "apiv1/help/reward";

        executeRequestWithParams(url, params, HttpMethod.POST,
                ((Request.CachePolicy)null).READ_CACHE_IF_NEEDED, new HttpUtil.HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.onFailure(action, statusCode);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                    @Override
                    public void onResponse(int responseCode, String response) {
                        HttpCallback callback = callbackRef.get();
                        if (callback != null) {
                            BaseResponse baseResponse = new BaseResponse();
                            handleResponse(action, callback, response, baseResponse);
                        }
                        HelperManager.super.finishRequest(this);
                    }

                });
    }
}
