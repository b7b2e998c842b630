/*
 * Sends trade, coupon, comment and username requests by building a parameter list, announcing
 * onStart, and calling the inherited executeRequestWithParams with POST and a cache policy. Each
 * call passes an anonymous HttpUtil.HttpCallback that hands the raw body to a private deliver
 * helper, and the helper parses it with JsonParser into a fresh response object of a fixed type
 * for that endpoint. The two register calls use READ_NETWORK_ONLY and all other calls use
 * READ_CACHE_IF_NEEDED. A parse exception becomes onResult with false and "Parse error", so the
 * listener's onFailure is reached only through HttpUtil's own onFailure.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.wn.wnbase.util.HttpUtil;
import merchant.account.UserNameResponse;
import merchant.comment.SeckillCommentListResponse;
import merchant.comment.TradeCommentListResponse;
import merchant.comment.TradeListResponse;
import merchant.data.Request;
import merchant.json.JsonParser;
import merchant.session.BaseResponse;
import merchant.task.TaskController;

/**
 * Each public method posts one form request and reports back under a fixed key string, the same
 * one given to onStart, onFailure and onResult. Listeners are held weakly. If one has been
 * collected by the time a callback fires, the result is dropped, but finishRequest still runs.
 */
public class TradeManager extends HttpDataManager {
	/**
	 * The TaskController goes straight to HttpDataManager; this class adds no fields of its own,
	 * so one instance can issue many requests at once.
	 */
	public TradeManager(TaskController taskController) {
		super(taskController);
	}
	
	//注册优惠券
	public boolean registerCoupon(int entityId, int accountId, String messageType, int orgMessageId, String messageFrom, WeakReference<HttpCallback> wl)
	{
		// Ints reach the form through string concatenation, so orgMessageId 42 is sent as "42";
		// the two String arguments are added as they are.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("org_message_id", "" + orgMessageId));
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		params.add(new BasicNameValuePair("account_id", "" + accountId));
		params.add(new BasicNameValuePair("message_type", messageType));
		params.add(new BasicNameValuePair("message_from", messageFrom));
		
		// Only a listener that is still alive at call time hears onStart. The request is
		// sent either way.
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("register_coupon");
		}
		
		// A network-only policy, shared with registerTrade, so a registration is never answered
		// from cache.
		executeRequestWithParams("apiv1/trade/registerCoupon",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {
					// The Exception argument is not passed on; the listener sees only the key and
					// statusCode.
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("register_coupon", statusCode);
						}
						// finishRequest runs after the listener is notified, and also runs when the
						// listener is already gone.
						TradeManager.super.finishRequest(this);
					}

					// The body is parsed only if the listener is still reachable, so when it has
					// been collected the response is never parsed at all.
					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverResult("register_coupon", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		// true means only that the request was handed off; the outcome arrives solely through the
		// callbacks.
		return true;
	}
	
	/**
	 * Fills a plain BaseResponse. A true flag means only that JsonParser did not throw, not that
	 * the server accepted the request. Because onResult sits inside the try, an exception thrown
	 * by the listener itself lands in the catch and causes a second onResult with false.
	 */
	private void deliverResult(String api, HttpCallback listener, String response) {
		if (listener != null) {
			try {
				BaseResponse tlRsp = new BaseResponse();
				// JsonParser.parse fills tlRsp in place; if it throws on the body, the listener
				// gets the "Parse error" result instead of an object.
				JsonParser.parse(response, tlRsp);
				listener.onResult(api, true, null, tlRsp);
			}  catch (Exception ex) {
				listener.onResult(api, false, "Parse error", null);
			}
		}         				
	}
	
	//评价
	public boolean addComment(int entityId, int accountTradeId, int commentStar, String commentContent, WeakReference<HttpCallback> wl)
	{
		// Both ids and the star value are sent as decimal strings; commentContent goes as given.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_trade_id", "" + accountTradeId));
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		params.add(new BasicNameValuePair("comment_star", "" + commentStar));
		params.add(new BasicNameValuePair("comment_content", commentContent));
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("add_comment");
		}
		
