/*
 * Base activity that runs a fixed setup sequence and drives asynchronous network requests for
 * subclasses. onCreate sets the layout from exInitLayout, injects views, calls the subclass hooks
 * and registers the activity with the activity manager. startTask gets request parameters and a
 * cache key through the NetIble set by initIble. It then either posts a cached string or starts a
 * GET, POST or object POST whose callback posts a Message. mHandler unpacks that Message on the
 * activity's thread and forwards success or error to the same NetIble, so initIble must run before
 * the first startTask.
 */
package com.example.library.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.example.library.R;
import com.example.library.callback.ExRequestCallback;
import com.example.library.exception.ExException;
import com.example.library.ible.NetIble;
import com.example.library.utils.MgrUtils;
import com.example.library.utils.mgr.MgrNet;
import com.example.library.utils.mgr.MgrString;
import com.lidroid.xutils.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public abstract class LBaseActivity extends FragmentActivity {
   
    public static final int LOADING_DIALOG_SHOW = 100;
    public static final int LOADING_DIALOG_DISS = 101;
    /**
     * startTask compares its method argument to these, and any value other than GET or POST, not
     * only POST_OBJECT, takes the object-post branch.
     */
    public static final int NET_METHOD_GET = 102;
    public static final int NET_METHOD_POST = 103;
	public static final int NET_METHOD_POST_OBJECT = 104;
    protected LBaseActivity mActivity;
    protected Context mContext;
	private NetIble mNetIble;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(exInitLayout());
        mActivity = this;
        mContext = this.getApplicationContext();
        
		// The layout is set before injection so the views can be found, and injection precedes the
		// hooks so subclass fields are filled when exInitBundle and exInitView run.
		ViewUtils.inject(this);
        exInitBundle();
        exInitView();
        exInitAfter();
        MgrUtils.Activity(mContext).add(mActivity);
    }
    
    protected abstract void exInitAfter();
    protected abstract void exInitBundle();
    protected abstract void exInitView();
    protected abstract int exInitLayout();
    
	/**
	 * Runs on the thread that constructed the activity; msg.what is the caller's request id and
	 * arg2 the status, with 0 meaning success.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			String str = msg.getData().getString("result");
			boolean isShow = msg.getData().getBoolean("isShow");
			int what = msg.what;
			int statusCode = msg.arg2;
			// The dialog is dismissed before the null check so it closes even when the activity
			// fields are gone.
			if(isShow){
				MgrUtils.Dialog(mContext).dismissProgressDialog();
			}
			if(mActivity == null || mContext == null){
				return;
			}
			if(statusCode == 0){
				boolean cache = msg.getData().getBoolean("cache");
				// Cached results carry only text, so the stream overload receives a null stream
				// and null cookies.
				if(cache){
					mNetIble.onSuccess(what, str, cache);
					mNetIble.onSuccess(what, null, null, cache);
				}else{
					HashMap<String, String> cookies = (HashMap<String, String>) msg.getData().getSerializable("cookies");
					InputStream inStream = (InputStream) msg.obj;
					// Both overloads fire, text first and then stream and cookies; the stream is
					// the buffered copy built in the request callback.
					mNetIble.onSuccess(what, str, cache);
					mNetIble.onSuccess(what, inStream,cookies, cache);
				}
			}else{
				// For errors the result string is the exception message, which may be null.
				mNetIble.onError(what, statusCode, str);
			}
		}
	};
	
    protected void initIble(NetIble ible){
    	mNetIble = ible;
    }
    
	protected void startTask(String url, int what, int method, boolean isCache){
		startTask(url, what, true, method, isCache);
	}
    /**
     * An empty url or no connection shows a toast and returns before mNetIble is touched, so no
     * NetIble callback fires in those cases.
     */
    protected void startTask(String url, final int what, final boolean isShow, int method, boolean isCache){
		if(MgrUtils.String().isEmpty(url)){
			MgrUtils.Toast(mContext).show(R.string.ex_str_param_not_empty);
			return;
		}
		if(!MgrNet.getInstance(mContext).isConnected() && !MgrNet.getInstance(mContext).isConnected()){ 
			MgrUtils.Toast(mContext).show(R.string.ex_str_net_no);
			return;
		}
		// The progress dialog appears only for non-cached requests when isShow is true.
		if(isShow && !isCache){
			MgrUtils.Dialog(mActivity).showProgressDialog("", MgrUtils.Android(mContext).string(R.string.ex_str_loading));
		}
		Map<String, String> params = mNetIble.onStart(what);
		Map<String, Object> paramsNet = mNetIble.onStartNetParam(what);
		String caheKey ;
		// Object posts hash the caller's NET_PARAM_CACHE_KEY entry; other methods hash the url
		// combined with the onStart params, so the same url and params give the same key.
		if(method == NET_METHOD_POST_OBJECT){
			caheKey = (String) paramsNet.get(NetIble.NET_PARAM_CACHE_KEY);
			caheKey = MgrUtils.MD5().getMD5(caheKey);
		}else{
			caheKey = MgrUtils.MD5().getMD5(MgrString.getInstance().getGenerateUrl(url, params));
		}
		ExRequestCallback requestCall = new ExRequestCallback() {
			@Override
			public void onSuccess(InputStream inStream, HashMap<String, String> cookieMap) {
				// The body is read once here, off the handler, so the handler receives finished
				// text and a stream over the same bytes.
				String str = "";
				if(inStream != null){
					byte[] body = MgrUtils.T().getInStream2Bytes(inStream);
					str = new String(body, Charset.forName("UTF-8"));
					inStream = new ByteArrayInputStream(body);
				}
				// If inStream was null, the message carries an empty string and a null stream.
				Message msg = mHandler.obtainMessage();
				msg.what = what;
				msg.arg2 = 0;
				msg.obj = inStream;
				Bundle bundle = new Bundle();
				bundle.putSerializable("cookies", cookieMap);
				bundle.putString("result", str);
				bundle.putBoolean("cache", false);
				bundle.putBoolean("isShow", isShow);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}

			@Override
			public void onError(int statusCode, ExException e) {
				// No cache flag or cookies are set, and the handler relies on statusCode being
				// nonzero to reach its error branch.
				Message msg = mHandler.obtainMessage();
				msg.what = what;
				msg.arg2 = statusCode;
				Bundle bundle = new Bundle();
				bundle.putString("result", e.getMessage());
				bundle.putBoolean("isShow", isShow);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		};
		// Deliver the cached result when one exists instead of hitting the network
		if(isCache && !MgrUtils.String().isEmpty(caheKey)){
			// A cache hit posts the stored string and returns without a network call; an empty
			// stored value falls through to the network.
			String result = MgrUtils.Cache(mContext).getAsString(caheKey);
			if(!MgrUtils.String().isEmpty(result)){
				Message msg = mHandler.obtainMessage();
				msg.what = what;
				msg.arg2 = 0;
				msg.obj = null;
				Bundle bundle = new Bundle();
				bundle.putSerializable("cookies", null);
				bundle.putString("result", result);
				bundle.putBoolean("cache", true);
				bundle.putBoolean("isShow", isShow);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				return;
			}
		}
		if(method == NET_METHOD_GET){
			MgrUtils.Net(mContext).sendAsyncGet(url, params, requestCall);
		}else if(method == NET_METHOD_POST){
			MgrUtils.Net(mContext).sendAsyncPost(url, params, requestCall);
		}else{
			Object entity = paramsNet.get(NetIble.NET_PARAM_OBJECT);
			String cookieStore = (String) paramsNet.get(NetIble.NET_PARAM_COOKIE_STR);
			MgrUtils.Net(mContext).sendAsyncPostWithEnity(url, entity, cookieStore,requestCall);
		}
        
    }
}
