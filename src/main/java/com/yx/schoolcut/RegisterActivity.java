/*
 * Runs a phone-number sign-up screen. Tapping the code button checks the number, starts a
 * 60-second countdown that locks the button, and posts the number to the verification-code
 * endpoint. Tapping register checks the inputs, turns the credentials, code, timestamp, channel
 * and push registration id into JSON, encrypts it and posts it. On resCode 200 the returned token
 * and externalId are saved with Utils.saveValue. RequeseRong then reads them back to fetch an IM
 * token, which LoginRong uses to connect, while the screen moves to PerfectMsgActivity or
 * TabActivity. All requests go through the one HttpUtils field.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.widget.TitleBar;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends MyBaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.pub_title)
	private TitleBar titleBar;
	@ViewInject(R.id.register)
	private ImageView register;
	@ViewInject(R.id.obtain)
	private LinearLayout obtain;
	@ViewInject(R.id.username)
	private EditText username;
	@ViewInject(R.id.password)
	private EditText password;
	@ViewInject(R.id.num)
	private TextView num;
	@ViewInject(R.id.verification_code)
	private EditText verification_code;
	/**
	 * Underline bars for the three inputs: each input's touch listener in onCreate turns its own
	 * bar green and the other two gray.
	 */
	@ViewInject(R.id.view_code)
	private View view_code;
	@ViewInject(R.id.view_name)
	private View view_name;
	@ViewInject(R.id.view_pwd)
	private View view_pwd;
	/**
	 * Countdown that keeps the code button disabled. A new one is created for each accepted code
	 * request.
	 */
	private MyCount mc;
	/**
	 * The code, register and IM-token requests all share this instance, so the pool and retry
	 * settings applied in onClick also hold for every later request.
	 */
	HttpUtils http = new HttpUtils();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must follow setContentView so the @ViewInject fields and the @OnClick binding find their
		// views. The touch listeners below would otherwise be set on null fields.
		ViewUtils.inject(this);
		MyApplication.getInstance().addActivity(this);
		titleBar.setTitle("注册", true);
		titleBar.setBack("", true);
		username.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view_name.setBackgroundResource(R.color.btn_green);
				view_pwd.setBackgroundResource(R.color.gray);
				view_code.setBackgroundResource(R.color.gray);
				// Returning false leaves the touch unconsumed, so the EditText still takes focus
				// and opens the keyboard after the bar colors change.
				return false;
			}
		});
		password.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view_name.setBackgroundResource(R.color.gray);
				view_pwd.setBackgroundResource(R.color.btn_green);
				view_code.setBackgroundResource(R.color.gray);
				return false;
			}
		});
		verification_code.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view_name.setBackgroundResource(R.color.gray);
				view_pwd.setBackgroundResource(R.color.gray);
				view_code.setBackgroundResource(R.color.btn_green);
				return false;
			}
		});
	}

	@Override
	@OnClick({ R.id.register, R.id.obtain })
	public void onClick(View v) {
		// Both buttons land here. Each branch validates the phone field first and shows a toast
		// instead of sending when the check fails.
		switch (v.getId()) {
		case R.id.obtain:
			if (Utils.isNotEmpty(username.getText().toString())) {
				if (Utils.isMobile(username.getText().toString())) {
					// Disabling the button before sending blocks repeat requests until
					// MyCount.onFinish enables it again when the 60 seconds run out.
					obtain.setEnabled(false);
					obtain.setBackgroundResource(R.drawable.obtain_bg);
					num.setVisibility(View.VISIBLE);
					mc = new MyCount(60000, 1000);// 开启倒计时
					mc.start();
					RequestParams params = new RequestParams();
					try {
						// The raw phone number is the whole postparam value here, not an encrypted
						// JSON map as in registration.
						params.addBodyParameter("postparam",
								username.getText().toString());
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					// One worker thread and zero retries, so a failed code request is never resent
					// automatically. These settings stay on the shared instance for later
					// requests.
					http.configRequestThreadPoolSize(1);
					http.configRequestRetryCount(0);
					http.send(HttpRequest.HttpMethod.POST,
							ScConstants.Global.OBTAIN_CODE, params,
							new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException error,
										String msg) {
								}

								// The response is only logged. The countdown keeps running
								// whatever the server answers.
								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									try {
										JSONObject jsonObject = new JSONObject(
												responseInfo.result);
										System.out.println("获取验证码返回的结果:"
												+ jsonObject.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				} else {
					Toast.makeText(getBaseContext(), "请输入正确手机号",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getBaseContext(), "手机号不能为空",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.register:
			// Written before validation, so channel 0 is stored even when the input checks fail.
			Utils.saveValue(getApplicationContext(), "channel", "0");
			if (Utils.isNotEmpty(username.getText().toString())
					&& Utils.isNotEmpty(password.getText().toString())) {
				if (Utils.isMobile(username.getText().toString())) {
					RequestParams params = new RequestParams();
					Map<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("userName", username.getText().toString());
					hashMap.put("userPassword", password.getText().toString());
					// Current epoch milliseconds, giving a serial that differs between requests
					// sent in different milliseconds.
					String stamps = String.valueOf(System.currentTimeMillis());
					hashMap.put("serial", stamps);
					hashMap.put("code", verification_code.getText().toString());
					// Sent as the integer 0, while the saved preference above holds the string
					// "0".
					hashMap.put("channel", 0);

					// 获取登陆者的极光registrationId
					String registrationId = Utils.getValue(getBaseContext(),
							"regId", "");
					System.out.println("从极光返回的id：" + registrationId);
					// Prefers the id saved under regId and falls back to
					// MobileInformation.registrationId when that string is empty.
					if (Utils.isNotEmpty(registrationId)) {
						hashMap.put("registrationId", registrationId);
					} else {
						hashMap.put("registrationId",
								MobileInformation.registrationId);
					}
					Gson gson = new Gson();
					String sign = null;
					try {
						// Gson serializes the whole map and DES.encrypt3DES turns it into the
						// single postparam value sent to the server.
						sign = DES.encrypt3DES(gson.toJson(hashMap));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					params.addBodyParameter("postparam", sign);
					http.send(HttpRequest.HttpMethod.POST,
							ScConstants.Global.REGISTER, params,
							new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException error,
										String msg) {
									Toast.makeText(getBaseContext(), msg,
											Toast.LENGTH_LONG).show();
								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									try {
										JSONObject jsonObject = new JSONObject(
												responseInfo.result);
										// Only resCode 200 counts as success. Any other code logs
										// the server's reason text and shows it in a toast.
										if (jsonObject
												.optInt("resCode") == 200) {
											Utils.saveValue(
													getBaseContext(),
													"username",
													username.getText()
															.toString());
											// The response's respTime is stored under the key
											// lastToken.
											String lastToken = jsonObject
													.optString("respTime");
											Utils.saveValue(
													getBaseContext(),
													"lastToken",
													lastToken);
											String token = jsonObject
													.optJSONObject("content")
													.optString("token");
											Utils.saveValue(
													getBaseContext(),
													"token",
													token);
											int externalId = jsonObject
													.optJSONObject("content")
													.optInt("externalId");
											// Stored as a string because RequeseRong reads it back
											// through Utils.getValue as the IM userId, so it has
											// to be saved before that call.
											Utils.saveValue(
													getBaseContext(),
													"externalId",
													String.valueOf(externalId));
											// Starts the IM token request without waiting for it.
											// The activity switch below goes ahead at the same
											// time.
											RequeseRong();

											Boolean isFirst = jsonObject
													.optJSONObject("content")
													.optBoolean("first");
											if (isFirst) {
												// Only accounts flagged first get role 1 saved
												// before being sent to PerfectMsgActivity.
												Utils.saveValue(context, "role", "1");
												// 第一次登陆
												startActivity(new Intent(
														RegisterActivity.this,
														PerfectMsgActivity.class));
												// Finishing removes registration from the back
												// stack, so Back does not return here after sign-up.
												finish();
											} else {
												// 不是第一次登陆
												startActivity(new Intent(
														RegisterActivity.this,
														TabActivity.class));
												finish();
											}
										} else {
											String resaon = jsonObject
													.optString("reason");
											System.out.println("注册失败原因:"
													+ resaon);
											Toast.makeText(getBaseContext(),
													resaon, Toast.LENGTH_LONG)
													.show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				} else {
					Toast.makeText(getBaseContext(), "请输入正确手机号",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getBaseContext(), "手机号或密码不能为空",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * 请求融云server
	 */
	private void RequeseRong() {
		RequestParams params = new RequestParams();
		Map<String, Object> hashMap = new HashMap<String, Object>();
		// The trim drops surrounding whitespace. The default of an empty string applies when no
		// externalId was saved.
		String externalId = Utils.getValue(getBaseContext(),
				"externalId", "").trim();
		hashMap.put("userId", externalId);
		Gson gson = new Gson();
		String token = Utils.getValue(getBaseContext(),
				"token", "");
		// The saved login token goes as a header, while this body is plain JSON rather than
		// encrypted.
		params.addHeader("token", token);
		params.addBodyParameter("postparam", gson.toJson(hashMap));
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REGIM, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Only resCode 200 leads to a connection attempt. Other codes and
							// parse errors end the chain without any message.
							if (jsonObject
									.optInt("resCode") == 200) {
								String rong_token = jsonObject.optJSONObject(
										"content").optString("token");
								LoginRong(rong_token);
							}
						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * 登录融云
	 * 
	 * @param rong_token
	 */
	private void LoginRong(final String rong_token) {
		// Connects only in the process whose name equals the package name, so any other process of
		// the app skips the IM connection.
		if (getApplicationInfo().packageName.equals(MyApplication
				.getCurProcessName(getApplicationContext()))) {
			RongIM.connect(rong_token, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userid) {
					// The IM token is saved only after a successful connect, and only then does
					// Utils.receiveMessages run.
					Utils.saveValue(getApplicationContext(),
							"rong_token", rong_token);
					System.out.println("连接融云成功");
					Utils.receiveMessages();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					System.out.println("连接融云失败,错误码:" + errorCode);
				}

				@Override
				public void onTokenIncorrect() {
					System.out
							.println("Token 错误，在线环境下主要是因为 Token 已经过期，您需要向 App Server 重新请求一个新的 Token");
				}
			});
		}
	}

	/**
	 * Inner class, so its callbacks reach obtain and num directly. It is created in onClick on the
	 * UI thread, which lets the callbacks change views.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the clickable code button and hides the seconds label, undoing what onClick
			// set before the request.
			obtain.setEnabled(true);
			obtain.setBackgroundResource(R.drawable.send_code);
			num.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division drops the fraction, so 42500 ms left shows as 42 seconds.
			num.setText("剩余" + String.valueOf(millisUntilFinished / 1000) + "秒");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the activity's resume and pause to JPush, matching onPause below.
		JPushInterface.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