		// Unlike the register calls, this submission uses READ_CACHE_IF_NEEDED.
		executeRequestWithParams("apiv1/trade/addcomment",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("add_comment", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							// Parsed as a plain BaseResponse through deliverResult, the same
							// helper the two register calls use.
							deliverResult("add_comment", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	//秒杀订单点评
	public boolean addSeckillComment(String tradeNo, int commentStar, String commentContent, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Concatenating onto "" turns a null tradeNo into the text "null" rather than dropping the
		// field.
		params.add(new BasicNameValuePair("trade_no", "" + tradeNo));
		params.add(new BasicNameValuePair("comment_star", "" + commentStar));
		params.add(new BasicNameValuePair("comment_content", commentContent));
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("add_seckill_comment");
		}
		
		// Sent to the seckill endpoint group, not trade, and answered through deliverResult like
		// addComment.
		executeRequestWithParams("apiv1/seckill/createcomment",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("add_seckill_comment", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverResult("add_seckill_comment", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	//秒杀活动用户自己评价
	public boolean querySelfSeckillComments(int activityId, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// activityId goes under seckill_comm_id, the same key querySeckillComments uses, with no
		// entity or paging fields.
		params.add(new BasicNameValuePair("seckill_comm_id", "" + activityId));
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_my_seckill_comments");
		}
		
		executeRequestWithParams("apiv1/seckill/queryyourcomments",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_my_seckill_comments", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							// Parsed into a SeckillCommentListResponse, the same type
							// querySeckillComments produces, but delivered under its own key.
							deliverSelfSeckillCommentList("query_my_seckill_comments", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	//秒杀活动点评
	public boolean querySeckillComments(int activityId, int entityId,int maxId,int count, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("seckill_comm_id", "" + activityId));
		params.add(new BasicNameValuePair("seckill_entity_id", "" + entityId));
		// max_id is always present: a positive maxId passes through, and zero or a negative value
		// becomes "0", so -5 is sent as "0".
		if (maxId > 0) {
			params.add(new BasicNameValuePair("max_id", "" + maxId));
		} else {
			params.add(new BasicNameValuePair("max_id", "0"));
		}
		// When count is zero or negative the request carries no count field at all.
		if (count > 0) {
			params.add(new BasicNameValuePair("count", "" + count));
		}
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_seckill_comments");
		}
		
		executeRequestWithParams("apiv1/seckill/querycomments",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_seckill_comments", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverSeckillCommentList("query_seckill_comments", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	//注册交易
	public boolean registerTrade(int entityId, int accountId, String tradeAmount, String tradeCommodity, String tradeCount, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_id", "" + accountId));
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		// Each optional field is sent only when non-null and non-empty, so tradeAmount "" leaves
		// trade_amount out while account_id and entity_id always go.
		if (tradeAmount != null && !TextUtils.isEmpty(tradeAmount)) {
			params.add(new BasicNameValuePair("trade_amount", "" + tradeAmount));
		}
		if (tradeCommodity != null && !TextUtils.isEmpty(tradeCommodity)) {
			params.add(new BasicNameValuePair("trade_commodity", tradeCommodity));
		}
		if (tradeCount != null && !TextUtils.isEmpty(tradeCount)) {
			params.add(new BasicNameValuePair("trade_count", tradeCount));
		}
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("register_trade");
		}
		
		executeRequestWithParams("apiv1/trade/register",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_NETWORK_ONLY,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("register_trade", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverResult("register_trade", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	//获取交易列表
	public boolean queryTrade(int lastTradeId, int maxCount, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Both paging fields are optional; with lastTradeId 0 and maxCount 0 the form is empty.
		if (lastTradeId > 0) {
			params.add(new BasicNameValuePair("last_trade_id", "" + lastTradeId));
		}
		if (maxCount > 0) {
			params.add(new BasicNameValuePair("max_count", "" + maxCount));
		}
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_trade");
		}
		
		// Same endpoint and key as queryTradeOfEntity, so a listener that receives both cannot
		// tell them apart by key alone.
		executeRequestWithParams("apiv1/trade/queryTrade",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_trade", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverTradeList("query_trade", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	/**
	 * Same shape as deliverResult but fills a TradeListResponse; used by both trade queries.
	 */
	private void deliverTradeList(String api, HttpCallback listener, String response) {
		if (listener != null) {
			try {
				TradeListResponse tlRsp = new TradeListResponse();
				JsonParser.parse(response, tlRsp);
				listener.onResult(api, true, null, tlRsp);
			}  catch (Exception ex) {
				listener.onResult(api, false, "Parse error", null);
			}
		}         				
	}
	
	/**
	 * Like queryTrade but always sends entity_id, and tradeId maps to last_trade_id only when
	 * positive.
	 */
	public boolean queryTradeOfEntity(int entityId, int tradeId, int maxCount, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		if (tradeId > 0) {
			params.add(new BasicNameValuePair("last_trade_id", "" + tradeId));
		}
		if (maxCount > 0) {
			params.add(new BasicNameValuePair("max_count", "" + maxCount));
		}
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_trade");
		}
		
		executeRequestWithParams("apiv1/trade/queryTrade",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_trade", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverTradeList("query_trade", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	//获取评价信息
	public boolean queryComments(int accountId, int entityId, int lastCommentId, int maxCount, WeakReference<HttpCallback> wl)
	{
		// account_id and entity_id are always sent; lastCommentId and maxCount follow the same
		// leave-out-if-not-positive rule as queryTrade.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("account_id", "" + accountId));
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		if (lastCommentId > 0) {
			params.add(new BasicNameValuePair("last_comment_id", "" + lastCommentId));
		}
		if (maxCount > 0) {
			params.add(new BasicNameValuePair("max_count", "" + maxCount));
		}
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_comments");
		}
		
		executeRequestWithParams("apiv1/trade/querycomments",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_comments", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverCommentList("query_comments", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	/**
	 * Fills a TradeCommentListResponse for query_comments results.
	 */
	private void deliverCommentList(String api, HttpCallback listener, String response) {
		if (listener != null) {
			try {
				TradeCommentListResponse tclRsp = new TradeCommentListResponse();
				JsonParser.parse(response, tclRsp);
				listener.onResult(api, true, null, tclRsp);
			}  catch (Exception ex) {
				listener.onResult(api, false, "Parse error", null);
			}
		}    			
	}
	
	/**
	 * Fills a SeckillCommentListResponse for the public seckill comment list.
	 */
	private void deliverSeckillCommentList(String api, HttpCallback listener, String response) {
		if (listener != null) {
			try {
				SeckillCommentListResponse scRsp = new SeckillCommentListResponse();
				JsonParser.parse(response, scRsp);
				listener.onResult(api, true, null, scRsp);
			}  catch (Exception ex) {
				listener.onResult(api, false, "Parse error", null);
			}
		}    			
	}
	
	/**
	 * Same response type and error handling as deliverCommentList; only the key passed in by
	 * queryYourComments differs.
	 */
	private void deliverYourCommentList(String api, HttpCallback listener, String response) {
		if (listener != null) {
			try {
				TradeCommentListResponse tclRsp = new TradeCommentListResponse();
				JsonParser.parse(response, tclRsp);
				listener.onResult(api, true, null, tclRsp);
			}  catch (Exception ex) {
				listener.onResult(api, false, "Parse error", null);
			}
		}    	
	}
	
	/**
	 * Used only by querySelfSeckillComments and parses into the same type as
	 * deliverSeckillCommentList.
	 */
	private void deliverSelfSeckillCommentList(String api, HttpCallback listener, String response) {
		if (listener != null) {
			try {
				SeckillCommentListResponse scLsp = new SeckillCommentListResponse();
				JsonParser.parse(response, scLsp);
				listener.onResult(api, true, null, scLsp);
			}  catch (Exception ex) {
				listener.onResult(api, false, "Parse error", null);
			}
		}    	
	}
	
	/**
	 * Sends only entity_id, with no paging fields, and parses into the same type as queryComments.
	 */
	public boolean queryYourComments(int entityId, WeakReference<HttpCallback> wl)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("entity_id", "" + entityId));
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_your_comments");
		}
		
		executeRequestWithParams("apiv1/trade/queryyourcomments",
				params,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_your_comments", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							deliverYourCommentList("query_your_comments", l, response);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		return true;
	}
	
	/**
	 * The account id travels in the URL query string, and the params argument is null, so the POST
	 * carries no form fields.
	 */
	public boolean queryUsername(int accId,  WeakReference<HttpCallback> wl)
	{
		String url = "apiv1/account/queryusername?";
		// accId 17 gives "apiv1/account/queryusername?account_id=17"; an int needs no escaping.
		url += "account_id=" + accId;
		
		HttpCallback l = wl.get();
		if(l != null)
		{
			l.onStart("query_username");
		}
		
		executeRequestWithParams(url,
				null,
				HttpMethod.POST,
				Request.CachePolicy.READ_CACHE_IF_NEEDED,
				new HttpUtil.HttpCallback() {
					@Override
                	public void onFailure(int statusCode, Exception error) {
						HttpCallback l = wl.get();
						if (l != null) {
							l.onFailure("query_username", statusCode);
						}
						TradeManager.super.finishRequest(this);
					}

					@Override
                	public void onResponse(int statusCode, String response) {
						HttpCallback l = wl.get();
						if (l != null) {
							// Parsed through the base class's handleResponse into a fresh
							// UserNameResponse, not through one of the deliver helpers in this
							// class.
							UserNameResponse urn = new UserNameResponse();
							handleResponse("query_username", l, response, urn);
						}
						TradeManager.super.finishRequest(this);
					}
				});
		// Returns true as soon as the request is queued, like every other call here.
		return true;
	}
}
