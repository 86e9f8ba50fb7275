/*
 * Runs the phone-and-password sign-in screen and, after a successful login, signs the user into
 * the RongIM chat service. A tap on the login button checks the input, encrypts a JSON payload and
 * posts it with OkHttp, and the asynchronous callback stores the returned session values. It then
 * opens the next screen and calls RequeseRong, which reads those stored values back to fetch a
 * chat token for LoginRong. Errors from the network thread reach the user only through the
 * handler, whose messages with what 1 carry a "reason" string that is shown as a toast.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.yx.schoolcut.base.BaseActivity;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.widget.TitleBar;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/*登陆界面*/
public class LoginActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.pub_title)
	private TitleBar titleBar;
	@ViewInject(R.id.et_name)
	private EditText et_name;
	@ViewInject(R.id.et_pwd)
	private EditText et_pwd;
	@ViewInject(R.id.login)
	private ImageView login;
	@ViewInject(R.id.forget_pwd)
	private TextView forget_pwd;
	@ViewInject(R.id.view_name)
	private View view_name;
	@ViewInject(R.id.view_pwd)
	private View view_pwd;
	/**
	 * Shared xUtils client used only by RequeseRong; the login request builds its own OkHttpClient
	 * on each tap.
	 */
	HttpUtils http=new HttpUtils();
	/**
	 * Holds the data of the last message the handler showed.
	 */
	public  Bundle     bundle  =  null;
	@Override
	protected int exInitLayout() {
		return R.layout.activity_login;
	}
	@Override
	protected void exInitBundle() {
		super.exInitBundle();
	}
	
	@Override
	protected void exInitView() {
		MyApplication.getInstance().addActivity(this);
		titleBar.setTitle("登录", true);
		titleBar.setBack("", true);
		// Both touch listeners return false, so the EditText still handles the touch (focus,
		// cursor) after the underline views are recoloured.
		et_name.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	view_name.setBackgroundResource(R.color.btn_green);
            	view_pwd.setBackgroundResource(R.color.gray);
                return false;
            }
        });
		et_pwd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	view_name.setBackgroundResource(R.color.gray);
            	view_pwd.setBackgroundResource(R.color.btn_green);
                return false;
            }
        });
		
	}
	@Override
	protected void exInitAfter() {
		super.exInitAfter();
	}
	@Override
	@OnClick({R.id.login,R.id.forget_pwd})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.et_name: 
			view_name.setBackgroundResource(R.color.btn_green);
        	view_pwd.setBackgroundResource(R.color.gray);
			break;
		case R.id.et_pwd:
			view_name.setBackgroundResource(R.color.gray);
        	view_pwd.setBackgroundResource(R.color.btn_green);
        	break;
		case R.id.forget_pwd:
			startActivity(new Intent(LoginActivity.this,ForgetPwdActivity.class));
			break;
		case R.id.login:
			// Written on every login tap, before any validation, so it is saved even when the
			// input is rejected.
			Utils.saveValue(getApplicationContext(), "channel","0");
			// Checks run in order: both fields non-empty first, then the user name must pass
			// Utils.isMobile; each failure shows its own toast and sends no request.
			if(Utils.isNotEmpty(et_name.getText().toString())&&Utils.isNotEmpty(et_pwd.getText().toString())){
				if(Utils.isMobile(et_name.getText().toString())){
							try {
								HashMap<String, Object> hashMap=new HashMap<String,Object>();
								hashMap.put("userName", et_name.getText().toString());
								hashMap.put("userPassword", et_pwd.getText().toString());
								// The serial is the current time in milliseconds as a decimal
								// string, so two taps produce different payloads.
								String stamps  = String.valueOf(System.currentTimeMillis());
								hashMap.put("serial",stamps );
								String regId=Utils.getValue(getBaseContext(), "regId", "");
								System.out.println("从极光获取到的id："+regId);
								// Prefers the push registration id saved under "regId"; when that
								// is empty, it falls back to MobileInformation.registrationId.
								if(Utils.isNotEmpty(regId)) {
									hashMap.put("registrationId", regId);
								}else {
									hashMap.put("registrationId", MobileInformation.registrationId);
								}
								Gson gson=new Gson();
								// The whole map is serialised to JSON, 3DES-encrypted and sent as
								// the single form field "postparam"; any exception while building
								// it is caught below and sends nothing.
								String str=DES.encrypt3DES(gson.toJson(hashMap));
								OkHttpClient client=new OkHttpClient();
								RequestBody formBody = new FormEncodingBuilder()
								.add("postparam", str)
								.build();
								// Sends whatever token a previous login stored; on a first run
								// this is the empty default.
								String src = Utils.getValue(getBaseContext(), "token", "");
								Request request = new Request.Builder()
								.url(ScConstants.Global.LOGIN)
								.header("token", src)
								.post(formBody)
								.build();
								client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
									
										@Override
										public void onResponse(Response response) throws IOException {
											try {
												JSONObject jsonObject=new JSONObject(response.body().string());
												System.out.println("登录返回的结果:"+jsonObject.toString());
												// Only resCode 200 counts as success; any other
												// code, including a missing one (optInt gives 0),
												// takes the else branch.
												if (jsonObject.optInt("resCode") == 200) {
													Utils.saveValue(mContext, "username", et_name.getText().toString());
													String token=jsonObject.optJSONObject("content").optString("token");
													Utils.saveValue(LoginActivity.this, "token",token );
													String lastToken=jsonObject.optString("respTime");
													Utils.saveValue(mContext, "lastToken", lastToken);
													// optInt defaults to 0, so a missing externalId is
													// stored as "0"; role is stored the same way, e.g.
													// role 2 becomes "2".
													int externalId=jsonObject.optJSONObject("content").optInt("externalId");
													Utils.saveValue(mContext, "externalId", String.valueOf(externalId));
													Utils.saveValue(mContext, "role", jsonObject.optJSONObject("content").optInt("role")+"");
													// The "first" flag chooses the next screen: true
													// opens PerfectMsgActivity, false or absent opens
													// TabActivity.
													if (jsonObject.optJSONObject("content").optBoolean("first")) {
														startActivity(new Intent(LoginActivity.this,PerfectMsgActivity.class));
													} else {
													startActivity(new Intent(LoginActivity.this,TabActivity.class));
													}
													// Must come after the saves above, because
													// RequeseRong reads "externalId" and "token" back
													// from storage instead of taking them as arguments.
													RequeseRong();
												}else{
													// optString returns an empty string when "reason" is
													// absent, so the toast would then be blank.
													String reason=jsonObject.optString("reason");
													Message msg = new Message();
													msg.what = 1;
													Bundle b = new Bundle();
													b.putString("reason",reason);
													msg.setData(b);
													handler.sendMessage(msg);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Message msg = handler.obtainMessage(1);
												msg.getData().putString("reason", "登录失败");
												handler.sendMessage(msg);
											} 
										}
										@Override
										public void onFailure(Request failedRequest, IOException e) {
											System.out.println("登录请求失败:"+e);
											Message msg = handler.obtainMessage(1);
											msg.getData().putString("reason", "登录失败");
											handler.sendMessage(msg);
										}
									});
							} catch (Exception e) {
								e.printStackTrace();
							}
				}else {
					Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(mContext, "用户名或密码不能为空", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
	/*融云请求*/
	private void RequeseRong() {
		// Unlike the login call, this payload is plain JSON with no encryption, and it carries
		// only the trimmed externalId as "userId".
		RequestParams params=new RequestParams();
		HashMap<String, Object> hashMap=new HashMap<String,Object>();
		String externalId=Utils.getValue(getBaseContext(), "externalId", "").trim();
		System.out.println("externalId"+externalId);
		hashMap.put("userId", externalId);
		Gson gson=new Gson();
		String src = Utils.getValue(getBaseContext(), "token", "");
		params.addHeader("token", src);
		params.addBodyParameter("postparam", gson.toJson(hashMap));
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REGIM, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("请求融云返回的结果:"+responseInfo.result);
				try {
					JSONObject jsonObject=new JSONObject(responseInfo.result);
					// Chat login is attempted only when resCode is 200; any other reply or a parse
					// error is ignored.
					if (jsonObject.optInt("resCode")==200) {
						String token=jsonObject.optJSONObject("content").optString("token");
						LoginRong(token);
					}
				} catch (Exception e) {
				}
			}
		});
		
	}
	private void LoginRong(final String token) {
		// Connects only when the current process name equals the package name, so other processes
		// of the app never open a chat connection.
		if (getApplicationInfo().packageName.equals(MyApplication.getCurProcessName(getApplicationContext()))) {
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userid) {
					// The token is saved only after the connection succeeds.
					Utils.saveValue(getApplicationContext(), "rong_token", token);
					System.out.println("连接融云成功");
					Utils.receiveMessages();
				}
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					System.out.println("连接融云失败,错误码:"+errorCode);
				}
				@Override
				public void onTokenIncorrect() {
					System.out.println("Token 错误，在线上环境下主要是因为 Token 已经过期，您需要向 App Server 重新请求一个新的 Token");
				}
			});
		}
	}
	/**
	 * Created as the activity is constructed, so it runs on that thread's looper and lets the
	 * network callbacks show toasts there; only what 1 is handled.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				bundle  =  msg.getData();
				// Both senders always put "reason" into the message data, so the toast text comes
				// from the server or is the generic failure message.
				String reason=bundle.getString("reason"); 
				Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause below so JPush sees the screen's visibility changes.
		JPushInterface.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
