/*
 * Plays a video from the intent's data URI or its PATH extra on a full-screen Player surface, and
 * for a live room (state 1) adds a chat room, an audience strip, a like counter, share and report
 * actions on top. onCreate reads the extras, sets orientation, builds the handler that gets Player
 * events and the class's own codes, then starts the Player and the CheckThread that sends likes in
 * batches. Chat goes through RongIM: SendMsg posts text, and onEventMainThread takes each
 * CharRoomEvent from EventBus, turning join and quit notices into changes to userList and the
 * viewer count. Leaving the room mostly runs through code 0 on the handler into sign_out, which
 * announces the quit, reports the exit, quits the room and finishes. The wake lock is held and the
 * player runs only between onResume and onPause.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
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
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.yx.schoolcut.adapter.CustomArrayAdapter;
import com.yx.schoolcut.adapter.LiveChatAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.ChatRoom;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.rong.CharRoomEvent;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.DlgInterface;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.SystemUtils;
import com.yx.schoolcut.utils.ToastUtils;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import de.greenrobot.event.EventBus;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.garnebex.player.Player;
import org.garnebex.player.Surface;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoPlayer extends MyBaseActivity implements GestureDetector.OnGestureListener,
		View.OnClickListener, PlatformActionListener, Handler.Callback {


		/**
		 * Loading artwork, chosen in onCreate by screenType and hidden once the Player reports
		 * MSG_OPEN_OK.
		 */
		@ViewInject(R.id.load)
		private ImageView load;
		/**
		 * Arrow that shows or hides report, share and chat together; onClick reads chat's
		 * visibility to decide which way to switch.
		 */
		@ViewInject(R.id.right)
		private ImageView right;
		@ViewInject(R.id.chat)
		private ImageView chat;
		/**
		 * Tapping it toggles the horizontal audience list and lay_one between VISIBLE and
		 * INVISIBLE.
		 */
		@ViewInject(R.id.Audience_area)
		private LinearLayout Audience_area;
		@ViewInject(R.id.all)
		private RelativeLayout all;
		
		/**
		 * Row swapped with bottom: shown while the keyboard is down, hidden while it is up.
		 */
		@ViewInject(R.id.lay_one)
		private LinearLayout lay_one;
		/**
		 * Input bar with the text field and send button; the layout listener in onCreate shows it
		 * and sets its margin when the keyboard opens.
		 */
		@ViewInject(R.id.bottom)
		private RelativeLayout bottom;
		@ViewInject(R.id.report)
		private ImageView report;
		@ViewInject(R.id.share)
		private ImageView share;
		@ViewInject(R.id.avatar)
		private CircleImageView avatar;
		@ViewInject(R.id.edittext)
		private EditText edittext;

		/**
		 * Injected from the same id as bottom, so it holds the same view object.
		 */
		@ViewInject(R.id.bottom)
		private RelativeLayout bottom_lay;
		@ViewInject(R.id.send)
		private Button send;

		@ViewInject(R.id.quit_playing)
		private ImageView quit_playing;
		@ViewInject(R.id.Information_Bar)
		private LinearLayout Information_Bar;
		/**
		 * Like button; hidden in onCreate when the token, including the default_token fallback, is
		 * empty.
		 */
		@ViewInject(R.id.praise_area)
		private RelativeLayout praise_area;
		@ViewInject(R.id.praise_number)
		private TextView praise_number;

		private String TAG = "DemoPlayer";
		/**
		 * Created in newPlayer during onCreate; onPause, onResume, onDestroy and sign_out call it
		 * without a null check, so newPlayer must have run first.
		 */
		private Player player = null;
		private String fileName;
		private Handler handler;
		private int totalDuration = 0;
		private SeekUpdater seekUpdater = null;
		private GestureDetector gestureDetector = null;

		Dialog dialog;
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		HttpUtils http = new HttpUtils();
		List<ChatRoom> chatList = new ArrayList<ChatRoom>();
		/**
		 * Room mode from the extras: 1 turns on chat, audience and join notices, 3 hides the
		 * audience views, and 0 stays when the screen was opened from a URI.
		 */
		int state = 0;
		/**
		 * 1 asks for landscape and 2 for portrait; also passed to the confirm dialogs and used to
		 * size the user card dialog.
		 */
		int screenType = 0;
		private ListView listview;
		LiveChatAdapter adapter;
		CustomArrayAdapter customAdapter;
		int audience = 0;
		int isPraised;
		/**
		 * Login token read in onCreate, falling back to default_token; sent as a header on card,
		 * follow and report requests and decides whether audience taps open a card.
		 */
		String token = "";

		/**
		 * Broadcaster's id: tapping the avatar opens this user's card, or leaves with code 4 if it
		 * matches the signed-in externalId, and it goes out with each like batch.
		 */
		int liveUserId;
		FrameLayout frameContainer;
		private String hashed_id;
		/**
		 * RongIM chat room target; SendMsg posts to it, sign_out quits it, and incoming messages
		 * with another target are ignored.
		 */
		private String chatroomId;
		/**
		 * Broadcaster's head picture URL, used for the avatar and as the first choice of share
		 * image.
		 */
		String pic = "";
		private TextView lookNum;

		UserInfo user;
		String share_videotitle = "";
		/**
		 * Follow state of the user on the open card: 0 not followed, 1 followed; set from each
		 * card response and flipped by the follow button.
		 */
		int followState;

		private String home;
		private HorizontalListView mHlvCustomList;
		int videoId = 0;

		/**
		 * Pixel threshold for keyboard detection; a visible-frame shortfall above it counts as an
		 * open keyboard.
		 */
		private int statusBarHeight;
		
		private boolean isShowKeyboard;
		/**
		 * Measured once, on the first layout pass that shows a keyboard, as the shortfall minus
		 * the status bar height.
		 */
		private int keyboardHeight;

		/**
		 * Set from the signed-in user's card by GetNowUserMsg and placed into the join and quit
		 * notices.
		 */
		String nickName;
		
		/**
		 * Full wake lock created in onCreate, acquired in onResume and released in onPause, so the
		 * screen stays on only while the player is in front.
		 */
		PowerManager powerManager = null;  
	    PowerManager.WakeLock wakeLock = null; 

	    Bitmap loading = null;
	    
	    Bitmap loading_two = null;

	    Surface surface = null;

	    /**
	     * Seek position is duration / 1000 * progress, so progress is read in thousandths of the
	     * length: duration 120000 ms and progress 500 give 120 * 500 = 60000 ms. The division
	     * comes first, so any part of the duration below 1000 ms is dropped.
	     */
	    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if (player != null) {
					int totalTime = player.getDuration();
					int seekTo = totalTime / 1000 * progress;
					player.seekTo(seekTo);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		};
	    
		/**
		 * Looks up the framework's status_bar_height dimension id through reflection and turns it
		 * into pixels through the context's resources. Any exception on the way is printed and 0
		 * comes back, and with 0 the keyboard check treats any visible-frame shortfall as an open
		 * keyboard.
		 */
		public static int getStatusBarHeight(Context context)
		{
			int statusBarHeight = 0;
			try
			{
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(x);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return statusBarHeight;
		}
	    
	    
		/**
		 * The order here matters: orientation is requested before setContentView, ViewUtils.inject
		 * runs before any injected view is touched, the handler exists before newPlayer hands it
		 * to the Player, and newPlayer assigns frameContainer before the layout listener is
		 * attached to it.
		 */
		@SuppressLint("NewApi") @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// A data URI takes precedence, and then no extras are read at all, so state,
			// screenType, chatroomId and the rest keep their defaults.
			Uri tmpUri = getIntent().getData();
			if (tmpUri != null) {
				fileName = tmpUri.getPath();
			}
			else {
				Bundle bundle = getIntent().getExtras();
				if(bundle != null){
					fileName = bundle.getString("PATH");
					share_videotitle = bundle.getString("TITLE");
					hashed_id = bundle.getString("hashed_id");
					chatroomId = bundle.getString("chatroomId");
					liveUserId = bundle.getInt("liveUserId");					
					// Starting like count, shown at once by SetPraiseCount.
					likeCount = bundle.getInt("likeCount");					
					
					state = bundle.getInt("state");
					screenType = bundle.getInt("screenType");
					audience = bundle.getInt("audience");
					isPraised = bundle.getInt("isPraised");
					videoId = bundle.getInt("liveId");
					userList.clear();
					// Replaces the list with the one from the extras. When the extra is missing the
					// empty list stays, so joins still have a list to add to.
					if (bundle.getSerializable("audienceList") != null) {
						userList = (ArrayList<UserInfo>) bundle.getSerializable("audienceList");
					}
					pic = bundle.getString("pic");
				}
			}
			
			// Computed once and kept for the keyboard check in the layout listener.
			statusBarHeight = getStatusBarHeight(getApplicationContext());
			

			System.out.println("screenType:"+screenType);
			// Any other screenType leaves orientation to the system.
			if(screenType==1)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else if(screenType==2)
			{
				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			setContentView(R.layout.player);
			
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			// Created here but not held until onResume, which always follows onCreate.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

			
			// Lifts the thread policy so that work done on the main thread is not flagged by
			// StrictMode.
			if (Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// Fills every @ViewInject field and binds the @OnClick ids to onClick; load, edittext
			// and the other injected views are null before this line.
			ViewUtils.inject(this);
			// Registration is undone in sign_out, and in onDestroy when the screen closes another way.
			EventBus.getDefault().register(this);
			if(screenType==1)
			{
				load.setImageResource(R.drawable.loading_bg_two);
			}else if(screenType==2)
			{
				load.setImageResource(R.drawable.loading_bg);
			}
			// This value may be replaced by default_token just below; other methods read the token
			// key again and do not see that fallback.
			token = Utils.getValue(getBaseContext(), "token", "");

			// Looks up lookNum, listview and mHlvCustomList, which are not injected, and sets the
			// share listener on the injected share view.
			findViews();


			if(token==null||token.equals("")){
				token = Utils.getValue(getApplicationContext(), "default_token", "");
			}

			// Messages come from the Player, which gets this handler in newPlayer, and from this
			// class. The Player's MSG_* codes say what they are, 0
			// is sign out, and 3/4/5 are share cancel/success/failure.
			handler = new Handler() {
				// State kept inside the handler object across messages; playCount counts stop
				// events for the log.
				int playCount = 0;
				boolean retry = false;

				@Override
				public void handleMessage(Message msg) {
					// Messages are handled only while the thread is not interrupted;
					// super.handleMessage still runs either way.
					if (!Thread.currentThread().isInterrupted()) {
						// The progress update repeats every 500 ms, so it is kept out of the log.
						if (msg.what != Player.MSG_PROGRESS_UPDATE) {
							Log.v(TAG, "receive msg : " + msg.what);
						}
						switch (msg.what) {
						case Player.MSG_OPEN_ERROR:
							// An open failure shows a toast but leaves the screen open.
							Log.e(TAG, "读取视频文件失败: " + fileName);
							Toast.makeText(
									getApplication(),
									"读取视频文件失败!",
									Toast.LENGTH_LONG).show();
							break;
						case Player.MSG_OPEN_OK:
							Log.i(TAG, "读取视频文件成功: " + fileName);
							load.setVisibility(View.GONE);
							break;
						case Player.MSG_PROGRESS_UPDATE:
							if (seekUpdater != null) {
								// refresh queues the next update, so the tick keeps itself going until
								// stopIt removes the pending message.
								seekUpdater.refresh();
							}
							
							break;
						// End of playback finishes the screen directly, so onDestroy is what stops
						// CheckThread and the player here.
						case Player.MSG_PLAYER_STOPPED:
							Toast.makeText(getApplication(), "播放结束", Toast.LENGTH_LONG).show();
							playCount++;
							Log.d(TAG, String.format("--------------------- play count: %d ------------", playCount));
							
							finish();

							break;
						case Player.MSG_READ_ERROR:
							retry = true;
							break;
						// Code 0 is posted by the quit button and by Close; -1 tells sign_out not
						// to set a result.
						case 0:
							sign_out(-1);
							break;
						case 3:
							Toast.makeText(getApplicationContext(), "取消分享", Toast.LENGTH_LONG).show();
							break;
						case 4:
							Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_LONG)
									.show();
							break;
						case 5:
							Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_LONG)
									.show();
							break;
						default:
							break;
						}
					}
					super.handleMessage(msg);
				}
			};

			if(Utils.isNotEmpty(pic)){
				PicUtils.ShowHeadPic(pic, avatar);
			}else{
				avatar.setImageResource(R.drawable.tx);
			}

			// Shows likeCount taken from the extras.
			SetPraiseCount();
			
			// Here a local token shadows the field and reads only the token key, so with just a
			// default_token the input field stays hidden.
			if(state == 1){
				String token=  Utils.getValue(getApplicationContext(), "token","");
				if(Utils.isNotEmpty(token)){
					edittext.setVisibility(View.VISIBLE);
				}
				 Audience_area.setVisibility(View.VISIBLE);
				 mHlvCustomList.setVisibility(View.VISIBLE);
				
				 // With an empty list the viewer count keeps the layout's initial text.
				 if(userList.size()>0&&!userList.isEmpty()){
					 lookNum.setText(String.valueOf(userList.size()));
				 }
				 
			}else if(state == 3){
				 Audience_area.setVisibility(View.GONE);
				 mHlvCustomList.setVisibility(View.GONE);
			}
			// This uses the field token, which includes the default_token fallback, so with such a
			// token the like button stays visible.
			if(!Utils.isNotEmpty(token)){
				praise_area.setVisibility(View.GONE);
			}

			String cur_token=  Utils.getValue(getApplicationContext(), "token","");
			if(Utils.isNotEmpty(cur_token)&&state == 1){
				// Posted instead of run, so the card request starts after onCreate returns; it
				// runs only for a signed-in user in a live room.
				handler.post(join);
			}
			
			if(state == 1){
				LoadUserInfo();
			}
			
			// The activity is its own gesture listener, and onTouchEvent feeds it; every callback
			// below declines the event.
			gestureDetector = new GestureDetector(this);
			Utils.getValue(getBaseContext(), "username", "");

			System.out.println("state:"+state);
			// The adapter shows chatList; SendMsg and onEventMainThread append to that list and
			// then notify the adapter.
			adapter = new LiveChatAdapter(this, chatList);
			listview.setAdapter(adapter);
			
			// Must follow the handler's creation, since the Player posts its events to it, and
			// must precede the layout listener, which needs frameContainer.
			newPlayer();
			
			// Detects the soft keyboard from the gap between the root height and the visible
			// frame. Example: root 1920, frame 0..1100 gives 820, above a status bar of 60, so the
			// keyboard counts as shown; after it closes the frame is 60..1920, the gap is 60, not
			// above 60, so it counts as hidden.
			frameContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
	        {
	            @Override
	            public void onGlobalLayout()
	            {
	                Rect r = new Rect();
	                frameContainer.getWindowVisibleDisplayFrame(r);
	                int screenHeight = frameContainer.getRootView().getHeight();
	                int heightDiff = screenHeight - (r.bottom - r.top);
	                if (keyboardHeight == 0 && heightDiff > statusBarHeight){
						keyboardHeight = heightDiff - statusBarHeight ;
					}
	                // Views change only on a transition, so repeated layout passes in the same
	                // state do nothing.
	                if(isShowKeyboard)
	                {
	                	//判断当前的键盘是弹出状态，还是非弹出状态  
	                	if (heightDiff <= statusBarHeight){
							isShowKeyboard = false;
							Log.v("tag", "hide");
							lay_one.setVisibility(View.VISIBLE);
							bottom.setVisibility(View.GONE);
							RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) bottom.getLayoutParams();
			                // Clears the 25 px bottom margin set while typing.
			                params.setMargins(0, 0, 0, 0);
			                bottom.setLayoutParams(params);
						}
	                }else{
	                	if (heightDiff > statusBarHeight){
							isShowKeyboard = true;
							Log.v("tag", "tan");
							lay_one.setVisibility(View.GONE);
							bottom.setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) bottom.getLayoutParams();
			                // Lifts the input bar 25 px while the keyboard is up.
			                params.setMargins(0, 0, 0, 25);
			                bottom.setLayoutParams(params);
						}
	                }
	            }
	        });

		}
		/**
		 * Returns true when the token key is non-empty; default_token does not count. Otherwise it
		 * shows a login prompt whose confirm opens LoginActivity and then leaves through Close,
		 * and it returns false at once without waiting for the answer.
		 */
		@SuppressLint("NewApi") public boolean CheckisLogin() {

			String token= Utils.getValue(this, "token","");
			if(token.isEmpty())
			{
				dialogUtils.ShowSureDialog("想要更多互动请登录", true,screenType,
						new DlgInterface() {

							@Override
							public void sure(Object obj) {
								
								Intent it = new Intent(context,LoginActivity.class);
								startActivity(it);
								Close();
							}

							@Override
							public void cancle(Object obj) {
								
							}
						});
				
				return false;

			}
			return true;
		}
		
		/**
		 * Wraps GetNowUserMsg so onCreate can post it to the handler.
		 */
		private Runnable join=new Runnable() {
	       	 
		   @Override
		   public void run() {
			   GetNowUserMsg();
		   }
		};	

		/**
		 * Run by sign_out before it quits the chat room, to announce leaving in the same
		 * "##id_quit_name##" form that parseRoomNotice reads. nickName is null if the card request
		 * has not returned yet.
		 */
		private Runnable myRunnable = new Runnable() {

			@Override
			public void run() {
				String token = Utils.getValue(getApplicationContext(), "token", "");
				// The quit notice is sent only for a signed-in viewer in a live room, matching the
				// condition under which join was posted.
				if (Utils.isNotEmpty(token) && state == 1) {
					int userid = Integer.parseInt(Utils.getValue(getBaseContext(), "externalId", "").trim());
					SendMsg("##" + String.valueOf(userid) + "_quit_" + nickName + "##");
				}
			}
		};
		
		/**
		 * Fetches the signed-in user's own card by externalId with the field token. On resCode 200
		 * it stores nickName and, in a live room, shows the chat list and broadcasts the join
		 * notice; a failure or another code only logs, so no join is announced.
		 */
		private void GetNowUserMsg() {
			int userId = Integer.parseInt(Utils.getValue(getBaseContext(),
					"externalId", "").trim());
			RequestParams params = new RequestParams();
			params.addHeader("token", token);
			System.out.println("获取用户名片URL：" + ScConstants.Global.CARD + userId);
			http.send(HttpRequest.HttpMethod.GET, ScConstants.Global.CARD
					+ userId, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					System.out.println("获取用户名片失败");
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out.println("获取用户名片返回的数据:" + responseInfo.result);

					try {
						JSONObject jo = new JSONObject(responseInfo.result);
						if (jo.optInt("resCode") == 200) {
							JSONObject json = jo.getJSONObject("content");
							nickName = json.optString("nickName");
							if(state == 1){
					            listview.setVisibility(View.VISIBLE);
					            SendMsg("##"+ String.valueOf(userId) + "_join_"+ nickName +"##");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		/**
		 * Binds the audience strip to userList; the adapter holds that list object, so getUserCard
		 * and onEventMainThread change the same list and then call notifyDataSetChanged.
		 */
		private void LoadUserInfo() {
			
				if(userList != null){
					customAdapter = new CustomArrayAdapter(this, userList);
		    		mHlvCustomList.setAdapter(customAdapter);
		    		
		    		mHlvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> listview,
								View view, int position, long id) {
							
							// Cards open only when the field token is non-empty, which includes a
							// default_token.
							if(Utils.isNotEmpty(token)){
								ShowDialog(userList.get(position).getUserId());
							}		
						}
					});
		    		
				}
		}
		/**
		 * Builds and shows a user card dialog at once, then fills it when the card request
		 * returns. In landscape it takes half the width and height / 1.5; otherwise width / 1.1
		 * and height / 2.5, so a 1080 x 1920 portrait screen gives 981 x 768.
		 */
		private void ShowDialog(final int userId) {
			dialog = new Dialog(context, R.style.FullHeightDialog);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);// 此处可以设置dialog显示的位置
			window.setWindowAnimations(R.style.DialogAnimtion);
			dialog.setContentView(R.layout.dialog);
			WindowManager.LayoutParams lp = window.getAttributes();

			if(screenType==1)
			{
				lp.width = SystemUtils.getDisplayWidth(context)/2;
				lp.height = (int) (SystemUtils.getDisplayHeight(context) / 1.5);
			}else
			{
				lp.width = (int) (SystemUtils.getDisplayWidth(context) / 1.1);
				lp.height = (int) (SystemUtils.getDisplayHeight(context) / 2.5);
			}
			
			window.setAttributes(lp);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			final ImageView concern = (ImageView)dialog.findViewById(R.id.concern);
			final CircleImageView avatar = (CircleImageView) dialog.findViewById(R.id.avatar);
			final TextView username = (TextView) dialog.findViewById(R.id.username);
			final TextView liveNum = (TextView) dialog.findViewById(R.id.liveNum);
			final TextView fansNum = (TextView) dialog.findViewById(R.id.fansNum);
			final TextView signature = (TextView) dialog.findViewById(R.id.signature);
			ImageView personal_home = (ImageView) dialog.findViewById(R.id.personal_home);
			ImageView close = (ImageView) dialog.findViewById(R.id.close);
			
			// The follow button is hidden only when the card belongs to the signed-in user; with
			// no externalId it stays visible.
			String externalId = Utils.getValue(getBaseContext(), "externalId", "").trim();
			if(Utils.isNotEmpty(externalId)){
				 int userid = Integer.parseInt(externalId);
				 if(userId == userid){
					 concern.setVisibility(View.GONE);
				 }else{
					 concern.setVisibility(View.VISIBLE);
				 }
			}else{
				concern.setVisibility(View.VISIBLE);
			}

			
			close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
			RequestParams params = new RequestParams();
			params.addHeader("token", token);
			System.out.println("获取用户名片URL：" + ScConstants.Global.CARD + userId);
			http.send(HttpRequest.HttpMethod.GET, ScConstants.Global.CARD
					+ userId, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					System.out.println("获取用户名片失败");
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					System.out.println("获取用户名片返回的数据:" + responseInfo.result);

					try {
						JSONObject jo = new JSONObject(responseInfo.result);
						if (jo.optInt("resCode") == 200) {
							JSONObject json = jo.getJSONObject("content");
							String headPic = json.optString("headPic");
							if(Utils.isNotEmpty(headPic)){
								PicUtils.ShowHeadPic(headPic, avatar);
							}else{
								avatar.setImageResource(R.drawable.tx);
							}

							username.setText(json.optString("nickName"));
							// An empty state string hides the signature line instead of showing
							// blank text.
							if("".equals(json.optString("state"))){
								signature.setVisibility(View.GONE);
							}else{
								signature.setText(json.optString("state"));
							}
							System.out.println("直播数:"+json.optInt("movie"));
							System.out.println("粉丝数:"+json.optInt("fan"));
							liveNum.setText(new StringBuilder().append(json.optInt("movie")).toString());
							fansNum.setText(new StringBuilder().append(json.optInt("fan")).toString());
							// Overwrites the shared field, so the follow button always acts on the
							// card shown last.
							followState = json.optInt("followState");
						if (followState == 0){
								concern.setImageResource(R.drawable.concern_af_normal);
							}else if(followState == 1)
							{
								concern.setImageResource(R.drawable.cancel_attention_af);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
			// With an externalId, flips followState first and sends the new value with from and
			// target ids and a millisecond serial, as 3DES-encrypted JSON. Success sets the icon
			// from the flipped value; failure shows a toast and closes the dialog. Without an
			// externalId it opens MainActivity with a sign_out extra of "0" and leaves the room.
			concern.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					RequestParams params = new RequestParams();
					final HashMap<String, Object> hashMap = new HashMap<String, Object>();
					String externalId = Utils.getValue(DemoPlayer.this.getApplicationContext(), "externalId","").trim();
					if (Utils.isNotEmpty(externalId)){
						int fromId = Integer.parseInt(externalId);
						System.out.println("fromId:"+fromId);
						hashMap.put("fromId", fromId);
						hashMap.put("targetId", userId);						
						if (followState == 0){
							followState = 1;
						}
						else if (followState == 1){
							followState = 0;
						}
						hashMap.put("state",followState);
						String stamps = String.valueOf(System.currentTimeMillis());
						hashMap.put("serial", stamps);
						
						Gson gson = new Gson();
						String postparam = DES.encrypt3DES(gson.toJson(hashMap));
						System.out.println("关注的请求参数:"+gson.toJson(hashMap));
						params.addHeader("token", token);
						params.addBodyParameter("postparam", postparam);
						http.send(HttpRequest.HttpMethod.POST,
								ScConstants.Global.FOLLOW, params,
								new RequestCallBack<String>() {
									
									@Override
									public void onFailure(HttpException error, String msg) {

										Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_LONG).show();
										dialog.dismiss();
									}

									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {

										System.out.println("关注返回的数据:" + responseInfo.result);

										try {
											JSONObject jo = new JSONObject(responseInfo.result);
											if (jo.optInt("resCode") == 200) {
												if (followState == 0)
												{
													concern.setImageResource(R.drawable.concern_af_normal);
												}
												else if (followState == 1)
												{
													concern.setImageResource(R.drawable.cancel_attention_af);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
					}else{
								dialog.dismiss();
			    				Intent intent = new Intent(DemoPlayer.this,MainActivity.class);
           					    Bundle bundle = new Bundle();
           					    bundle.putString("sign_out","0");
           					    intent.putExtras(bundle);
			    				startActivity(intent);
			    				sign_out(-1);
					}
				}

			});

			// On the user's own card, leaves with code 4, which sets RESULT_OK; on another card,
			// opens UserHomeActivity with look "1" and the userId, then leaves with -1. With no
			// externalId the other-user path is taken.
			personal_home.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					Intent intent = null;
					String externalId = Utils.getValue(DemoPlayer.this.getApplicationContext(), "externalId","").trim();
					if (Utils.isNotEmpty(externalId)){
						
						int fromId = Integer.parseInt(externalId);
						if(fromId == userId){
							sign_out(4);
						}else{
							intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("look", "1");
							bundle.putInt("userId", userId);
							intent.putExtras(bundle);
							intent.setClass(DemoPlayer.this,UserHomeActivity.class);
							startActivity(intent);
							sign_out(-1);
						}
						
					}else{
							intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("look", "1");
							bundle.putInt("userId", userId);
							intent.putExtras(bundle);
							intent.setClass(DemoPlayer.this,UserHomeActivity.class);
							startActivity(intent);
							sign_out(-1);
					}	
				}
			});
		}

		/**
		 * Creates the Player bound to the activity handler in full-screen zoom mode, adds its
		 * Surface to framecontainer filling it and centered, then starts the like batcher.
		 */
		private void newPlayer() {
			Log.v("41C_Player", "play url: " + fileName);
			player = new Player(getApplication(), handler, fileName);
			player.toggleFullScreen();
			player.setFullscreenMode(Player.FullscreenMode.FULLSCREEN_ZOOM);

			surface = new Surface(getApplication(), player);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			surface.setLayoutParams(params);

			frameContainer = (FrameLayout) findViewById(R.id.framecontainer);
			frameContainer.addView(surface);
			
			// start does nothing without a token or when a thread is already running.
			run.start();
		}

		/**
		 * Splits whole seconds into hours, minutes and seconds and drops the hour field when it is
		 * zero: 125 gives 02:05 and 3725 gives 1:02:05.
		 */
		private String formatTime(long sec) {
			int h = (int) sec / 3600;
			int m = (int) (sec % 3600) / 60;
			int s = (int) sec % 60;
			return h == 0 ? String.format("%02d:%02d", m, s) : String.format(
					"%d:%02d:%02d", h, m, s);
		}

		/**
		 * Drives the periodic MSG_PROGRESS_UPDATE through the activity handler, with no timer of its own.
		 */
		private class SeekUpdater {
			public void startIt() {
				handler.sendEmptyMessage(Player.MSG_PROGRESS_UPDATE);
			}

			public void stopIt() {
				handler.removeMessages(Player.MSG_PROGRESS_UPDATE);
			}

			public void refresh() {
				handler.sendEmptyMessageDelayed(Player.MSG_PROGRESS_UPDATE, 500);
			}
		}

		/**
		 * Must run after ViewUtils.inject, because it sets a listener on the injected share view.
		 */
		private void findViews() {
			lookNum = (TextView)findViewById(R.id.lookNum);
			listview = (ListView)findViewById(R.id.listview);
			mHlvCustomList = (HorizontalListView) findViewById(R.id.hlvCustomList);
			share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(CheckisLogin()){
						// Share link is the stored video_share base with the room id as groupId
						// and the stream's hashed_id appended.
						String url =  Utils.getValue(DemoPlayer.this, "video_share", "")+"?groupId="+chatroomId+"&hashed_id="+hashed_id;
						System.out.println("分享微信url:"+url);
						ShareDialog(url);
					}

				}
			});
		}

		/**
		 * Posts content as a text message to chatroomId through RongIM. On success it clears the
		 * input, appends ordinary text as an entry with the own externalId (join and quit notices
		 * are not appended), refreshes the adapter only in a live room and scrolls to the last
		 * entry; errors are ignored.
		 */
		private void SendMsg(String content){
			
			RongIM.getInstance().getRongIMClient().sendMessage(Conversation.ConversationType.CHATROOM, chatroomId, TextMessage.obtain(content), "", "", new RongIMClient.SendMessageCallback() {
                 @Override
                 public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {

                    
                 }

                 @Override
                 public void onSuccess(Integer integer) {
                     
                 }
             }, new RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {
                 @Override
                 public void onSuccess(io.rong.imlib.model.Message message) {
                     System.out.println("发送成功："+content);
                     edittext.setText("");
                     
                     // Notices are left out of the local list; onEventMainThread renders notices
                     // that arrive from the room.
                     if(content.indexOf("_join_")!=-1||content.indexOf("_quit_")!=-1){
                    	 
                     }else{
                    		 
                    	 String id = Utils.getValue(getBaseContext(), "externalId", "").trim();
                    	 ChatRoom chatroom = new ChatRoom(id,	"", "", content);
                         
 						 chatList.add(chatroom);
                     }
                     if(state==1)
					 {
                    	 adapter.notifyDataSetChanged();
					 }
                     // Scrolls to the newest entry; with an empty list this selects -1.
                     listview.setSelection(chatList.size()-1);
                 }

                 @Override
                 public void onError(RongIMClient.ErrorCode errorCode) {

                   
                 }
             });
		}

		/**
		 * Stops the progress tick, pauses the player and releases the wake lock; release pairs
		 * with the acquire in onResume, which always runs before onPause.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			JPushInterface.onPause(this);
			if (seekUpdater != null) {
				seekUpdater.stopIt();
			}
			player.onActivityPause();
			wakeLock.release();
			
		}

		@Override
		protected void onResume() {
			super.onResume();
			JPushInterface.onResume(this);
			if (seekUpdater != null) {
				seekUpdater.startIt();
			}
			player.onActivityResume();
			wakeLock.acquire();
			
		}

		/**
		 * Stops the like thread and destroys the player; unregisters only if sign_out has not
		 * already done so, since that path unregisters before finish.
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
			run.stop();
			// Playback that ended by itself, or a screen the system closes, skips sign_out.
			player.onDestroy();
			if (EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().unregister(this);
			}
		}

		/**
		 * Leaves the room: sends the quit notice, reports the exit to the server, quits the chat
		 * room, stops the player, unregisters from EventBus and closes the screen. Code 4 sets
		 * RESULT_OK (-1) for the caller.
		 */
		protected void sign_out(int code) {

			String token = Utils.getValue(getBaseContext(), "token", "");
			myRunnable.run();
			if (Utils.isNotEmpty(token))
			{
				ExitVideo(token);
				
				RongIM.getInstance().getRongIMClient().quitChatRoom(chatroomId, new RongIMClient.OperationCallback() {
				    @Override
				    public void onSuccess() {

				    }

				    @Override
				    public void onError(RongIMClient.ErrorCode errorCode) {

				    }
				});	
			}

			player.onDestroy();
			if (seekUpdater != null) {
				seekUpdater.stopIt();
			}
			if(code==4)
			{
				 Intent intent = new Intent();
				  setResult(RESULT_OK, intent);
			}
			EventBus.getDefault().unregister(this);
			finish();
		}
		/**
		 * Reports leaving through the base class's net helper with the token, hashed_id and state;
		 * success and failure are only logged.
		 */
		private void ExitVideo(String token) {

			net.ExitPlayer(token, hashed_id, state,new NetInterface() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {

				}

				@Override
				public void onSuccess(Object obj) {
					System.out.println("用户退出视频观看");
				}

				@Override
				public void ontokenInValid() {

				}

				@Override
				public void onFailure(HttpException error, String msg) {

					// NetUtils passes a null error for a refused exit.
					System.out.println("用户退出直播观看失败:" + error);
				}
			});
		}

	
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}


		/**
		 * Named so greenrobot EventBus delivers it on the main thread. Only live rooms react, and
		 * the content is cast to TextMessage. Each message is tried as a join notice, then as a
		 * quit notice, and otherwise shown as chat from its sender.
		 */
		public void onEventMainThread(CharRoomEvent event){

			if(state == 1){
				listview.setVisibility(View.VISIBLE);
				io.rong.imlib.model.Message message = event.getMessage();
				
				String receiveid = message.getTargetId();
				TextMessage textMessage = (TextMessage) message.getContent();
				
				ChatRoom chatroom = null;
				System.out.println("及时获取到的聊天室数据:"+textMessage.getContent());
				if(receiveid.equals(chatroomId)){
					 String talk_data = textMessage.getContent();
					 // A join notice such as ##42_join_abc## becomes id 42 and nickname abc; the
					 // quit parse is skipped once join matched.
					 String[] join_data = parseRoomNotice(talk_data, "_join_");
					 String[] quit_data = join_data == null ? parseRoomNotice(talk_data, "_quit_") : null;
					 
					 if(join_data != null){
						 
							 String id = join_data[0];
							 String nickname = join_data[1];
							 chatroom = new ChatRoom(id, nickname, "", nickname+"加入聊天室");
							 // The joiner's card is fetched so the audience list can show their
							 // name and picture.
							 getUserCard(id);
					 	 
					 }else if(quit_data != null){
					     
							 String id = quit_data[0];
							 String nickname = quit_data[1];
							 chatroom = new ChatRoom(id, nickname, "", nickname+"退出聊天室");
							 int quitId = Integer.parseInt(id);
							 
							 if(userList!=null&&userList.size()>0){
								 
									// Removes every entry with the quitting id; stepping i back
									// keeps the element that slid into the removed slot from being
									// skipped.
									for(int i=0;i<userList.size();i++){
										if(quitId==userList.get(i).getUserId()){
											userList.remove(i);
											i--;
											lookNum.setText(String.valueOf(userList.size()));
											customAdapter.notifyDataSetChanged();
										}
									}
								 
							 }
							
					 }else{
						 // 生成聊天信息的数据源        
						 String id =  message.getSenderUserId();
						 // Plain chat takes the sender id with an empty nickname.
						 chatroom = new ChatRoom(id, "", "",talk_data);
					 }
	
					 chatList.add(chatroom);
								 
					 adapter.notifyDataSetChanged();
					 
					 listview.setSelection(chatList.size()-1);
			
				}
			}

		}
		/**
		 * Returns the id and name parts of a notice, or null when the marker is absent, the text
		 * is shorter than 4 characters, fewer than two parts remain, or the first part is not an
		 * int. It strips two characters from each end before splitting, so ##7_quit_## leaves
		 * 7_quit_, whose split drops the trailing empty part and yields only ["7"], giving null.
		 */
		private String[] parseRoomNotice(String talk_data, String marker) {
			if (talk_data == null || talk_data.indexOf(marker) == -1 || talk_data.length() < 4) {
				return null;
			}
			String[] user_data = talk_data.substring(2, talk_data.length() - 2).split(marker);
			if (user_data.length < 2) {
				return null;
			}
			try {
				Integer.parseInt(user_data[0]);
			} catch (NumberFormatException e) {
				return null;
			}
			return user_data;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		/**
		 * Fetches a joiner's card with TabActivity's real_token and on resCode 200 adds their id,
		 * nickname and picture to userList and updates the count. No check for an existing entry
		 * is made, so a repeated join notice adds a second entry, while a quit notice removes them
		 * all.
		 */
		private void getUserCard(final String userId) {
			client.addHeader("token", TabActivity.real_token);
			System.out.println("获取用户名片url："+ScConstants.Global.CARD+userId);
			client.get(ScConstants.Global.CARD+userId,new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(int status, Header[] arg1, byte[] arg2,Throwable arg3) {

				}

				@Override
				public void onSuccess(int status, Header[] arg1, byte[] response) {
					System.out.println("获取用户名片返回的结果:"+new String(response));
					try {
						JSONObject jo = new JSONObject(new String(response));
						if(jo.optInt("resCode")==200){
							JSONObject json = jo.getJSONObject("content");
							String nickName = json.optString("nickName");
								String headPic = json.optString("headPic");
								// The id was already checked as an int by parseRoomNotice.
								UserInfo userInfo = new UserInfo(Integer.parseInt(userId),nickName,headPic);
								userList.add(userInfo);
								lookNum.setText(String.valueOf(userList.size()));
								customAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
			});
		}
		/**
		 * Displayed like count: bumped per tap for an instant update and replaced by the server's
		 * totalLike after each batch is sent.
		 */
		int likeCount;
		private void SetPraiseCount() {
			praise_number.setText(String.valueOf(likeCount));
		}
		
		/**
		 * Posts a like batch as plain JSON with the broadcaster id, the stream's hashed_id as
		 * liveId and the batch size as likeCount. A resCode 200 replaces likeCount with totalLike,
		 * and the count is redisplayed whatever the code; any parse error is swallowed.
		 */
		private void Praise(int liveUserId, String liveId, int zan) {
			RequestParams params = new RequestParams();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			
			hashMap.put("liveUserId", liveUserId);
			hashMap.put("liveId", liveId);
			hashMap.put("likeCount", zan);
			
			Gson gson = new Gson();
			String str = gson.toJson(hashMap);
			String token = Utils.getValue(getApplicationContext(), "token", "");
			System.out.println("直播点赞的参数:"+str);
			params.addHeader("token", token);
			params.addBodyParameter("postparam", str);
			http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.LIVELIKE,
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println("直播点赞返回的数据:" + responseInfo.result);

							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								if (jsonObject.optInt("resCode") == 200) {
									JSONObject json = jsonObject.getJSONObject("content");
									likeCount = json.optInt("totalLike");
									Log.v("TEST", "total = " + json.optInt("totalLike"));
								}
								
								SetPraiseCount();
								
							} catch (Exception e) {

							}

						}
					});
		}


		@Override
		@OnClick({ R.id.right,R.id.avatar,R.id.send,R.id.report,R.id.chat,R.id.share,R.id.Audience_area,R.id.praise_area,R.id.quit_playing})
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.praise_area:
				
				if(CheckisLogin())
				{
					// zan_num holds taps not yet sent; CheckThread sends them and takes them off.
					// likeCount is bumped only so the display updates at once.
					zan_num.incrementAndGet();
					likeCount++;
					
					SetPraiseCount();
				}
				break;
			case R.id.quit_playing:
				// Leaving goes through code 0 on the handler rather than calling sign_out here.
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
				break;
			case R.id.right:
				
				if(chat.getVisibility()==View.VISIBLE){
					right.setImageResource(R.drawable.jt_left);
					report.setVisibility(View.GONE);
					share.setVisibility(View.GONE);
					chat.setVisibility(View.GONE);
				}else if(chat.getVisibility()==View.GONE){
					right.setImageResource(R.drawable.jt_right);
					report.setVisibility(View.VISIBLE);
					share.setVisibility(View.VISIBLE);
					chat.setVisibility(View.VISIBLE);
				}
				break;
			// Tapping one's own avatar leaves with code 4, which sets RESULT_OK; otherwise, or
			// with no externalId, the broadcaster's card opens.
			case R.id.avatar:

				String externalId = Utils.getValue(getBaseContext(), "externalId", "").trim();
				if(Utils.isNotEmpty(externalId)){
					int userid = Integer.parseInt(externalId);
					if(liveUserId == userid){
						sign_out(4);
					}else{
						ShowDialog(liveUserId);
					}
				}else{
					ShowDialog(liveUserId);
				}
				
				break;
			case R.id.send:
				
				// Only an empty field is rejected; text made only of spaces is still sent.
				if(edittext.getText().toString().length()>0)
				{
					SendMsg(edittext.getText().toString());
				}else
				{
					Toast.makeText(this, "聊天信息不能为空", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.report:
				if(CheckisLogin()){
					ShowReportDialog();
				}
				break;
			case R.id.chat:
				// Swaps in the input bar and forces focus and the keyboard; the layout listener
				// then tracks the keyboard's real state.
				if(CheckisLogin()){
					lay_one.setVisibility(View.GONE);
					bottom.setVisibility(View.VISIBLE);
					edittext.setFocusable(true);  
					edittext.setFocusableInTouchMode(true);  
					edittext.requestFocus();  
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
				}
				break;
			case R.id.Audience_area:

				// Switches only between VISIBLE and INVISIBLE, so a list set GONE for state 3
				// stays gone.
				if(mHlvCustomList.getVisibility()==View.VISIBLE){
					mHlvCustomList.setVisibility(View.INVISIBLE);
					lay_one.setVisibility(View.INVISIBLE);
				}else if(mHlvCustomList.getVisibility()==View.INVISIBLE){
					mHlvCustomList.setVisibility(View.VISIBLE);
					lay_one.setVisibility(View.VISIBLE);
				}
				
				break;
			}
		}
		/**
		 * Asks for confirmation and only then calls report.
		 */
		public void ShowReportDialog() {
			dialogUtils.ShowSureDialog("是否举报该视频", true,screenType,
					new DlgInterface() {

						@Override
						public void sure(Object obj) {
							report();
						}

						@Override
						public void cancle(Object obj) {
							
						}
					});
		}
		/**
		 * Posts a report for this video with hashed_id, the stored role as an int, fixed content
		 * and state 1. resCode 200 shows success, 2001 shows a duplicate-report notice, and any
		 * other code or error is silent.
		 */
		private void report() {
			RequestParams params = new RequestParams();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			
			Gson gson = new Gson();
			hashMap.put("videoId",videoId);
			hashMap.put("hashed_id", hashed_id);
			int role = Integer.parseInt(Utils.getValue(getApplicationContext(), "role", ""));
			hashMap.put("role", role);
			LogUtils.showLog(context,String.valueOf(role));
			
			hashMap.put("content","举报");
			hashMap.put("state",1);
			
			String postparam = gson.toJson(hashMap);
			params.addHeader("token", token);
			
			params.addBodyParameter("postparam", postparam);
			http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REPORTVIDEO,
					params, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {

						}

						@SuppressLint("NewApi") @Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println("直播点赞返回的数据:" + responseInfo.result);

							LogUtils.showLog(context, "举报返回数据: "+ responseInfo.result);
							try {
								JSONObject jsonObject = new JSONObject(responseInfo.result);
								if (jsonObject.optInt("resCode") == 200) {
									
									ToastUtils.showLongToast(context, "举报成功");
								}else if(jsonObject.optInt("resCode") == 2001){
									
									ToastUtils.showLongToast(context, "重复举报");
								}
								

							} catch (Exception e) {

							}

						}
					});
		}
		/**
		 * Dims the window to alpha 0.5 and shows the share options in a popup at the bottom;
		 * dismissing it by any route restores alpha 1. The Weibo post carries the text with the
		 * link appended, while the two WeChat targets share it as a webpage with title and URL.
		 */
		private void ShareDialog(final String url) {

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 0.5f;
			getWindow().setAttributes(lp);
			View view = LayoutInflater.from(this).inflate(R.layout.share_dialog,
					null);

			LinearLayout sinaweibo = (LinearLayout) view
					.findViewById(R.id.sinaweibo);
			LinearLayout wechat = (LinearLayout) view.findViewById(R.id.wechat);
			LinearLayout wechatmoments = (LinearLayout) view
					.findViewById(R.id.wechatmoments);
			TextView cancel = (TextView) view.findViewById(R.id.cancel);

			final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			pop.setContentView(view);
			// A background drawable is set so that touches outside the popup dismiss it.
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
			pop.setTouchable(true);
			pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);

			pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {

					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1;
					getWindow().setAttributes(lp);
				}
			});

			final String content = "我在丝瓜咖上面看的"+share_videotitle+"节目，挺不错哦，分享给您哦";
			
			// Share image falls back to the stored avatar when pic is empty; with neither, no
			// image is set.
			final String network_avatar=  Utils.getValue(getApplicationContext(), "network_avatar", "");
			// 新浪微博
			sinaweibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					pop.dismiss();
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setText(content+url);
					if(Utils.isNotEmpty(pic)){
						sp.setImageUrl(pic);
					}else if(Utils.isNotEmpty(network_avatar)){
						sp.setImageUrl(network_avatar);
					}
					Platform weibo = ShareSDK.getPlatform(DemoPlayer.this,SinaWeibo.NAME);
					weibo.SSOSetting(true);
					weibo.setPlatformActionListener(DemoPlayer.this); // 设置分享事件回调
					weibo.share(sp);
				}
			});

			// 微信分享
			wechat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setTitle(share_videotitle);
					sp.setText(content);
					sp.setUrl(url);
					if(Utils.isNotEmpty(pic)){
						sp.setImageUrl(pic);
					}else if(Utils.isNotEmpty(network_avatar)){
						sp.setImageUrl(network_avatar);
					}
					sp.setShareType(Platform.SHARE_WEBPAGE);
					Platform we = ShareSDK.getPlatform(DemoPlayer.this,
							Wechat.NAME);
					we.setPlatformActionListener(DemoPlayer.this); // 设置分享事件回调
					we.share(sp);
					pop.dismiss();
				}
			});

			// 朋友圈
			wechatmoments.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setTitle(share_videotitle);
					sp.setText(content);
					sp.setUrl(url);
					if(Utils.isNotEmpty(pic)){
						sp.setImageUrl(pic);
					}else if(Utils.isNotEmpty(network_avatar)){
						sp.setImageUrl(network_avatar);
					}
					sp.setShareType(Platform.SHARE_WEBPAGE);
					Platform wechatmoments = ShareSDK.getPlatform(DemoPlayer.this,
							WechatMoments.NAME);
					wechatmoments.setPlatformActionListener(DemoPlayer.this); // 设置分享事件回调
					wechatmoments.share(sp);
					pop.dismiss();
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pop.dismiss();
					// Cancel reuses code 3, the same toast as a share the platform reports as
					// cancelled.
					Message msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				}
			});

		}

		/**
		 * Taps not yet sent; the UI thread adds to it and CheckThread subtracts what it sent, so
		 * it is atomic.
		 */
		AtomicInteger zan_num = new AtomicInteger();
		/**
		 * Sleep between batches in milliseconds.
		 */
		int checkTime = 2000;
		
		/**
		 * Receives each sent batch size as msg.obj and only logs it.
		 */
		Handler  myHandler = new Handler() {  
			@Override
			public void handleMessage(Message msg) {   
				 super.handleMessage(msg);  
			 	 Log.v("TEST","submit zan "+Integer.parseInt(msg.obj.toString()));
			}  
		};  
		
		/**
		 * Started by newPlayer and stopped by onDestroy.
		 */
		CheckThread run = new CheckThread(context, null, myHandler);
		
		/**
		 * Runs one background thread that every checkTime ms sends pending likes through Praise
		 * and reports the batch size to its handler. At most one thread exists, and start and stop
		 * act only while a token is stored.
		 */
		public class CheckThread implements Runnable {
			  private volatile boolean mStopped;  
			  private Thread mThread;
			  private Object mObject;
			  private Context mContext;
			  
			  private Handler mHandler;
			  /**
			   * The two-argument forms pass null for the missing object or handler to the full
			   * constructor.
			   */
			  public CheckThread(Context context, Object obj)
			  {
				  this(context, obj, null);
			  }
			  
			  public CheckThread(Context context, Handler handler)
			  {
				  this(context, null, handler);
			  }
			  
			  public CheckThread(Context context, Object obj, Handler handler)
			  {
				  mObject = obj;
				  mContext = context;
				  mHandler = handler;
			  }
			  
			  public void start() {

					String token = Utils.getValue(getApplicationContext(), "token","");
					 if(Utils.isNotEmpty(token) && mThread == null)
					 {
						 mStopped = false;
						 mThread = new Thread(this, "CheckThread");
						 mThread.start();
					 }
			  }
			  
			  /**
			   * The flag is set before the interrupt, so the sleep that the interrupt cuts short
			   * ends in the catch and the loop then sees the flag and exits.
			   */
			  public void stop() {
					String token = Utils.getValue(getApplicationContext(), "token","");
					 if(Utils.isNotEmpty(token) && mThread != null)
					 {
						 mStopped = true;
						 mThread.interrupt();
						 mThread = null;
					 }
			  }

			  @Override
			   public void run() 
			  {
				  int zan;
				  // The try sits inside the loop, so an exception, including the interrupt from
				  // stop, ends only the current pass and the loop keeps going until mStopped is
				  // true.
				  while(!mStopped )  
				  try  
				  {  
					  Thread.sleep(checkTime);
					  
					  String token = Utils.getValue(getApplicationContext(), "token","");
					  if(Utils.isNotEmpty(token))
					  {
						  // The count is copied before sending, and only the copied taps are taken
						  // off it, so taps that arrive meanwhile go with the next batch.
						  if(zan_num.get() != 0)
						  {
							  // Example: 5 pending taps give zan 5, Praise sends 5 and 5 is taken
							  // off; 2 taps made meanwhile stay for the next pass.
							  zan = zan_num.get();
							  Praise(liveUserId, hashed_id, zan);
							  zan_num.addAndGet(-zan);
							  
							  Message mess = new Message();
							  mess.obj=zan;
							  mHandler.sendMessage(mess);  
						  }
					  }
				  }
				  catch (Exception e) { } 
			  }  
		}
		
		/**
		 * Back never closes the screen directly; confirming goes through Close and sign_out.
		 */
		@Override
		public void onBackPressed()
		{
			LogUtils.showLog(context, "");
			dialogUtils.ShowSureDialog(context.getResources().getString(R.string.dialog_exit_video), true,
					screenType, new DlgInterface() {
						
						@Override
						public void sure(Object obj) {
							Close();			
						}
						
						@Override
						public void cancle(Object obj) {
							
						}
					});		
		}
		
		/**
		 * Posts code 0 so sign_out(-1) runs on the handler's thread after the current callback
		 * returns.
		 */
		public void Close() {

			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
		}

		/**
		 * Share callbacks only post codes 3, 4 and 5, so the toasts are shown by the handler
		 * created on the main thread.
		 */
		@Override
		public void onCancel(Platform platform, int action) {
			Message msg = new Message();
			msg.what = 3;
			handler.sendMessage(msg);
		}

		@Override
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {

			Message msg = new Message();
			msg.what = 4;
			handler.sendMessage(msg);
		}

		@Override
		public void onError(Platform platform, int action, Throwable error) {
			Message msg = new Message();
			msg.what = 5;
			handler.sendMessage(msg);
		}

		/**
		 * Returning false from this Handler.Callback method leaves a message to the handler's own
		 * handleMessage.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}

		/**
		 * Declining onDown means the detector reports each touch sequence as not consumed.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}
		
		/**
		 * The result is what the detector returns, which with these callbacks is false for a down
		 * event.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	}
