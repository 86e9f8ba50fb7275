/*
 * Resets a password by phone number: the user asks for a code by SMS, then sends the new password
 * with that code. The obtain button checks that the number is filled in and passes Utils.isMobile,
 * disables itself, starts a 60-second MyCount whose ticks update num and whose finish enables the
 * button again, then posts the number. Submit checks the number and password, builds a JSON map of
 * userName, newPassword, serial and code, runs it through DES.encrypt3DES and posts it to
 * RESETPWD; resCode 200 opens TabActivity and any other code shows the server's reason. Touch
 * listeners mark which field is in use by colouring its underline view, and JPush is told about
 * resume and pause.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.base.BaseActivity;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.widget.TitleBar;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener {

	@ViewInject(R.id.obtain)
	private LinearLayout obtain;
	
	@ViewInject(R.id.username)
	private EditText username;
	
	@ViewInject(R.id.submit)
	private ImageView submit;
	
	@ViewInject(R.id.new_password)
	private EditText new_password;
	
	@ViewInject(R.id.verification_code)
	private EditText verification_code;
	
	@ViewInject(R.id.pub_title)
	private TitleBar titleBar;
	
	@ViewInject(R.id.num)
	private TextView num;
	
	@ViewInject(R.id.view_name)
	private View view_name;
	
	@ViewInject(R.id.view_pwd)
	private View view_pwd;
	
	@ViewInject(R.id.view_code)
	private View view_code;
	
	/**
	 * One HttpUtils sends both the code request and the reset request.
	 */
	HttpUtils http = new HttpUtils();
	/**
	 * A new countdown is made for each code request; obtain is disabled while it runs, so a second
	 * one can't start until onFinish.
	 */
	private MyCount mc;
	
	@Override
	protected int exInitLayout() {
		// Layout resource given to BaseActivity.
		return R.layout.activity_forget_pwd;
	}
	
	@Override
	protected void exInitBundle() {
		super.exInitBundle();
	}
	
	@Override
	protected void exInitView() {
		super.exInitView();
		MyApplication.getInstance().addActivity(this);
		titleBar.setTitle("忘记密码", true);
		titleBar.setBack("", true);
		
		// The touched field's underline turns green and the other two turn gray; returning false
		// lets the EditText still get the touch for focus and cursor.
		username.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				view_name.setBackgroundResource(R.color.btn_green);
				view_pwd.setBackgroundResource(R.color.gray);
				view_code.setBackgroundResource(R.color.gray);
				return false;
			}
		});
		new_password.setOnTouchListener(new View.OnTouchListener() {
			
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

	@OnClick({R.id.obtain,R.id.submit})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.obtain:
			if (Utils.isNotEmpty(username.getText().toString())) {
				if (Utils.isMobile(username.getText().toString())) {
					// The button is disabled and the countdown started before the request goes
					// out, so the wait runs even if the request fails.
					obtain.setEnabled(false);
					obtain.setBackgroundResource(R.drawable.obtain_bg);
					num.setVisibility(View.VISIBLE);
					// 60000 ms in all with a tick every 1000 ms, so num counts down about one
					// second at a time.
					mc = new MyCount(60000, 1000);
					mc.start();
					RequestParams params = new RequestParams();
					try {
						// The number is sent as typed, not as encrypted JSON like the reset
						// request.
						params.addBodyParameter("postparam", username.getText().toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					} 
					
					http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.OBTAIN_CODE, params,
							new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException arg0,
										String arg1) {

								}

								@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										try {
											JSONObject jsonObject = new JSONObject(responseInfo.result);
											System.out.println("获取验证码返回的结果:"+jsonObject.toString());
										} catch (Exception e) {
											e.printStackTrace();
										}

									}

							});
				} else {
					Toast.makeText(getBaseContext(), "请输入正确手机号", Toast.LENGTH_LONG)
							.show();
				}

			} else {
				Toast.makeText(getBaseContext(), "手机号不能为空", Toast.LENGTH_LONG)
						.show();
			}
			
			break;
		case R.id.submit:
			if (Utils.isNotEmpty(username.getText().toString()) && Utils.isNotEmpty(new_password.getText().toString())) {
				if (Utils.isMobile(username.getText().toString())) {
					RequestParams params = new RequestParams();
					HashMap<String, Object> hashMap=new HashMap<String, Object>();
					hashMap.put("userName", username.getText().toString());
					hashMap.put("newPassword", new_password.getText().toString());
					// Current time in milliseconds, sent as the serial.
					String stamps = String.valueOf(System.currentTimeMillis());
					hashMap.put("serial", stamps);
					hashMap.put("code", verification_code.getText().toString());
					Gson gson=new Gson();
					// If encrypt3DES throws, encrypted stays null and is still added as postparam.
					String encrypted = null;
					try {
						encrypted = DES.encrypt3DES(gson.toJson(hashMap));
					} catch (Exception e) {
						e.printStackTrace();
					} 
					params.addBodyParameter("postparam", encrypted);
					http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.RESETPWD, params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								System.out.println("提交返回的结果:"+jsonObject.toString());
								// On success TabActivity is started; this screen stays open under
								// it.
								if (jsonObject.optInt("resCode")==200) {
									startActivity(new Intent(ForgetPwdActivity.this, TabActivity.class));
								}else {
									// Any other code shows the server's "reason" text as a long
									// toast.
									String resaon=jsonObject.optString("reason");
									System.out.println("注册失败原因:"+resaon);
									Toast.makeText(getBaseContext(), resaon, Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}	
						}
					});
				} else {
					Toast.makeText(getBaseContext(), "请输入正确手机号", Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(getBaseContext(), "手机号或密码不能为空", Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Cooldown timer for the obtain button; it runs on the views of the enclosing activity.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public void onFinish() {
			obtain.setEnabled(true);
			obtain.setBackgroundResource(R.drawable.send_code);
			num.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division: 42300 ms left shows 42 seconds.
			num.setText("剩余"+String.valueOf(millisUntilFinished / 1000)+"秒");
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the touch is not consumed.
		return false;
	}
	
		public void onResume() {
			super.onResume();
			// JPush is told about every resume and pause of this screen.
			JPushInterface.onResume(this);
		}
		
		
		public void onPause() {
			super.onPause();
			JPushInterface.onPause(this);
		}
}
