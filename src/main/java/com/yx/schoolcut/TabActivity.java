/*
 * Hosts the app's bottom tab bar and swaps the home, activity, conversation and personal fragments
 * in one content area, sending the shoot button and the login-only tabs to other activities. On
 * creation it fetches client config, reports device data when a token exists, checks for a newer
 * version and sets up the unread red dot. Share results from ShareSDK and OkHttp callbacks reach
 * the UI only as numbered messages to the handler, which shows toasts. Login state is read fresh
 * from the saved "token" value at each check, and currentFragment always names the fragment that
 * is visible.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.yx.schoolcut.base.MyFragmentActivity;
import com.yx.schoolcut.entity.Share;
import com.yx.schoolcut.service.UpdateService;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants.Global;
import com.yx.schoolcut.utils.Utils;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabActivity extends MyFragmentActivity implements
		OnClickListener,PlatformActionListener,com.squareup.okhttp.Callback{
	/**
	 * Refreshed from the saved "token" value in both onCreate and onResume, so a login or logout
	 * made in another screen shows here after returning.
	 */
	public static String real_token = "";
	/**
	 * Shared client used only by AccessMobileData; Confing and CheckUpdate build their own
	 * clients.
	 */
	HttpUtils	http	= new HttpUtils();
	// 底边part
	@ViewInject(R.id.home) private ImageView home;		// 首页
	@ViewInject(R.id.active) private ImageView active;	// 活动
	@ViewInject(R.id.msg) private ImageView msg;		// 消息
	@ViewInject(R.id.personal_homepage) private ImageView personal_homepage;	// 个人主页
	@ViewInject(R.id.shooting) private ImageView shooting;		//发布视频
	/**
	 * Static so the static Point method can reach the red-dot view without an activity reference;
	 * it stays null until ViewUtils.inject runs, hence the null checks in Point.
	 */
	@ViewInject(R.id.no_reading) private static LinearLayout no_reading;
	// 底边part
	// 中间frament,根据底边part跳转
	private FragmentManager fm = null;
	Fragment homeFragment = null;
	Fragment activityFragment = null;
	Fragment conversationFragment = null;
	Fragment personalFragment = null;
	/**
	 * The fragment now shown in R.id.content; addOrShowFragment hides it before showing another,
	 * so it must match what is on screen.
	 */
	private Fragment currentFragment;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means the first
	 * press always shows it.
	 */
	private long exitTime = 0;
	/**
	 * Built on the thread that creates the activity, so share and download callbacks, which may
	 * run on other threads, post here and the toasts appear on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler	handler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes: 0 is a failed update download, 3 a cancelled share, 4 a successful share, 5 a
			// failed share; any other code is ignored.
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG)
				.show();
				break;
			case 3:
				Toast.makeText(TabActivity.this, "取消分享", Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(TabActivity.this, "分享成功", Toast.LENGTH_LONG).show();
				break;
			case 5:
				Toast.makeText(TabActivity.this, "分享失败", Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}

	};
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first one right after onCreate, so other screens see
		// the current token.
		real_token = Utils.getValue(TabActivity.this,"token","");
		// Constants.isFromWEB and Constants.LiveBundle are set outside this class; when the flag
		// is set, each resume opens WebActivity with that bundle.
		if (Constants.isFromWEB) {
			Intent	it = new Intent(activity, WebActivity.class);
			it.putExtras(Constants.LiveBundle);
			startActivity(it);
		}

		// The flag is cleared before the login screen opens, so a logout sends the user to
		// MainActivity only once.
		if(app.isLogOut){
			app.isLogOut=false;
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Kept as a field so the click listeners created in showUpdataDialog can dismiss the same
	 * dialog.
	 */
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_fragment);
		// Must run before any use of home, msg or no_reading, which are null until injected.
		ViewUtils.inject(this);
		LogUtils.showLog(context, "onCreate");
		activity = this;
		MyApplication.getInstance().addActivity(this);
		// Registered here and unregistered in onDestroy, so Share events arrive only while this
		// activity exists.
		EventBus.getDefault().register(this);
			real_token = Utils.getValue(TabActivity.this,"token","");
		// Fire-and-forget request; its saved values such as video_share and share_pic are read
		// later by ShareDialog.
		Confing();

		//获取token,如有在个人信息首页，是没有token的，登陆了之后，就有token了
		if(Utils.isNotEmpty(real_token)){
			// 极光推动启用
			JPushInterface.resumePush(getApplicationContext());
			// 上传手机数据
			String str = Utils.getValue(getApplicationContext(),"externalId","").trim();
			// An empty externalId gives 0; otherwise the trimmed text is parsed as an int, e.g. "
			// 57 " becomes 57.
			int userId = Utils.isNotEmpty(str) ? Integer.parseInt(str) : 0;
			if(Utils.isNotEmpty(userId)){
				AccessMobileData(userId);
			}
		}
		// 检验更新
		CheckUpdate();

		// Home is the only tab created up front; the other tab fragments are built on first click.
		if (homeFragment == null)
			homeFragment = new HomeFragment();
		// Adds home directly instead of through addOrShowFragment, because there is no current
		// fragment yet to hide.
		if (!homeFragment.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, homeFragment).commit();
			currentFragment = homeFragment;
		}
		home.setImageResource(R.drawable.home_two);
        // Needs the injected no_reading view, so it must stay after ViewUtils.inject.
        Point();

	}
	/**
	 * Does not call super, so no view or fragment state is put in the bundle when the system saves
	 * this activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Set in onCreate and used by onResume as the Context for opening WebActivity.
	 */
	public static TabActivity activity;

	// 红点变化
	public static void Point(){
		// Does nothing when there is no token or the RongIM client is missing, so the dot keeps
		// its last visibility in those cases.
		String token_one = Utils.getValue(context,"token","");
		if(Utils.isNotEmpty(token_one)){
			if(RongIM.getInstance() != null &&
					RongIM.getInstance().getRongIMClient() != null){
				int no_read = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
				String system_msg = Utils.getValue(context,"system_msg","");
				// Shown if there are chat messages still unread or a system message is flagged
				// "1"; e.g. 0 unread with system_msg "1" still shows the dot, and only 0 unread
				// with any other value hides it.
				if(no_read > 0 || system_msg.equals("1")){
					if(no_reading != null){
						no_reading.setVisibility(View.VISIBLE);
					}
				}else{
					if(no_reading != null){
						no_reading.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * EventBus calls this on the main thread, so Point can change view visibility directly.
	 */
	public void onEventMainThread(Share event){
			if(event.getShare().equals("1")){
				Point();
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; requestCode 0 returns to the home tab, 4 to the
		// personal tab, any other code is ignored.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case 0:
					System.out.println("跳转到首页");
					// The "share" extra is read only after the home tab is shown; the popup opens
					// on top of it when the value is "1".
					String share = data.getStringExtra("share");
					change_home(0);
					if(share.equals("1")){
						ShareDialog();
					}
					break;
				case 4:
					System.out.println("跳转到个人主页");
					change_personal();
					break;
				default:
					break;
			}
		}
	}


	// 视频分享
	private void ShareDialog() {
		// Builds a bottom popup whose three buttons share one video through Weibo, WeChat friends
		// or WeChat Moments; results come back to this activity's PlatformActionListener methods.
		View view = LayoutInflater.from(TabActivity.this).inflate(R.layout.share_dialog, null);
		LinearLayout sinaweibo = (LinearLayout) view.findViewById(R.id.sinaweibo);
		LinearLayout wechat = (LinearLayout) view.findViewById(R.id.wechat);
		LinearLayout wechatmoments = (LinearLayout) view.findViewById(R.id.wechatmoments);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		// 宽度充满屏幕，显示在底部
		final PopupWindow pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,false);
		pop.setContentView(view);
		// The background drawable together with outside-touchable lets a tap outside the popup
		// close it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setTouchable(true);
		pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);

		// 获取保存的分享信息
		final String title = Utils.getValue(TabActivity.this,"video_title","");
		final String network_avatar = Utils.getValue(TabActivity.this,"network_avatar","");
		final String video_share = Utils.getValue(TabActivity.this,"video_share","");
		final String groupId = Utils.getValue(TabActivity.this,"time_stamp","");
		// Values saved earlier: video_share by Confing, the others elsewhere; e.g. video_share "S"
		// and time_stamp "42" give "S?groupId=42".
		final String url = video_share + "?groupId="+groupId;
		System.out.println(url);
		// 分享到新浪微博
		sinaweibo.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ShareParams sp = new ShareParams();
				// Weibo gets the link inside the text, while the WeChat targets below carry it
				// through setUrl as a web page share.
				sp.setText("我在丝瓜咖上面看的节目，挺不错哦，分享给您哦"+url);
				if (Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}else{
					String share_pic = Utils.getValue(TabActivity.this,"share_pic","");
					sp.setImageUrl(share_pic);
				}
				Platform weibo = ShareSDK.getPlatform(TabActivity.this, SinaWeibo.NAME);
				weibo.SSOSetting(true);
				weibo.setPlatformActionListener(TabActivity.this);
				weibo.share(sp);

			}
		});
		// 分享到微信好友
		wechat.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				ShareParams sp = new ShareParams();
				sp.setTitle(title);
				sp.setText("我在丝瓜咖上面看的节目，挺不错哦，分享给您哦");
				sp.setUrl(url);
				if (Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}else{
					String share_pic = Utils.getValue(TabActivity.this,"share_pic","");
					sp.setImageUrl(share_pic);
				}

				// Webpage type makes WeChat show the title, text, image and url as a link card.
				sp.setShareType(Platform.SHARE_WEBPAGE);
				Platform we = ShareSDK.getPlatform(TabActivity.this, Wechat.NAME);
				we.setPlatformActionListener(TabActivity.this);
				we.share(sp);
				pop.dismiss();

			}
		});
		// 分享到朋友圈
		wechatmoments.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				ShareParams sp = new ShareParams();
				sp.setTitle(title);
				sp.setText("我在丝瓜咖上面看的节目，挺不错哦，分享给您哦");
				sp.setUrl(url);
				if (Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}else{
					String share_pic = Utils.getValue(TabActivity.this,"share_pic","");
					sp.setImageUrl(share_pic);
				}
				sp.setShareType(Platform.SHARE_WEBPAGE);
				Platform wechatmoments = ShareSDK.getPlatform(TabActivity.this, WechatMoments.NAME);
				wechatmoments.setPlatformActionListener(TabActivity.this);
				wechatmoments.share(sp);
				pop.dismiss();

			}
		});
		// 取消
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				// Closing through cancel gives the same "share cancelled" toast as a cancel
				// reported by the platform.
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		});
	}


	// 检验更新
	private void CheckUpdate() {
		//请求网络
		AsyncHttpClient client = new AsyncHttpClient();
		String ClientVersion = MobileInformation.ClientVersion(getBaseContext());
		String DeviceType= MobileInformation.DeviceType();
		System.out.println("版本更新的url"+Global.UPADATE+"/"+ClientVersion+"/"+DeviceType);
		// The request path is the update base plus the client version and device type, each after
		// a slash; a failed request is ignored and no dialog appears.
		client.get(Global.UPADATE+"/"+ClientVersion+"/"+DeviceType, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				System.out.println("版本更新返回的结果:"+new String(response));
				try {
					JSONObject jo = new JSONObject(new String(response));
					// Only resCode 200 with a non-empty newVersion is acted on; any other reply,
					// or unparsable JSON, shows nothing.
					if(jo.optInt("resCode") == 200){
						JSONObject job = jo.optJSONObject("content");
						String newVersion = job.optString("newVersion");
						if(Utils.isNotEmpty(newVersion)){
							String path = job.optString("path");
							String description = job.optString("description");
							// 本地apk文件版本号
							String currentVersion = MobileInformation.ClientVersion(getBaseContext());
							// A positive result from compare_version is taken to mean the server's
							// version is newer, and only then is the dialog offered.
							if(Utils.compare_version(newVersion, currentVersion) > 0){
								showUpdataDialog(description,path,newVersion);
							}
						}
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] arg1, byte[] arg2,
								  Throwable arg3) {

			}
		});
	}
	// 显示版本更新的dialog
	protected void showUpdataDialog(String description, final String path,String newVersion) {
		// 布局
		dialog = new Dialog(TabActivity.this,R.style.AsyncTaskDialog);
		// The dialog is shown before its views are looked up and filled; the close icon and cancel
		// button both just dismiss, with no other effect.
		dialog.setContentView(R.layout.update_dialog);
		dialog.show();
		// 实例化控件
		ImageView fork = (ImageView) dialog.findViewById(R.id.fork);
		TextView msg = (TextView) dialog.findViewById(R.id.description);
		TextView new_version = (TextView) dialog.findViewById(R.id.new_version);
		Button cancel_updata = (Button) dialog.findViewById(R.id.cancel_updata);
		Button immediate_updates = (Button) dialog.findViewById(R.id.immediate_updates);
		// 正文显示
		new_version.setText(newVersion);
		msg.setText(description);
		// 点击事件
		fork.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 取消
		cancel_updata.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 立即更新
		immediate_updates.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				downLoadApk(path);
			}
		});
	}
	// 下载新版本apk
	protected void downLoadApk(final String path) {
		// An empty path means nothing is downloaded; otherwise UpdateService receives the address
		// as the "url" extra.
		if(!path.equals("")){
			// 使用服务下载
			Intent it_update = new Intent(TabActivity.this,UpdateService.class);
			it_update.putExtra("url", path);
			startService(it_update);
		}
	}
	// 安装apk文件
	protected void installApk(File file) {
		//加读权限
		file.setReadable(true, false);
		//隐式意图
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// 单独开启一个任务栈
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://"+file.getAbsolutePath()), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 请求后台，获取客户端配置（图片前后缀、分享地址等）
	private void Confing() {
		// 1.创建HTTPUtils
		HttpUtils http = new HttpUtils();
		// 2.发送请求
		http.send(HttpMethod.GET, Global.CONF, new RequestCallBack<String>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}
			@Override
			public void onStart() {

			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				System.out.println("配置客户端返回的结果:"+responseInfo.result);
				try {
					org.json.JSONObject jsonObject = new org.json.JSONObject(responseInfo.result);
					// Only resCode 200 is processed; each contentList entry is a target name and
					// value, and only four known targets are saved under the same names.
					if (jsonObject.optInt("resCode") == 200) {
						JSONArray ja = jsonObject.optJSONArray("contentList");
						for (int i = 0; i < ja.length(); i++) {
							org.json.JSONObject jo = (org.json.JSONObject) ja.opt(i);

							// Entries with any other target are skipped, so new server keys have
							// no effect until a branch is added here.
							String target = jo.optString("target");
							// 图片头缀
							if (target.equals("pic_prefix")) {
								String pic_prefix = jo.optString("value");
								Utils.saveValue(TabActivity.this.getApplicationContext(),"pic_prefix",pic_prefix);
							}
							// 图片尾缀
							else if (target.equals("pic_suffix")) {
								String pic_suffix = jo.optString("value");
								Utils.saveValue(TabActivity.this.getApplicationContext(),"pic_suffix",pic_suffix);
							}
							// 视频分享
							else if (target.equals("video_share")) {
								String video_share = jo.optString("value");
								Utils.saveValue(TabActivity.this.getApplicationContext(),"video_share",video_share);
							}
							// 分享默认图片
							else if (target.equals("share_pic")) {
								String share_pic = jo.optString("value");
								Utils.saveValue(TabActivity.this.getApplicationContext(),"share_pic",share_pic);
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}


	// 上传手机信息
	private void AccessMobileData(int userId) {
		// The device data is sent as one value: the map becomes JSON through Gson, that JSON is
		// encrypted with DES.encrypt3DES, and the result goes in the "postparam" body field with
		// the token in the header.
		RequestParams params = new RequestParams();
		// 准备请求参数
		HashMap<String,Object> hashMap = new HashMap<String,Object>();
		hashMap.put("userId",userId);
		hashMap.put("deviceType", MobileInformation.DeviceType());
		hashMap.put("osType", MobileInformation.SystemVersion());
		hashMap.put("network", MobileInformation.NetworkType(TabActivity.this));
		hashMap.put("deviceId", MobileInformation.IMEI(TabActivity.this));
		hashMap.put("clientVersion", MobileInformation.ClientVersion(TabActivity.this));
		// splashId is always sent as 0 from here.
		hashMap.put("splashId",0);
		// 加密
		Gson gson = new Gson();
		String encryptedParams = DES.encrypt3DES(gson.toJson(hashMap));
		System.out.println("获取手机信息:"+gson.toJson(hashMap));
		//添加固定参数,请求头数据
		String token = Utils.getValue(getBaseContext(),"token","");
		params.addHeader("token", token);
		//添加加密后的请求参数
		params.addBodyParameter("postparam", encryptedParams);
		// 发送请求,POST
		http.send(HttpMethod.POST, Global.DEVICE, params,new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String error) {
				System.out.println("上传手机信息失败:"+error);
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("上传手机信息返回的结果:"+responseInfo.result);
			}
		});
	}

	@Override
	@Nullable
	public View onCreateView(String name, @NonNull Context context,
			@NonNull AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Each tab fragment is added once and afterwards only hidden or shown, so a tab keeps its
	 * state while the user switches away.
	 */
	private void addOrShowFragment(FragmentTransaction transaction,
			Fragment fragment) {
		// Clicking the tab already shown leaves the transaction uncommitted and changes nothing.
		if (currentFragment == fragment)
			return;
		if (!fragment.isAdded()) { // 如果fragment没有被添加过
			transaction.hide(currentFragment).add(R.id.content, fragment)
					.commit();
		} else {
			transaction.hide(currentFragment).show(fragment).commit();
		}
		// Updated after the commit call so the next switch hides this fragment.
		currentFragment = fragment;
	}

	/**
	 * shareFlag 1 attaches a "share" argument to the home fragment; the calls shown pass 0, so no
	 * argument is set.
	 */
	private void change_home(int shareFlag) {
		home.setImageResource(R.drawable.home_two);
		active.setImageResource(R.drawable.active_one);
		msg.setImageResource(R.drawable.msg_one);
		personal_homepage.setImageResource(R.drawable.personal_homepage_one);
		if (homeFragment == null)
			homeFragment = new HomeFragment();

		if(shareFlag == 1){
			Bundle bundle = new Bundle();
			bundle.putString("share", "share");
			homeFragment.setArguments(bundle);
		}
		addOrShowFragment(getSupportFragmentManager().beginTransaction(),
				homeFragment);
		currentFragment = homeFragment;
	}

	private void change_activity() {
		home.setImageResource(R.drawable.home_one);
		active.setImageResource(R.drawable.active_two);
		msg.setImageResource(R.drawable.msg_one);
		personal_homepage.setImageResource(R.drawable.personal_homepage_one);
		if (activityFragment == null)
			activityFragment = new ActivityFragment();
		addOrShowFragment(getSupportFragmentManager().beginTransaction(),
				activityFragment);
		currentFragment = activityFragment;
	}

	/**
	 * Only resets the tab icons and opens ShootingOptionsFragment as an activity; currentFragment
	 * stays the same, so the content area does not change.
	 */
	private void change_shooting() {
		home.setImageResource(R.drawable.home_one);
		active.setImageResource(R.drawable.active_one);
		msg.setImageResource(R.drawable.msg_one);
		personal_homepage.setImageResource(R.drawable.personal_homepage_one);
		startActivity(new Intent(TabActivity.this,ShootingOptionsFragment.class));
	}

	private void change_msg() {
		home.setImageResource(R.drawable.home_one);
		active.setImageResource(R.drawable.active_one);
		msg.setImageResource(R.drawable.msg_two);
		personal_homepage.setImageResource(R.drawable.personal_homepage_one);
		if (conversationFragment == null)
			conversationFragment = new ConversationListFragment();
		addOrShowFragment(getSupportFragmentManager().beginTransaction(),
				conversationFragment);
		currentFragment = conversationFragment;
	}

	public void change_personal() {
		home.setImageResource(R.drawable.home_one);
		active.setImageResource(R.drawable.active_one);
		msg.setImageResource(R.drawable.msg_one);
		personal_homepage.setImageResource(R.drawable.personal_homepage_two);
		if (personalFragment == null)
			personalFragment = new UserHomeFragment();
		addOrShowFragment(getSupportFragmentManager().beginTransaction(),
				personalFragment);
		currentFragment = personalFragment;
	}

	/**
	 * Home and activity tabs open without login; shoot, message and personal tabs need a saved
	 * token, and without one they open MainActivity with sign_out "0".
	 */
	@OnClick({ R.id.home/* 首页 */, R.id.active/* 活动 */, R.id.msg/* 消息 */,R.id.shooting/* 发布 */,R.id.personal_homepage/* 个人 */, })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home:
			change_home(0);
			break;
		case R.id.active:
			change_activity();
			break;
		case R.id.shooting:
			String token = Utils.getValue(TabActivity.this,"token","");
			if(Utils.isNotEmpty(token)){
				// 发布视频
				change_shooting();
			}else{
				//跳转到登录页
				Intent intent = new Intent(this,MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sign_out","0");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.msg:
			 String token_one = Utils.getValue(TabActivity.this,"token","");
			//检验是否有token, 没有就去登陆页面,有就停留在当前页面个
			if(Utils.isNotEmpty(token_one)){ // 消息
                change_msg();
			}else{ //跳转到登录页
				Intent intent = new Intent(this,MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sign_out","0");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		case R.id.personal_homepage:
			String token_two = Utils.getValue(TabActivity.this,"token","");
			//检验是否有token, 没有就去登陆页面,有就停留在当前页面个
			if(Utils.isNotEmpty(token_two)){ // 个人
				change_personal();
			}else{ //跳转到登录页面
				Intent intent = new Intent(this,MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("sign_out","0");
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate so EventBus drops its reference to this
		// activity.
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Any back event other than key-up is handled here and never passed to super, so back never
	 * closes just this screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() != KeyEvent.ACTION_UP) {
			// Two presses within 2000 ms exit; e.g. a press at 10000 shows the toast and records
			// 10000, a press at 11500 is 1500 ms later and exits the app, while one at 12500 would
			// only show the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				MyApplication.getInstance().exit();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * ShareSDK reports results here; each maps to a handler code so the toast is shown on the UI
	 * thread.
	 */
	@Override
	public void onCancel(Platform platform, int arg1) {
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
		Message msg = new Message();
		msg.what = 4;
		handler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable arg2) {
		Message msg = new Message();
		msg.what = 5;
		handler.sendMessage(msg);
	}
	/**
	 * Part of the OkHttp callback; a request failure shows the same "share failed" toast as code 5
	 * from onError.
	 */
	@Override
	public void onFailure(Request request, IOException e) {
		Message msg = new Message();
		msg.what = 5;
		handler.sendMessage(msg);
	}
	/**
	 * A response is received but not used.
	 */
	@Override
	public void onResponse(Response arg0) throws IOException {

	}
}
