/*
 * Wraps one xUtils HttpUtils client configured with UTF-8 text, 20-second timeouts, a 10-thread
 * pool and a 3-second cache expiry. Each request method first calls cancelHandler to abort this
 * instance's unfinished request, builds RequestParams, and sends them. The JSON reply goes through
 * Gson or JSONObject, then resCode decides the callback: 200 goes to onSuccess, 1006 to
 * ontokenInValid, and other codes or parse errors to onFailure(null, null). Transport errors pass
 * to onFailure with the library's error and message. The handler and params fields are shared, so
 * one instance has at most one tracked request in flight.
 */
package com.yx.schoolcut.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.yx.schoolcut.entity.AppResultContent;
import com.yx.schoolcut.entity.AppResultList;
import com.yx.schoolcut.entity.Concerned;
import com.yx.schoolcut.entity.UserCard;
import com.yx.schoolcut.entity.VideoObject;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {
	
	

	HttpUtils httpUtils = null;
	/**
	 * The last request started through send; cancelHandler checks and cancels it.
	 */
	HttpHandler<String> handler = null;
	/**
	 * Rebuilt by most request methods, so a new call replaces the previous request's headers.
	 */
	RequestParams params;
	
	final String chart="utf-8";//返回json串的字符集为utf-8
	
	final int CODE_SUCCESS=200;//请求成功码
	final int TOKEN_INVALID=1006;//token已经失效
	
	
	JsonUtil json;
	
	Context context;
	
	/**
	 * Timeouts are in milliseconds, so 20000 is 20 seconds for both connect and read. Cached
	 * responses expire after 3 seconds.
	 */
	public NetUtils(Context context) {
		httpUtils = new HttpUtils();
		// 缓存数据有效时间
		httpUtils.configCurrentHttpCacheExpiry(3 * 1000);
		httpUtils.configDefaultHttpCacheExpiry(3 * 1000);
		// 请求线程池大小
		httpUtils.configRequestThreadPoolSize(10);
		httpUtils.configResponseTextCharset(chart);// 设置依据服务器的字符集解析
		//设置超时时间
		httpUtils.configSoTimeout(20000);
		httpUtils.configTimeout(20000);
		
		json=JsonUtil.getInstance();
		
        this.context=context;
	}
	
	/**
	 * Only a handler that is not yet finished, failed or cancelled is cancelled. So starting any
	 * request on this instance aborts a request it had left running.
	 */
	public void cancelHandler(){
		if (handler != null
				&& handler.getState() != HttpHandler.State.FAILURE
				&& handler.getState() != HttpHandler.State.SUCCESS
				&& handler.getState() != HttpHandler.State.CANCELLED) {
				handler.cancel();
		}
	}
	
	
	
	/**
	 * The token header is added only when a non-empty token is stored, so the card request can
	 * also go out without a token. The URL is CARD followed by userId.
	 */
	public void LoadUserInfoData(final int userId,final NetInterface inter){
		cancelHandler();
		
		params = new RequestParams();
		String token= Utils.getValue(context, "token", "");
		if(!token.equals("")){
			LogUtils.showLog(context, "LoadUserInfo Add token");
			params.addHeader("token", token);
		}
		handler=httpUtils.send(HttpMethod.GET, ScConstants.Global.CARD+userId, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					AppResultContent<UserCard> resultContent= json.GetGson().fromJson(responseInfo.result, new TypeToken<AppResultContent<UserCard>>(){}.getType());
					// 200 passes the card, 1006 calls ontokenInValid, and any other code or a
					// parse error calls onFailure(null, null).
					switch(resultContent.getResCode()){
					case CODE_SUCCESS:
						LogUtils.showLog(context, "获取用户名片返回的结果:"+resultContent.getContent());
						inter.onSuccess(resultContent.getContent());
						break;
					case TOKEN_INVALID:
						inter.ontokenInValid();
						break;
					default:
						inter.onFailure(null, null);
						break;
					}
					
				}catch(Exception e){
					e.printStackTrace();
					inter.onFailure(null, null);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				inter.onFailure(error, msg);
			}
		});
		
	}
	
	
	/**
	 * Type 1 uses FOLLOWLIST and type 2 uses FANLIST. The URL is base + userId + "/" + page, so
	 * externalId "42" and page 3 give FOLLOWLIST + "42/3". The token header is always sent, even
	 * when it is empty.
	 */
	public void GetContacts(int type,int Page_Current,final NetInterface inter){
		cancelHandler();
		
		params = new RequestParams();
		String token=Utils.getValue(context, "token", "");
		params.addHeader("token", token);
		String userId= Utils.getValue(context, "externalId", "").trim();
		String url="";
		if(type==1){
			url=ScConstants.Global.FOLLOWLIST+userId+"/";
		}else if(type==2){
			url=ScConstants.Global.FANLIST+userId+"/";
		}
		handler=httpUtils.send(HttpMethod.GET, url+Page_Current, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					AppResultList<Concerned> resultContent= json.GetGson().fromJson(responseInfo.result, new TypeToken<AppResultList<Concerned>>(){}.getType());
					switch(resultContent.getResCode()){
					case CODE_SUCCESS:
						inter.onSuccess(resultContent.getContentList());
						break;
					case TOKEN_INVALID:
						inter.ontokenInValid();
						break;
					default:
						inter.onFailure(null, null);
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
					inter.onFailure(null, null);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				inter.onFailure(error, msg);
			}
		});
	}
	
	
	/**
	 * The caller builds params, including any token header. The params field is not used or
	 * changed here.
	 */
	public void GetVideoList(RequestParams params,final NetInterface inter){
		cancelHandler();
		handler=httpUtils.send(HttpMethod.POST, ScConstants.Global.VIDEOLIST, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				inter.onFailure(error, msg);
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try{
					AppResultList<VideoObject> resultContent= json.GetGson().fromJson(responseInfo.result, new TypeToken<AppResultList<VideoObject>>(){}.getType());
					switch(resultContent.getResCode()){
					case CODE_SUCCESS:
						inter.onSuccess(resultContent.getContentList());
						break;
					case TOKEN_INVALID:
						inter.ontokenInValid();
						break;
					default:
						inter.onFailure(null, null);
						break;
					}
					
				}catch(Exception e){
					e.printStackTrace();
					inter.onFailure(null, null);
				}
			}
		});
	}
	
	
	/**
	 * The download's handler is not stored, so cancelHandler cannot stop it. Calling this still
	 * cancels any other running request. onSuccess receives the whole ResponseInfo<File>, and
	 * progress is forwarded through onLoading.
	 */
	public void downloadFile(String Url,String FileUrl,final NetInterface inter){
		cancelHandler();
		
		httpUtils.download(Url, FileUrl, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				inter.onSuccess(responseInfo);
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				inter.onFailure(error, msg);
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);
				inter.onLoading(total, current, isUploading);
			}
			
		});
	}
	
	public void refreshPraiseNum(String groupId, String token, final NetInterface inter){
		cancelHandler();
		
		params = new RequestParams();
		params.addHeader("token", token);
		
		// The URL is REFRESH_PRAISE_NUM followed by groupId, using the token passed in rather than
		// the stored one.
		handler=httpUtils.send(HttpMethod.GET, ScConstants.Global.REFRESH_PRAISE_NUM + groupId, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				inter.onFailure(error, msg);
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.showLog(context, "result = " + responseInfo.result);
				// Parsing is done by hand. If the reply is not JSON, code stays 0 and the switch
				// reports onFailure. If resCode parses but content.praiseNum does not, code keeps
				// its value and praiseNum stays 0, so a 200 reports 0.
				int code = 0;
				int praiseNum = 0;
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					code = jsonObject.getInt("resCode");
					praiseNum = jsonObject.getJSONObject("content").getInt("praiseNum");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				switch(code){
				case CODE_SUCCESS:
					inter.onSuccess(praiseNum);
					break;
				case TOKEN_INVALID:
					inter.ontokenInValid();
					break;
				default:
					inter.onFailure(null, null);
					break;
				}
				
				
			}
		});
	}
	
	/**
	 * The body has a single form field, postparam, whose value is JSON such as
	 * {"liveId":"abc","state":1}. HashMap order decides the key order. On success, onSuccess gets
	 * null.
	 */
	public void ExitPlayer(String token, String hashed_id, int state, final NetInterface inter){
		cancelHandler();
		params = new RequestParams();
		
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("liveId", hashed_id);
		hashMap.put("state", state);
		
		Gson gson = new Gson();
		String postparam = gson.toJson(hashMap);
		
		params.addHeader("token", token);
		
		params.addBodyParameter("postparam", postparam);
		
		handler=httpUtils.send(HttpMethod.POST,ScConstants.Global.USEREXIT , params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				inter.onFailure(error, msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				try{
					AppResultContent<Object> resultContent= json.GetGson().fromJson(responseInfo.result, new TypeToken<AppResultContent<Object>>(){}.getType());
					switch(resultContent.getResCode()){
					case CODE_SUCCESS:
						inter.onSuccess(null);
						break;
					case TOKEN_INVALID:
						inter.ontokenInValid();
						break;
					default:
						inter.onFailure(null, null);
						break;
					}
					
				}catch(Exception e){
					e.printStackTrace();
					inter.onFailure(null, null);
				}
				
			}
		});
	}
}
