/*
 * Shows a server-fed, paged list of activity entries in a pull-to-refresh list and opens a tapped
 * entry in a web page. onActivityCreated loads the stored token and starts the first request.
 * After that, the pull listener sets type and page and calls VideoList, whose callback parses the
 * reply into the shared list and hands off to InitData, which builds or notifies the adapter and
 * ends the pull. The callbacks read type and page when the reply arrives, not when the request was
 * sent. UserAccess posts a join request for a live session, and startPlayer launches a player with
 * a bundle of session values.
 */
package com.yx.schoolcut;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.schoolcut.adapter.ActiveAdapter;
import com.yx.schoolcut.base.MyFragment;
import com.yx.schoolcut.entity.Active;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.player.VideoFile;
import com.yx.schoolcut.refresh.PullToRefreshLayout;
import com.yx.schoolcut.refresh.PullableListView;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragment extends MyFragment {
    /**
     * One HttpUtils instance sends every request made by this fragment.
     */
    HttpUtils http = new HttpUtils();
    /**
     * Entries in display order. The list is passed to the adapter once and is only cleared or
     * appended in place, never reassigned, so notifyDataSetChanged redraws from the same object.
     */
    ArrayList<Active> list = new ArrayList<Active>();
    ActiveAdapter adapter;

    public static DisplayImageOptions options;
    public static ImageLoader imageLoader;
    int type = 0;
    int page = 1;
    int first = 1;
    /**
     * Starts empty so onActivityCreated replaces it with the stored "default_token"; VideoList and
     * UserAccess send it as the "token" header.
     */
    String token = "";
    Dialog dialog;
    /**
     * Rebuilt on every item tap; the latest one is also published through Constants.LiveBundle.
     */
    Bundle bundle;
    /**
     * Filled by ViewUtils.inject in onCreateView, so this and listView are null until that call
     * has run.
     */
    @ViewInject(R.id.refresh_view)
    PullToRefreshLayout layout;
    @ViewInject(R.id.content_view)
    PullableListView listView;
    /**
     * type selects the mode for the next response: 0 replaces the list and resets page to 1; 1
     * appends the next page. For example, after one refresh and two load-mores, first = 4, page =
     * 3 and type = 1. A load-more that fails takes its page back, so the next one asks for it
     * again.
     */
    PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            type = 0;
            page = 1;
            first++;
            VideoList(pullToRefreshLayout);
        }

        @Override
        public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
            type = 1;
            page++;
            first++;
            Log.v("tag", "type11111111111:" + type);
            VideoList(pullToRefreshLayout);
        }
    };
    /**
     * Cleared when a UserAccess reply has resCode 200; startPlayer takes a list of this type and
     * puts it in the player's bundle.
     */
    ArrayList<UserInfo> AudienceList = new ArrayList<UserInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_fragment, null);
        // Binds the @ViewInject fields to views inside v; onActivityCreated relies on layout and
        // listView being set here.
        ViewUtils.inject(this, v);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps a token that is already set and falls back to the stored value, or "" if none is
        // stored.
        if (token == null || token.equals("")) {
            token = Utils.getValue(getActivity(), "default_token", "");
        }
        // This layout is not the one on screen. It only satisfies VideoList's parameter for the
        // initial load; finishing it does nothing.
        PullToRefreshLayout pullToRefreshLayout = new PullToRefreshLayout(getActivity());
        // Only the on-screen layout gets the listener, so pulls after the first load finish on the
        // real view.
        layout.setOnRefreshListener(listener);
        // The initial load runs with the field defaults type 0 and page 1, so its reply replaces
        // the list.
        VideoList(pullToRefreshLayout);

    }

    private void VideoList(PullToRefreshLayout pullToRefreshLayout) {

        // The server expects a form field "postparam" holding JSON; for page 3 it is {"page":3}.
        RequestParams params = new RequestParams();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("page", page);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);
        params.addHeader("token", token);
        params.addBodyParameter("postparam", str);
        System.out.println("token:" + token);
        System.out.println("活动列表参数:" + str);
        http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.ACTIVELIST, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                Boolean Network_state = MobileInformation.isNetworkAvailable(getActivity());
                // The pull state is finished with code 1 for failure; when the network is reported
                // down a toast is shown as well. Success uses code 0.
                if (!Network_state) {
                    Toast.makeText(getActivity(), "请检查您的网络", Toast.LENGTH_LONG).show();
                }
                // type is read when the callback runs, so it reflects the most recent pull, not
                // necessarily the one that sent this request.
                if (type == 0) {
                    pullToRefreshLayout.refreshFinish(1);
                } else if (type == 1) {
                    page--;
                    pullToRefreshLayout.loadmoreFinish(1);
                }

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("视频列表返回数据:" + responseInfo.result);
                Log.v("tag", "type222222222222222:" + type);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.optInt("resCode") == 200) {
                        // Clearing only after a 200 reply keeps the old rows on screen when a
                        // refresh fails.
                        if (type == 0) {
                            list.clear();
                        }
                        // Missing fields fall back to opt defaults: 0 for id, type and createTime,
                        // and "" for title, pic and url.
                        if (Utils.isNotEmpty(jsonObject.optJSONArray("contentList"))) {
                            JSONArray ja = jsonObject.optJSONArray("contentList");
                            if (ja.length() > 0 && Utils.isNotEmpty(ja)) {
                                for (int i = 0; i < ja.length(); i++) {
                                    // An element that is not a JSON object makes this cast throw,
                                    // which the catch below turns into a failure.
                                    JSONObject jsonObj = (JSONObject) ja.opt(i);
                                    Active active = new Active(jsonObj.optInt("id"), jsonObj.optString("title"), jsonObj.optInt("type"),
                                            jsonObj.optString("pic"), jsonObj.optString("url"), jsonObj.optLong("createTime"));
                                    list.add(active);
                                }
                            }
                        }

                        // Runs even when contentList is absent or empty, so a refresh with no
                        // entries still clears the rows and ends the pull with success.
                        InitData(pullToRefreshLayout);
                    } else {
                        // Another resCode ends the pull as a failure.
                        onFailure(null, jsonObject.optString("reason"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(null, e.getMessage());
                }
            }
        });
    }

    private void InitData(final PullToRefreshLayout pullToRefreshLayout) {

        Log.v("tag", "type:" + type);

        // The first list that arrives builds the adapter, whether it comes from the initial load
        // or from a pull after that load failed. Every pass then notifies it and finishes its pull
        // state; for the initial load that layout is a stand-alone instance, where finishing does
        // nothing.
        if (adapter == null) {
            Log.v("tag", "11111111111111111111");
            adapter = new ActiveAdapter(getActivity(), list);
            listView.setAdapter(adapter);

        }
        if (type == 0) {
            Log.v("tag", "2222222222222222222222222");
            adapter.notifyDataSetChanged();
            pullToRefreshLayout.refreshFinish(0);

        } else if (type == 1) {
            Log.v("tag", "333333333333333333333333");
            adapter.notifyDataSetChanged();
            pullToRefreshLayout.loadmoreFinish(0);
        }


        // Setting the listener on every pass replaces the earlier one. It reads list at tap time,
        // so a position maps to whatever row sits there now.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int type = list.get(position).getType();
                final String title = list.get(position).getTitle();
                String url = list.get(position).getUrl();
                final String pic = list.get(position).getPic();
                final int liveId = list.get(position).getId();
                // WebActivity gets title, liveId and url. Constants.LiveBundle holds the same
                // bundle so other code can read it without the intent.
                Intent intent = new Intent(getActivity(), WebActivity.class);
                bundle = new Bundle();
                bundle.putString("title", title);
                bundle.putInt("liveId", liveId);
                bundle.putString("url", url);
                intent.putExtras(bundle);
                Constants.LiveBundle = bundle;
                startActivity(intent);
            }
        });


    }


    /**
     * The request sends hushed_id under the JSON key "liveId", not the int liveId parameter,
     * together with state; the other parameters are not put in the request. A failed request shows
     * a toast with the message.
     */
    private void UserAccess(final int liveId, final VideoFile video, String hushed_id, String ChatId, int live_user, int like_count, int state, int audience, int screenType) {

        RequestParams params = new RequestParams();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("liveId", hushed_id);
        hashMap.put("state", state);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);
        params.addHeader("token", token);
        params.addBodyParameter("postparam", str);
        System.out.println("用户进入直播观看参数:" + str);
        http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String msg) {
                System.out.println("用户进入直播观看直播失败");
                Toast.makeText(getActivity(), "用户进入直播观看失败:" + msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("用户进入直播观看返回的数据:" + responseInfo.result);

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.optInt("resCode") == 200) {
                        // getJSONObject throws when "content" is missing. The catch below only
                        // prints the stack trace, so that case shows no message to the user.
                        JSONObject jo = jsonObject.getJSONObject("content");
                        int isPraised = jo.optInt("isPraised");
                        int totalUser = jo.optInt("totalUser");
                        JSONArray array = jo.optJSONArray("userList");
                        // Only the audience list is cleared here; isPraised, totalUser and the
                        // user array are read into locals and not stored.
                        AudienceList.clear();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Packs the video's name and path plus the session values into a bundle under fixed keys, for
     * example "TITLE", "PATH" and "hashed_id".
     */
    private void startPlayer(int liveId, VideoFile video, String hushed_id, String chatroomId, int liveUserId, int like_count, int state, int audience, int isPraised, int screenType, ArrayList<UserInfo> AudienceList, String pic) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", video.getName());
        bundle.putString("PATH", video.getPath());
        bundle.putString("hashed_id", hushed_id);
        bundle.putString("chatroomId", chatroomId);
        bundle.putInt("liveUserId", liveUserId);
        bundle.putInt("liveId", liveId);
        bundle.putInt("likeCount", like_count);
        bundle.putInt("state", state);
        bundle.putInt("audience", audience);
        bundle.putInt("isPraised", isPraised);
        bundle.putInt("screenType", screenType);
        bundle.putSerializable("audienceList", AudienceList);
        bundle.putString("pic", pic);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), DemoPlayer.class);
        // Started through the host activity with request code 4, so the result goes to the
        // activity's onActivityResult, not to this fragment's.
        getActivity().startActivityForResult(intent, 4);
    }
}
