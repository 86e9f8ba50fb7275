/*
 * Shows the user's follow list one page at a time and lets each row toggle its follow state.
 * onCreate works out the page count from the follower count on the cached user card, then InitData
 * asks the network helper for the current page. The type field tells the shared callback which
 * case it is handling: the first load, a pull-down refresh or a load-more. Rows post follow clicks
 * to the handler, which sends an encrypted follow request and updates the row only after the
 * server confirms it.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yx.schoolcut.adapter.ConcernedAdapter;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcernedActivity extends MyBaseActivity implements View.OnClickListener {

	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.refresh_view)
	PullToRefreshLayout layout;
	@ViewInject(R.id.content_view)
	public PullableListView listview;

	public Bundle bundle;

	AsyncHttpClient client = new AsyncHttpClient();
	RequestParams params = new RequestParams();
	private ConcernedAdapter adapter;
	private ArrayList<Concerned> concerList = new ArrayList<Concerned>();
	/**
	 * Taken from MyUserCard.getFollower(); it stays 0 when no card is cached, which gives a single
	 * page.
	 */
	int Size_Concerned = 0;
	int Page_Max = 1;
	int Page_Size = 20;
	int Page_Current = 1;
	/**
	 * 0 means pull-down refresh and 1 means load more. The starting value 2 makes InitData's
	 * callbacks neither clear the list nor finish a spinner, which fits the first load from
	 * onCreate.
	 */
	int type = 2;

	public int fromId;
	public String token;
	int newFollowState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concerned);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		// Needs a stored numeric externalId; an empty value makes parseInt throw a
		// NumberFormatException and onCreate fails.
		fromId = Integer.parseInt(Utils.getValue(getBaseContext(), "externalId",
				"").trim());
		token = Utils.getValue(getBaseContext(), "token", "");

		if (app.MyUserCard != null) {
			Size_Concerned = app.MyUserCard.getFollower();
		}

		// Must run before any load-more so that onLoadMore compares against the right Page_Max.
		CaculatePageSize();

		LogUtils.showLog(context, "关注数 : " + Size_Concerned);
		concerList.clear();
		InitData();

		// The adapter gets the handler so that a row can post its follow click as message 1, with
		// targetId, state and item in the bundle.
		adapter = new ConcernedAdapter(this, concerList,handler);
		listview.setAdapter(adapter);

		layout.setOnRefreshListener(listener);
	}

	// 计算总页数
	public void CaculatePageSize() {
		// Rounds up: 45 follows at 20 per page gives 45/20 = 2 plus 1 for the remainder, so 3
		// pages; 40 gives exactly 2; 0 gives 1.
		if (Size_Concerned <= Page_Size) {
			Page_Max = 1;
		} else {
			if (Size_Concerned % Page_Size == 0) {
				Page_Max = Size_Concerned / Page_Size;
			} else {
				Page_Max = Size_Concerned / Page_Size + 1;
			}
		}
		LogUtils.showLog(this.context, "Page_Max = " + Page_Max);
	}

	// 获取数据
	public void InitData() {
		dialogUtils.ShowLoading();
		LogUtils.showLog(context, "当前页码 " + Page_Current);
		net.GetContacts(1, Page_Current, new NetInterface() {

			@Override
			public void onSuccess(Object obj) {
				dialogUtils.dismissLoading();
				// Only a refresh replaces the list; load-more and the first load append the new
				// page.
				if (type == 0) {
					concerList.clear();
				}
				concerList.addAll((ArrayList<Concerned>) obj);
				if (type == 0) {
					LogUtils.showLog(context, "下拉刷新");
					layout.refreshFinish(0);
				} else if (type == 1) {
					LogUtils.showLog(context, "上拉下载");
					layout.loadmoreFinish(0);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void ontokenInValid() {
				// An invalid token takes the failure path, so the loading dialog and any running
				// spinner still close.
				onFailure(null, null);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dialogUtils.dismissLoading();
				if (type == 0) {
					layout.refreshFinish(1);
				} else if (type == 1) {
					Page_Current--;// 这一页没有加载到，下次上拉重新加载
					layout.loadmoreFinish(1);
				}
			}
		});
	}

	/**
	 * Runs the follow toggle for message 1; the row's position in concerList comes from the
	 * bundle's item key.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("fromId", fromId);
				// 每次点击用自己的 bundle，先点的回复不会改到后点的那一行
				final Bundle bundle = msg.getData();
				hashMap.put("targetId", bundle.getInt("targetId"));

				// The request asks for the opposite of the row's current state, so state 1 sends 0
				// (unfollow) and state 0 sends 1.
				if (bundle.getInt("state") == 0) {
					hashMap.put("state", 1);
				} else if (bundle.getInt("state") == 1) {
					hashMap.put("state", 0);
				}
				// The current time in milliseconds goes into the payload as its serial before the
				// JSON is encrypted with DES.encrypt3DES.
				String stamps = String.valueOf(System.currentTimeMillis());
				hashMap.put("serial", stamps);
				Gson gson = new Gson();
				String str = DES.encrypt3DES(gson.toJson(hashMap));
				System.out.println("关注的请求参数:" + gson.toJson(hashMap));
				params.put("postparam", str);
				client.addHeader("token", token);
				client.post(ScConstants.Global.FOLLOW, params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int arg0, Header[] arg1,
									byte[] response) {
								try {
									if (new JSONObject(new String(response)).optInt("resCode") != 200) {
										return;// 服务器没有关注成功，不改状态
									}
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}
								// The row is flipped the same way as the request and only after a
								// resCode of 200; a bad or unparsable reply leaves the row
								// unchanged.
								if(bundle.getInt("state") == 0) {
									newFollowState = 1;
								}else if(bundle.getInt("state") == 1) {
									newFollowState = 0 ;
								}
								concerList.get(bundle.getInt("item")).setFollowState(newFollowState);
								adapter.notifyDataSetChanged();
								// Flags the app so that user info is refreshed where this flag is
								// read.
								app.NeedRefreshUserInfo_activity = true;
							}

							@Override
							public void onFailure(int arg0, Header[] arg1,
									byte[] arg2, Throwable arg3) {

							}

						});
				break;
			}
		}
	};

	// 刷新加载事件
	PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			type = 0;
			// A refresh always starts again from page 1, and onSuccess then replaces the whole
			// list.
			Page_Current = 1;
			InitData();
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			type = 1;
			// The page number goes up before the check: with Page_Max 3, pulling while on page 3
			// gives 4, and the spinner is closed without a request.
			Page_Current++;
			if (Page_Current <= Page_Max) {
				InitData();
			} else {
				layout.loadmoreFinish(0);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Intent intent = new Intent();
			// Both the back icon and the back key return RESULT_OK with an empty intent to the
			// caller.
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
