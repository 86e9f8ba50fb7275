/*
 * Loads my card first and, when asked, my videos after it. RefreshUserInfoData fetches the card
 * through net and chains RefreshUserVideoData, which fills the list shared with the adapter page
 * by page. The type and page fields carry state from the pull listener to the response handlers.
 * Those handlers use type to choose between replacing and appending, and FinishPull uses it to
 * choose which indicator to end. Tapping a video first reports the viewer through UserAccess and,
 * on success, opens one of two players with the returned audience data.
 */
package com.yx.schoolcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yx.schoolcut.adapter.UserHomeAdapter;
import com.yx.schoolcut.base.MyFragment;
import com.yx.schoolcut.entity.UserCard;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.player.VideoFile;
import com.yx.schoolcut.refresh.PullToRefreshLayout;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的主页（底部"我"）：my card (avatar, nickname, signature, video, follow and fan counts) and my
 * videos, pull down to refresh, pull up for more. Links to follows, fans, settings and the profile
 * editor. It loads again when app.NeedRefreshUserInfo_fragment or app.NeedRefreshVideo is set.
 */
public class UserHomeFragment extends MyFragment {

	@ViewInject(R.id.set)
	private ImageView set;
	@ViewInject(R.id.avatar)
	private CircleImageView avatar;
	@ViewInject(R.id.niceName)
	private TextView nickName;
	@ViewInject(R.id.signature)
	private TextView signature;
	@ViewInject(R.id.perfect_msg)
	private TextView perfect_msg;
	@ViewInject(R.id.liveNum)
	private TextView liveNum;
	@ViewInject(R.id.concern_num)
	private TextView concern_num;
	@ViewInject(R.id.fan_num)
	private TextView fan_num;
	@ViewInject(R.id.concern)
	private LinearLayout concern;
	@ViewInject(R.id.fans)
	private LinearLayout fans;
	@ViewInject(R.id.refresh_view)
	PullToRefreshLayout layout;
	@ViewInject(R.id.listview)
	ListView listview;
	@ViewInject(R.id.tv_no_video)
	TextView tv_no_video;

