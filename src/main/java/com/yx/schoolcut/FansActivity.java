/*
 * Shows the user's fans as a paged list with pull-down refresh and pull-up load-more, and lets
 * each row follow or unfollow that person. onCreate reads the user id and token from saved values,
 * works out the page count from the fan total on app.MyUserCard, loads page 1, and gives the
 * shared handler to FansAdapter. The handler's case 1 gets a row's targetId, state and item index
 * in the message data, posts the opposite state to the follow endpoint, and on resCode 200 flips
 * that row in fansList and redraws. InitData is the only loader, and the type field tells its
 * callbacks whether to replace or append and which spinner to stop.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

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
import com.yx.schoolcut.adapter.FansAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.Concerned;
import com.yx.schoolcut.refresh.PullToRefreshLayout;
import com.yx.schoolcut.refresh.PullableListView;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FansActivity extends MyBaseActivity implements View.OnClickListener {

	@ViewInject(R.id.back)
	private ImageView back;

	@ViewInject(R.id.content_view)
	public PullableListView listview;

	private FansAdapter adapter;

	public Handler handler;

	public Bundle bundle;

	public String token;

	public int fromId;

	/**
	 * Backs the adapter and is only changed in place (cleared, appended, one item's follow state
	 * set), so the adapter keeps seeing the same list; every change is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Concerned> fansList = new ArrayList<Concerned>();

	public HttpUtils http = new HttpUtils();

	@ViewInject(R.id.refresh_view)
	PullToRefreshLayout layout;

	/**
	 * Fan total from app.MyUserCard; stays 0 when the card is null, which gives a single page.
	 */
	int Size_Fan = 0;

	int Page_Max = 1;

	int Page_Size = 20;

	/**
	 * 1-based page that the next InitData asks for.
	 */
	int Page_Current = 1;

	/**
	 * Written in the follow callback just before it is used.
	 */
	int newFollowState;

	/**
	 * Starts at 2, so the first load appends to the empty list and stops neither spinner; refresh
	 * sets it to 0 and load-more to 1.
	 */
	int type = 2;

	public FansActivity() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					RequestParams params = new RequestParams();
					HashMap<String, Object> hashMap_follow = new HashMap<String, Object>();
					hashMap_follow.put("fromId", fromId);
					// 每次点击用自己的 bundle，先点的回复不会改到后点的那一行
					final Bundle bundle = msg.getData();
					// "item" in the same bundle is the row's index into fansList, used once the
					// server answers.
					hashMap_follow.put("targetId", bundle.getInt("targetId"));
					// request the opposite of the current follow state
					if (bundle.getInt("state") == 0) {
						hashMap_follow.put("state", 1);
					} else if (bundle.getInt("state") == 1) {
						hashMap_follow.put("state", 0);
					}

					// The current time in milliseconds is sent as the serial.
					String stamps = String.valueOf(System.currentTimeMillis());
					hashMap_follow.put("serial", stamps);
					Gson gson = new Gson();
					String encrypted = DES.encrypt3DES(gson
							.toJson(hashMap_follow));
					System.out.println("\u7eee\u5909\u7b23\u9428\u52ee\ue1ec\u59f9\u509a\u5f2c\u93c1\ufffd:"
							+ gson.toJson(hashMap_follow));
					params.addHeader("token", token);
					params.addBodyParameter("postparam", encrypted);
					// A 10-second read and connect timeout is set on the shared HttpUtils before
					// every follow request.
					http.configSoTimeout(10000);
					http.configTimeout(10000);
					http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.FOLLOW,
							params, new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException arg0,
										String arg1) {

								}

								@Override
								public void onSuccess(
										ResponseInfo<String> responseInfo) {
									System.out.println("\u7eee\u5909\u7b23\u6769\u65bf\u6d16\u9428\u52ec\u669f\u93b9\ufffd:"
											+ responseInfo.result);
									// A body that is not JSON is logged and ignored, so the row
									// keeps its old state.
									try {
										if (new JSONObject(responseInfo.result).optInt("resCode") != 200) {
											return;// 服务器没有关注成功，不改状态
										}
									} catch (JSONException e) {
										e.printStackTrace();
										return;
									}
									// The flip is worked out again from the same bundle: state 0
									// gives 1 and state 1 gives 0; any other value leaves
									// newFollowState as the last request set it.
									if (bundle.getInt("state") == 0) {
										newFollowState = 1;
									} else if (bundle.getInt("state") == 1) {
										newFollowState = 0;
									}
									fansList.get(bundle.getInt("item"))
											.setFollowState(newFollowState);
									adapter.notifyDataSetChanged();
									app.NeedRefreshUserInfo_activity = true;

								}
							});
					break;
				default:
					break;
				}
			}
		};

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		// Parses the stored "externalId" after trimming it; it becomes fromId in every follow
		// request.
		fromId = Integer.parseInt(Utils.getValue(getBaseContext(),
				"externalId", "").trim());
		token = Utils.getValue(getBaseContext(), "token", "");

		if (app.MyUserCard != null) {
			Size_Fan = app.MyUserCard.getFan();
		}
		// Must run after Size_Fan is set, or the page count is based on 0.
		CaculatePageSize();
		LogUtils.showLog(context, "粉丝数 : " + Size_Fan);
		fansList.clear();
		InitData();

		adapter = new FansAdapter(this, fansList, handler);
		listview.setAdapter(adapter);

		layout.setOnRefreshListener(listener);
	}

	/**
	 * Rounds up: 45 fans at 20 per page gives 45 % 20 = 5, so 45 / 20 + 1 = 3 pages; 40 fans gives
	 * exactly 2; 0 to 20 fans gives 1.
	 */
	public void CaculatePageSize() {
		if (Size_Fan <= Page_Size)
			Page_Max = 1;
		else {
			if (Size_Fan % Page_Size == 0)
				Page_Max = Size_Fan / Page_Size;
			else
				Page_Max = Size_Fan / Page_Size + 1;
		}
		LogUtils.showLog(context, "Page_Max = " + Page_Max);
	}

	public void InitData() {
		dialogUtils.ShowLoading();
		LogUtils.showLog(context, "当前页码 " + Page_Current);
		net.GetContacts(2, Page_Current,new NetInterface() {
			
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				dialogUtils.dismissLoading();
				if (type == 0) {// 下拉刷新
					layout.refreshFinish(1);
				} else if (type == 1) {// 上拉下载
					Page_Current--;// 这一页没有加载到，下次上拉重新加载
					layout.loadmoreFinish(1);
				}
			}
			
			@Override
			public void onSuccess(Object obj) {
				dialogUtils.dismissLoading();
				// Only a refresh replaces the list; a load-more or the first load appends the new
				// page.
				if (type == 0) {
					fansList.clear();
				}
				fansList.addAll((ArrayList<Concerned>) obj);
				if (type == 0) {// 下拉刷新
					LogUtils.showLog(context, "下拉刷新");
					layout.refreshFinish(0);
				} else if (type == 1) {// 上拉下载
					LogUtils.showLog(context, "上拉下载");
					layout.loadmoreFinish(0);
				}
				adapter.notifyDataSetChanged();
				
			}
			
			@Override
			public void ontokenInValid() {
				// An invalid token is handled as a failure with a null error and message, so the
				// loading dialog and spinner still stop.
				onFailure(null, null);
			}
		});
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent intent = new Intent();
			// Returns RESULT_OK with an empty intent to the caller.
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			type = 0;
			// A refresh always starts again from page 1.
			Page_Current = 1;
			InitData();
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			type = 1;
			// With Page_Max 3, pulls load pages 2 and 3; a fourth pull makes Page_Current 4 and
			// only stops the spinner, and the counter stays above Page_Max until a refresh resets
			// it.
			Page_Current++;
			if (Page_Current <= Page_Max) {
				InitData();
			} else {
				layout.loadmoreFinish(0);
			}
		}

	};
}
