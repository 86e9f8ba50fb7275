/*
 * Runs the settings screen. The notification, sound and vibration toggles save a "1" or "0" flag
 * through Utils.saveValue and apply it at once. Row clicks open other screens, check for an app
 * update or sign out. The update check reads a version reply, compares versions and, when a newer
 * one exists, shows a dialog whose confirm button starts UpdateService with the download path.
 * Progress reaches the screen only as Handler messages sent through sendMsg. Sign-out empties the
 * lists shared with ConversationListFragment, the stored credentials and the application flags
 * before opening TabActivity.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.service.UpdateService;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.FileCore;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.user_protocol)
	private LinearLayout user_protocol;
	@ViewInject(R.id.perfect_msg)
	private LinearLayout perfect_msg;
	@ViewInject(R.id.help_feedback)
	private LinearLayout help_feedback;
	@ViewInject(R.id.version_update)
	private LinearLayout version_update;
	@ViewInject(R.id.about)
	private LinearLayout about;
	@ViewInject(R.id.sign_out)
	private ImageView sign_out;
	@ViewInject(R.id.notification_alert)
	private ToggleButton notification_alert;

	/**
	 * Holds the update dialog. The close and button listeners reach it through this field, so each
	 * call to showUpdataDialog replaces the reference the listeners will dismiss.
	 */
	private Dialog dialog;
	/**
	 * 进度条对话框
	 */
	private ProgressDialog prodialog = null;
	@ViewInject(R.id.sound)
	private ToggleButton sound;
	@ViewInject(R.id.vibration)
	private ToggleButton vibration;
	AudioManager audioManager;

	private Vibrator vibrator;


	
	/**
	 * Message codes: -1 shows an error toast, 0 sets the maximum, 1 sets the current progress, and
	 * 2 closes the dialog and opens the installer. Codes 0 to 2 all dereference prodialog, so it
	 * must be assigned before any of them are sent.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case -1:
				// The error text is read from the message Bundle under "error", not from arg1, so
				// sendMsg, which only fills what and arg1, cannot deliver a readable -1 message.
				String error = msg.getData().getString("error");
				Toast.makeText(SetActivity.this, error, Toast.LENGTH_SHORT)
						.show();
				break;
			case 0:
				// arg1 here is the total that the later code 1 values count toward.
				prodialog.setMax(msg.arg1);
				break;
			case 1:
				prodialog.setProgress(msg.arg1);
				break;
			case 2:
				// The installer always opens the fixed name schoolcut_app.apk inside
				// FileCore.AppFolder, so the download has to be saved under exactly that path.
				prodialog.dismiss();
				// 下载完成
				Uri fileuri = Uri.fromFile(new File(FileCore.AppFolder
						+ "schoolcut_app.apk"));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(fileuri,
						"application/vnd.android.package-archive");
				startActivity(intent);
				break;
			}
			super.handleMessage(msg);

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		// The activity is registered so that MyApplication.exit, called during sign-out, can
		// include it.
		MyApplication.getInstance().addActivity(this);
		// Injection must come before InitView and the setChecked calls below, because both use
		// @ViewInject fields that stay null until this runs.
		ViewUtils.inject(this);
		InitView();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);


		// A stored "1" checks the toggle, "0" unchecks it, and any other value, including the
		// empty string written at sign-out, checks it. The listener is already attached, so if
		// setChecked changes the state it fires QSwitchChangeListener, which rewrites the flag and
		// resumes or stops push.
		String notification_switch = Utils.getValue(getApplicationContext(),
				"notification_switch", "");
		System.out.println("notification_switch"+notification_switch);
		if (notification_switch.equals("1")) {
			
			notification_alert.setChecked(true);
		
		} else if (notification_switch.equals("0")) {

			notification_alert.setChecked(false);

		}else{

			notification_alert.setChecked(true);
		}
	}

	@SuppressLint("CutPasteId")
	private void InitView() {

		notification_alert
				.setOnCheckedChangeListener(new QSwitchChangeListener());
		
		// RINGER_MODE_NORMAL and RINGER_MODE_SILENT change the device-wide ringer mode, not only
		// this app's sounds.
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					Utils.saveValue(getApplicationContext(), "sound_switch", "1");
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}else{
					Utils.saveValue(getApplicationContext(), "sound_switch", "0");
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);	 
				}				
			}
		});
		
		vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					Utils.saveValue(getApplicationContext(), "vibration_switch", "1");
					// Android reads the array as alternating off and on times in milliseconds:
					// wait 1000, vibrate 10, wait 100, vibrate 1000. A repeat index of -1 plays
					// the pattern once.
					vibrator.vibrate(new long[] {1000,10,100,1000 }, -1);
				}else{
					Utils.saveValue(getApplicationContext(), "vibration_switch", "0");
					vibrator.cancel();
				}
				
			}
		});
		
	}

	/**
	 * Reused by the perfect_msg branch of onClick. The sign-out branch declares its own local
	 * intent instead.
	 */
	Intent intent;
	Bundle bundle;

	@Override
	@OnClick({ R.id.back, R.id.perfect_msg, R.id.help_feedback,
			R.id.version_update, R.id.about, R.id.sign_out, R.id.user_protocol })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.user_protocol:
			dialogUtils.ShowUserprotocol(Constants.user_protocol_url);
			break;
		case R.id.perfect_msg:
			intent = new Intent();
			// PerfectMsgActivity receives the extra "first" with the value "1".
			intent.putExtra("first", "1");
			intent.setClass(this, PerfectMsgActivity.class);
			startActivity(intent);
			break;

		case R.id.help_feedback:
			startActivity(new Intent(this, HelpFeedback.class));
			break;
		case R.id.version_update:
			CheckUpdate();
			break;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		// Logs out of the IM client first, then empties the static lists ConversationListFragment
		// shares. Blanking notification_switch makes the next onCreate fall back to a checked
		// notification toggle.
		case R.id.sign_out:				
			
			RongIMClient.getInstance().logout();
			
			// 推荐关注的
			ConversationListFragment.ConversationList.clear();
			ConversationListFragment.concerinfo_list.clear();
			ConversationListFragment.strangeList.clear();
			Utils.clearData(context);
			Utils.saveValue(this, "avatar", "");
			Utils.saveValue(this, "token", "");
			Utils.saveValue(this,"notification_switch","");

	
			// The statements after exit still run in this same call, so the flags below are reset
			// and TabActivity is started even after exit returns.
			MyApplication.getInstance().exit();
			app.NeedRefreshUserInfo_fragment = false;
			app.NeedRefreshUserInfo_activity = false;
			app.NeedRefreshVideo = false;
			app.isInitUserData = false;
			app.MyUserCard = null;
			// isLogOut stays true so that other screens can read that the session ended.
			app.isLogOut = true;
			Utils.saveValue(this, "externalId", "");
			// 重新回到登录注册页
			Intent intent = new Intent(this, TabActivity.class);

			startActivity(intent);
			break;
		}
	}

	/**
	 * Requests UPADATE/<ClientVersion>/<DeviceType>. Only a JSON body with resCode 200 leads
	 * anywhere: a non-empty newVersion for which compare_version against the installed version
	 * returns a positive value opens the dialog, and otherwise a "latest version" toast appears.
	 * Other resCodes, JSON errors and onFailure show nothing.
	 */
	private void CheckUpdate() {
		AsyncHttpClient client = new AsyncHttpClient();
		String ClientVersion = MobileInformation
				.ClientVersion(getBaseContext());
		String DeviceType = MobileInformation.DeviceType();

		System.out.println("版本更新的url" + ScConstants.Global.UPADATE + "/" + ClientVersion + "/"
				+ DeviceType);

		client.get(ScConstants.Global.UPADATE + "/" + ClientVersion + "/" + DeviceType,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						System.out.println("版本更新返回的结果:" + new String(response));
						try {
							JSONObject jo = new JSONObject(new String(response));
							if (jo.optInt("resCode") == 200) {
								JSONObject job = jo.optJSONObject("content");
								// optString returns "" when the key is missing, so a reply without
								// newVersion ends in the "latest version" toast rather than the
								// dialog.
								String newVersion = job.optString("newVersion");
								// 最新版本
								if (Utils.isNotEmpty(newVersion)) {
									// 新版本路径
									String path = job.optString("path");
									// 更新描述
									String description = job
											.optString("description");
									// 本地版本
									String currentVersion = MobileInformation
											.ClientVersion(getBaseContext());
									if (Utils.compare_version(newVersion, currentVersion) > 0) {
										// /有新版本,进行版本更新
										showUpdataDialog(description, path,
												newVersion);
									} else {
										Toast.makeText(
												SetActivity.this
														.getApplicationContext(),
												"已经是最新版本", Toast.LENGTH_LONG)
												.show();
									}
								}else{
									Toast.makeText(
											SetActivity.this
													.getApplicationContext(),
											"已经是最新版本", Toast.LENGTH_LONG)
											.show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}

				});

	}

	/**
	 * findViewById runs only after setContentView, so the dialog's views exist when they are
	 * looked up. The close icon and the cancel button only dismiss the dialog, while the confirm
	 * button dismisses it and then starts the download.
	 */
	protected void showUpdataDialog(String description, final String path,
			String newVersion) {

		dialog = new Dialog(this, R.style.AsyncTaskDialog);
		dialog.setContentView(R.layout.update_dialog);

		dialog.show();
		ImageView fork = (ImageView) dialog.findViewById(R.id.fork);

		TextView msg = (TextView) dialog.findViewById(R.id.description);

		TextView new_version = (TextView) dialog.findViewById(R.id.new_version);

		Button cancel_updata = (Button) dialog.findViewById(R.id.cancel_updata);

		Button immediate_updates = (Button) dialog
				.findViewById(R.id.immediate_updates);

		new_version.setText(newVersion);

		msg.setText(description);

		fork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		cancel_updata.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		immediate_updates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				downLoadApk(path);
			}
		});

	}

	/**
	 * path comes from optString, so a missing key arrives as "" and starts no service. Otherwise
	 * UpdateService receives the path under the extra "url".
	 */
	protected void downLoadApk(String path) {
		if (!path.equals("")) {

			Intent it_update = new Intent(this, UpdateService.class);
			it_update.putExtra("url", path);
			startService(it_update);

		}
	}

	/**
	 * chmod 777 lets the package installer read the file. If exec fails, the error is only printed
	 * and the install intent is still sent.
	 */
	protected void installApk(File file) {
		try {
			Runtime.getRuntime().exec("chmod 777 " + file.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK opens the installer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Posts the message to handler, which belongs to the thread that built the activity, so
	 * callers on other threads can still update the progress dialog.
	 */
	public void sendMsg(int flag, int value) {
		Message message = new Message();
		message.what = flag;
		message.arg1 = value;
		handler.sendMessage(message);
	}
	
	public void onResume() {
		super.onResume();		
		// Calls into JPushInterface.onResume and onPause are paired across the activity's resume
		// and pause.
		JPushInterface.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	/**
	 * Saves notification_switch and toggles JPush delivery for the whole app: checked resumes
	 * push, unchecked stops it.
	 */
	class QSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
				Utils.saveValue(getApplicationContext(), "notification_switch", "1");
				// 恢复push推送
				JPushInterface.resumePush(getApplicationContext());		
				
			} else {
				Utils.saveValue(getApplicationContext(), "notification_switch", "0");
				// 停止push推送
				JPushInterface.stopPush(getApplicationContext());

			}
		}

	}

}