	/**
	 * Request codes for the follow and fan lists, matched in onActivityResult.
	 */
	private static final int CONCERN = 2;
	private static final int FANS = 5;
	UserHomeAdapter adapter;
	HttpUtils http = new HttpUtils();
	/**
	 * The adapter holds this same list object, so RefreshUserVideoData changes it in place and
	 * then notifies the adapter.
	 */
	ArrayList<VideoObject> list = new ArrayList<VideoObject>();
	AsyncHttpClient client = new AsyncHttpClient();
	// 视频行的点赞等消息，这里不处理
	Handler handler = new Handler();
	/**
	 * Parsed from the stored externalId in onActivityCreated, and 0 when none is stored.
	 */
	int userId;
	int type = 0;// 0是刷新，1是加载更多
	/**
	 * A 1-based page sent to the server. It is reset to 1 by a refresh and raised by each load
	 * more.
	 */
	int page = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_herhome_hearview, null);
		// Binds the annotated fields to v, which must happen before onActivityCreated touches
		// them.
		ViewUtils.inject(this, v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String externalId = Utils.getValue(getActivity(), "externalId", "").trim();
		if (Utils.isNotEmpty(externalId)) {
			userId = Integer.parseInt(externalId);
		}
		tv_no_video.setText(getResources().getString(R.string.tips_user_no_video));
		adapter = new UserHomeAdapter(getActivity(), list, handler);
		listview.setAdapter(adapter);
		layout.setOnRefreshListener(listener);
		SetListener();
		RefreshBottomView();
		// Clearing both flags before the first load stops the onResume that follows
		// onActivityCreated from loading a second time.
		app.NeedRefreshUserInfo_fragment = false;
		app.NeedRefreshVideo = false;
		RefreshUserInfoData(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both onResume and onHiddenChanged check the flags, because switching tabs by show and
		// hide does not call onResume.
		CheckRefresh();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			CheckRefresh();
		}
	}

	/**
	 * 资料或视频有变化时重新加载
	 */
	private void CheckRefresh() {
		if (app.NeedRefreshUserInfo_fragment || app.NeedRefreshVideo) {
			// needRefreshVideo is read before the flags are cleared. If only the profile flag was
			// set, as after an avatar upload, only the card reloads and the list stays. If
			// NeedRefreshVideo was set, page 1 replaces the list after the card.
			boolean needRefreshVideo = app.NeedRefreshVideo;
			app.NeedRefreshUserInfo_fragment = false;
			app.NeedRefreshVideo = false;
			type = 0;
			page = 1;
			RefreshUserInfoData(needRefreshVideo);
		}
	}

	private void SetListener() {
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SetActivity.class));
			}
		});
		View.OnClickListener perfect = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PerfectMsgActivity.class);
				// The "1" makes PerfectMsgActivity finish back to this tab instead of opening the
				// tabs again.
				intent.putExtra("first", "1");
				startActivity(intent);
			}
		};
		avatar.setOnClickListener(perfect);
		perfect_msg.setOnClickListener(perfect);
		concern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), ConcernedActivity.class), CONCERN);
			}
		});
		fans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(), FansActivity.class), FANS);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VideoObject video = list.get(position);
				// The title and URL travel in a VideoFile, and the player starts only after
				// UserAccess succeeds.
				VideoFile vf = new VideoFile(video.getTitle(), video.getUrl(), "", 0);
				UserAccess(video.getId(), vf, video.getHashed_id(), video.getGroupId(),
						Integer.parseInt(video.getUserId()), video.getPraise(), video.getState(),
						video.getScreenType(), video.getPic());
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 关注、粉丝列表里可能关注或取消关注了别人，刷新名片上的数字
		if (resultCode == Activity.RESULT_OK && (requestCode == CONCERN || requestCode == FANS)) {
			// Only the card's counts are reloaded here, and the video list is left alone.
			RefreshUserInfoData(false);
		}
	}

	/**
	 * 刷新我的名片，needRefreshVideo 时接着刷新视频列表
	 */
	private void RefreshUserInfoData(final boolean needRefreshVideo) {
		LogUtils.showLog(context, "获取用户名片url：" + ScConstants.Global.CARD + userId);
		net.LoadUserInfoData(userId, new NetInterface() {
			@Override
			public void onSuccess(Object obj) {
				UserCard userCard = (UserCard) obj;
				// The shared card is updated even when the fragment is no longer attached. The
				// null check then stops the view updates and the video chain.
				app.MyUserCard = userCard;
				if (getActivity() == null) {
					return;
				}
				SetContent(userCard);
				// Videos are requested only after the card arrives. If the card fails, the pull
				// ends as failed and no video request is made.
				if (needRefreshVideo) {
					RefreshUserVideoData();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				FinishPull(1);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void ontokenInValid() {
				FinishPull(1);
			}
		});
	}

	private void SetContent(UserCard userCard) {
		nickName.setText(userCard.getNickName());
		signature.setText(userCard.getState());
		// The numbers go through String.valueOf because setText with an int would be read as a
		// string resource id.
		liveNum.setText(String.valueOf(userCard.getMovie()));
		concern_num.setText(String.valueOf(userCard.getFollower()));
		fan_num.setText(String.valueOf(userCard.getFan()));
		// Without a head picture the default drawable is set, so an earlier avatar does not
		// remain.
		if (Utils.isNotEmpty(userCard.getHeadPic())) {
			PicUtils.ShowHeadPic(userCard.getHeadPic(), avatar);
		} else {
			avatar.setImageResource(R.drawable.tx);
		}
	}

	/**
	 * 刷新我的视频列表（type 0 第一页替换列表，type 1 追加下一页）
	 */
	private void RefreshUserVideoData() {
		// For example, userId 12 and page 2 are sent as a JSON object with those two fields in the
		// postparam form field.
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("userId", userId);
		hashMap.put("page", page);
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		RequestParams params = new RequestParams();
		params.put("postparam", str);
		// The token header is set on the shared client before each video request.
		client.addHeader("token", Utils.getValue(getActivity(), "token", ""));
		LogUtils.showLog(context, "我的视频列表请求参数:" + str);
		client.post(ScConstants.Global.VIDEOBYUSERID, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				FinishPull(1);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (getActivity() == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(new String(response));
					if (jsonObject.optInt("resCode") == 200) {
						JSONArray jo = jsonObject.optJSONArray("contentList");
						// Type 0 replaces the list and type 1 appends to it. For example, two
						// pages of 10 give 20 rows. A missing or empty contentList adds nothing,
						// so a refresh empties the list and the empty text is shown.
						if (type == 0) {
							list.clear();
						}
						for (int i = 0; jo != null && i < jo.length(); i++) {
							JSONObject jsonObj = (JSONObject) jo.opt(i);
							VideoObject vo = new VideoObject(jsonObj.optInt("id"), jsonObj.optString("hashed_id"),
									jsonObj.optString("userId"), jsonObj.optString("userName"),
									jsonObj.optString("pic"), jsonObj.optString("url"), jsonObj.optString("size"),
									jsonObj.optString("title"), jsonObj.optInt("audience"),
									jsonObj.optInt("praise"), jsonObj.optInt("state"), jsonObj.optString("path"),
									jsonObj.optString("groupId"), jsonObj.optLong("createTime"),
									jsonObj.optString("duration"), jsonObj.optInt("type"),
									jsonObj.optString("typePic"), jsonObj.optInt("screenType"),
									jsonObj.optString("m3u8Url"));
							list.add(vo);
						}
						// The order is: end the pull, notify the adapter, then size the list from
						// the adapter's rows, then switch between the list and the empty text.
						FinishPull(0);
						adapter.notifiDataVideos(list);
						setListViewHeightBasedOnChildren(listview);
						RefreshBottomView();
					} else {
						FinishPull(1);
						Toast.makeText(getActivity(), jsonObject.optString("reason"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					FinishPull(1);
				}
			}
		});
	}

	/**
	 * 结束下拉刷新或上拉加载，result 0 成功，1 失败
	 */
	private void FinishPull(int result) {
		// layout is null before the views are bound, and then there is nothing to finish.
		if (layout == null) {
			return;
		}
		// type was set by whichever gesture started the load, so the matching indicator is ended.
		if (type == 0) {
			layout.refreshFinish(result);
		} else {
			layout.loadmoreFinish(result);
		}
	}

	private void RefreshBottomView() {
		if (list.size() > 0) {
			listview.setVisibility(View.VISIBLE);
			tv_no_video.setVisibility(View.GONE);
		} else {
			listview.setVisibility(View.GONE);
			tv_no_video.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A pull down reloads the card and page 1 of the videos. A pull up asks only for the next
	 * video page and leaves the card as it is.
	 */
	PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			type = 0;
			page = 1;
			RefreshUserInfoData(true);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			type = 1;
			page++;
			RefreshUserVideoData();
		}
	};

	/**
	 * 列表在 ScrollView 里，高度按所有行算
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			// Each row is built afresh and measured with unspecified size. For example, 3 rows of
			// 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Posts the video's hashed_id as liveId together with its state. A resCode of 200 yields the
	 * like status, the viewer total and the user list for the player. Any other answer or a
	 * failure only logs or does nothing, and no player opens.
	 */
	private void UserAccess(final int liveId, final VideoFile video, final String hashed_id,
			final String chatroomId, final int liveUserId, final int likeCount, final int state,
			final int screenType, final String pic) {
		com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("liveId", hashed_id);
		hashMap.put("state", state);
		Gson gson = new Gson();
		String str = gson.toJson(hashMap);
		params.addHeader("token", Utils.getValue(getActivity(), "token", ""));
		params.addBodyParameter("postparam", str);
		LogUtils.showLog(context, "用户进入直播观看参数:" + str);
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.showLog(context, "用户进入直播观看失败:" + msg);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (getActivity() == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.optInt("resCode") == 200) {
						JSONObject jo = jsonObject.optJSONObject("content");
						int isPraised = jo.optInt("isPraised");
						int totalUser = jo.optInt("totalUser");
						JSONArray ja = jo.optJSONArray("userList");
						ArrayList<UserInfo> AudienceList = new ArrayList<UserInfo>();
						for (int i = 0; ja != null && i < ja.length(); i++) {
							JSONObject jsonObj = (JSONObject) ja.opt(i);
							AudienceList.add(new UserInfo(jsonObj.optInt("userId"), jsonObj.optString("nickName"),
									jsonObj.optString("headPic")));
						}
						// totalUser is passed on as audience, and the audience list travels as a
						// Serializable extra.
						startPlayer(liveId, video, hashed_id, chatroomId, liveUserId, likeCount, state, totalUser,
								isPraised, screenType, pic, AudienceList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void startPlayer(int liveId, VideoFile video, String hashed_id, String chatroomId, int liveUserId,
			int likeCount, int state, int audience, int isPraised, int screenType, String pic,
			ArrayList<UserInfo> AudienceList) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("TITLE", video.getName());
		bundle.putString("PATH", video.getPath());
		bundle.putString("hashed_id", hashed_id);
		bundle.putString("chatroomId", chatroomId);
		bundle.putInt("liveUserId", liveUserId);
		bundle.putInt("liveId", liveId);
		bundle.putInt("likeCount", likeCount);
		bundle.putInt("state", state);
		bundle.putInt("audience", audience);
		bundle.putInt("isPraised", isPraised);
		bundle.putInt("screenType", screenType);
		bundle.putSerializable("audienceList", AudienceList);
		bundle.putString("pic", pic);
		intent.putExtras(bundle);
		// State 1 opens DemoPlayer, and any other state opens DemoPlayerTwo.
		if (state == 1) {
			intent.setClass(getActivity(), DemoPlayer.class);
		} else {// 2 录播、3 回看
			intent.setClass(getActivity(), DemoPlayerTwo.class);
		}
		// 结果（点自己的头像）交给 TabActivity，与其他页面一致
		getActivity().startActivityForResult(intent, 4);
	}
}
