/*
 * Prepares a live recording. onCreate loads Config, registers XPHandler, starts the recording
 * Manager in portrait mode and wires a toggle that picks the front or back camera. Pressing start
 * accepts a title of 1 to 15 characters, shows the progress layout and posts a new chatroom id. A
 * 200 reply saves the title and chatroom id, writes the stream settings into Config and connects
 * Manager. A 1006 reply opens MainActivity, and any other code shows the server's reason. The
 * static activity field exposes the latest instance, and onResume resets the form when the stored
 * view_show flag is "1".
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.com.zalviza.core.Manager;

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
import com.yx.schoolcut.player.Config;
import com.yx.schoolcut.player.XPHandler;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShootingOptionsFragment extends MyBaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.camera_change)
	private ToggleButton camera_change;
	// 摄像头
	@ViewInject(R.id.camera_text)
	private TextView camera_text;
	/**
	 * Because this field is static, every instance shares the layout that was injected last. The
	 * request callbacks show and hide it.
	 */
	@ViewInject(R.id.progress_lay)
	private static LinearLayout progress_lay;

	@ViewInject(R.id.video_title)
	private EditText video_title;

	List<Manager.CameraID> list;
	HttpUtils http = new HttpUtils();

	public static Activity activity;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shooting_options);
		ViewUtils.inject(this);
		activity = this;

		// Lifting StrictMode limits lets blocking disk or network calls made on the main thread
		// run instead of being rejected by the platform's policy.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// XPHandler.register runs before XPHandler.getInstance() is passed to Manager.init below.
		Config.load(this);// 加载资源到内存
		XPHandler.register(this);// 注册消息
		// Setting the selection to the text length moves the cursor after any existing title.
		String text = video_title.getText().toString();
		video_title.setText(text);
		video_title.setSelection(text.length());
		// 初始化云拍
		Manager.init(this, XPHandler.getInstance());
		// A failed forcePortrait is only logged, and initialisation continues.
		if (!Manager.forcePortrait(true)) {
			System.out.println("force portrait record fail");
		}
		// 查询可用的摄像头
		list = Manager.inQuireCameras();

		camera_change.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked selects the back camera, and unchecked selects the front camera.
				if (isChecked) {
					camera_text.setText("后置摄像头");
					Manager.setCameraId(Manager.CameraID.CAMERA_BACK);
				} else {
					camera_text.setText("前置摄像头");
					Manager.setCameraId(Manager.CameraID.CAMERA_FRONT);
				}
			}
		});

	}

	@Override
	@OnClick({ R.id.back, R.id.start_shooting })
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.start_shooting:
			if (Utils.isNotEmpty(video_title.getText().toString())) {
				// length < 16 accepts 15 characters at most: a 15-character title passes, while 16
				// characters shows the limit toast.
				if (video_title.getText().toString().length() < 16) {
					progress_lay.setVisibility(View.VISIBLE);
					// 创建聊天室
					CreateChatRoom();
				} else {
					Toast.makeText(this, "视频标题最多15个字符", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "视频标题不能为空", Toast.LENGTH_LONG).show();
			}
			break;
		}

	}

	/**
	 * Builds chatroomId as the trimmed externalId, an underscore and TransformationTimeTwo of the
	 * current milliseconds. For example, an externalId of "42" gives "42_" followed by that text.
	 * The id is posted as the JSON {"chatroomId": ...} in the form field postparam, with the
	 * stored token in a header. The id is declared final so the callback can save it as
	 * time_stamp.
	 */
	private void CreateChatRoom() {
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		String externalId = Utils.getValue(this, "externalId", "").trim();
		String stamps = String.valueOf(System.currentTimeMillis());
		// 聊天室id
		final String chatroomId = externalId + "_" + Utils.TransformationTimeTwo(stamps);
		hashMap.put("chatroomId", chatroomId);
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		String token = Utils.getValue(this, "token", "");
		params.addHeader("token", token);
		params.addBodyParameter("postparam", str);
		System.out.println("参数:" + str);
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.CREATECHATROOM, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String error) {
						progress_lay.setVisibility(View.GONE);
						Toast.makeText(ShootingOptionsFragment.this, "请检查您的网络", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The progress layout stays visible on a 200 reply and on a JSON error.
						// Only a 1006 reply, any other code or onFailure hide it.
						progress_lay.setVisibility(View.VISIBLE);
						System.out.println(responseInfo.result);
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							if (jsonObject.optInt("resCode") == 200) {

								Utils.saveValue(ShootingOptionsFragment.this,
										"video_title", video_title.getText()
												.toString());
								Utils.saveValue(ShootingOptionsFragment.this,
										"time_stamp", chatroomId);
								// 设置正式和测试环境
								if (Constants.isTest) {

									Config.serviceCode = "YOUR_TEST_SERVICE_CODE";

								} else {
									Config.serviceCode = "YOUR_SERVICE_CODE";
								}
								Config.mvHost = "ps.zhiboyun.com";
								Config.mvPort = "9999";
								Config.save();
								Boolean connected = Manager.connectCloud(
										Config.getVSUrl, Config.netTimeout
												* 1000, Config.serviceCode,
										Config.bufferSize * 1024);
								// The result of connectCloud is only printed and changes nothing
								// on screen.
								System.out.println("网络连接:" + connected);
							} else if (jsonObject.optInt("resCode") == 1006) {
								progress_lay.setVisibility(View.GONE);
								Intent intent = new Intent();
								intent.setClass(ShootingOptionsFragment.this,
										MainActivity.class);
								startActivity(intent);
							} else {
								progress_lay.setVisibility(View.GONE);
								String reason = jsonObject.optString("reason");
								Toast.makeText(ShootingOptionsFragment.this,
										reason, Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		String viewShow = Utils.getValue(this, "view_show", "");
		// A view_show value of "1" clears the title and hides the progress layout each time the
		// screen returns.
		if (Utils.isNotEmpty(viewShow) && viewShow.equals("1")) {
			video_title.setText("");
			progress_lay.setVisibility(View.GONE);
		}

	}
}
