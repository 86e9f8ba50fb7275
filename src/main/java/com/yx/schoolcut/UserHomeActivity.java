/*
 * Shows another user's profile page: their card (nickname, signature, counts, avatar or banner,
 * follow state) and a paged list of their videos, with follow, private chat and video playback.
 * onCreate reads the target user from the extras and calls RefreshUserInfoData, which loads the
 * card, applies it through handler, SetView and SetContent, then chains into RefreshUserVideoData.
 * The pull-to-refresh listener sets the shared type and page fields before each reload, and
 * PullFailed reads them to end the right gesture. Tapping a video goes through UserAccess to fetch
 * viewer data, then startPlayer opens a player screen.
 */
package com.yx.schoolcut;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yx.schoolcut.adapter.UserHomeAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.UserCard;
import com.yx.schoolcut.entity.UserInfo;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.player.VideoFile;
import com.yx.schoolcut.refresh.PullToRefreshLayout;
import com.yx.schoolcut.refresh.PullableScrollView;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的个人主页模块
 */
public class UserHomeActivity extends MyBaseActivity {

    /**
     * Filled by ViewUtils.inject in onCreate; these are the widgets for a normal user (role 1),
     * and InitView hides them until the card says which role applies.
     */
    @ViewInject(R.id.set)private ImageView set;
    @ViewInject(R.id.area)private LinearLayout area;
    @ViewInject(R.id.avatar)private ImageView avatar;
    @ViewInject(R.id.niceName)private TextView nickName;
    @ViewInject(R.id.signature)private TextView signature;
    @ViewInject(R.id.liveNum)private TextView liveNum;
    @ViewInject(R.id.concern_num)private TextView concern_num;
    @ViewInject(R.id.fan_num)private TextView fan_num;
    @ViewInject(R.id.concern)private LinearLayout concern;
    @ViewInject(R.id.fans)private LinearLayout fans;
    @ViewInject(R.id.add_concern)private ImageView add_concern;
    @ViewInject(R.id.accost)private ImageView accost;
    @ViewInject(R.id.back)private ImageView back;
    @ViewInject(R.id.scrollview)PullableScrollView scrollview;
    @ViewInject(R.id.refresh_view)PullToRefreshLayout layout;
    @ViewInject(R.id.listview)ListView listview;
    @ViewInject(R.id.tv_no_video) TextView tv_no_video;

    // VIP用户界面
    @ViewInject(R.id.vip_username) TextView vip_username;
    /**
     * VIP widgets (role 2); only SetView makes them visible, so a card with any other role leaves
     * them hidden.
     */
    @ViewInject(R.id.vip_add_concern)private ImageView vip_add_concern;
    @ViewInject(R.id.cass_vip)private ImageView cass_vip;
    @ViewInject(R.id.vip_signature) TextView vip_signature;
    @ViewInject(R.id.head_bg)private ImageView head_bg;

    Dialog dialog;
    /**
     * Message code that makes handler copy follower, fan and movie counts and the avatar from the
     * fields onto the screen.
     */
    public static final int CONCENT = 2;
    /**
     * Request code for opening FansActivity; onActivityResult does nothing with it beyond the
     * superclass call.
     */
    private static final int FANS = 5;
    UserHomeAdapter adapter;
    /**
     * xUtils client, used only by UserAccess; the follow and video-list calls use the
     * AsyncHttpClient below.
     */
    HttpUtils http = new HttpUtils();
    ArrayList<String> liveList = new ArrayList<String>();
    /**
     * Backing data for adapter; RefreshUserVideoData clears it on a full refresh and appends to it
     * on load-more, and item clicks index into it by position.
     */
    ArrayList<VideoObject> list = new ArrayList<VideoObject>();
    /**
     * Shared by RefreshUserVideoData and AddConcern, which each add the token header before
     * posting.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Field-level params reused by every video-list request; each call sets its "postparam" entry
     * again before posting.
     */
    RequestParams params = new RequestParams();
    /**
     * Id of the profile being viewed; taken from the stored externalId and then from the "userId"
     * extra, and used for the card, the video list, the chat id and the follow target.
     */
    int userId;
    /**
     * look controls whether SetContent updates the follow-button images (only when "1"); state
     * holds the card's signature text, which SetContent shows.
     */
    String name,look = "0",headPic = "",state = "";
    String chatName;
    /**
     * 0 means not following, 1 means following; AddConcern flips it before the request and flips
     * it back if the request fails.
     */
    int followState;
    int movie = 0;
    int fan = 0;
    int follower;
    /**
     * 1 selects the normal-user layout and 2 the VIP layout in both SetView and SetContent.
     */
    int role;
    int first = 1;
    boolean isFirst = true;          // 刷新界面
    boolean isFirstRefreshVideo = true;   // 刷新视频, 只在第一次刷新时有smoothScrollTo, 避免多次刷新导致不在顶部
    String avatar_url = "";
    /**
     * Passed to UserHomeAdapter as well; only CONCENT is handled here, and every other message
     * code falls through to the superclass.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CONCENT:
                    // Views are null-checked because the message runs later on the main thread,
                    // possibly after the screen has gone.
                    if (concern_num != null && fan_num != null && liveNum != null) {
                        concern_num.setText(String.valueOf(follower));
                        fan_num.setText(String.valueOf(fan));
                        liveNum.setText(String.valueOf(movie));
                    }
                    // An empty headPic falls back to the bundled default avatar instead of loading
                    // a URL.
                    if (avatar != null) {
                        if (Utils.isNotEmpty(headPic)) {
                            LogUtils.showLog(context, "listview下拉刷新加头部的url1:"+headPic);
                            PicUtils.ShowHeadPic(headPic, avatar);
                        } else {
                            avatar.setImageResource(R.drawable.tx);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * 0 for a full pull-down refresh, 1 for a load-more; set by listener and read when the video
     * response or a failure arrives.
     */
    int type = 0;
    /**
     * Page sent to the video-list API; reset to 1 on refresh, incremented on load-more, and moved
     * back by PullFailed when a load-more fails.
     */
    int page = 1;
    String token = "";
    /**
     * Only the "back" extra can change it; the default "0" makes the chat button open a private
     * chat.
     */
    String ac_back = "0";// 为"1"时私聊按钮直接关闭本页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_her_home);
        // Injection must run before any of the @ViewInject fields are used, InitView included.
        ViewUtils.inject(this);
        token = Utils.getValue(this, "token", "");
        Bundle bundle = this.getIntent().getExtras();
        // With no extras, look stays "0" and userId stays 0, so the card request is made for user
        // 0.
        if(Utils.isNotEmpty(bundle)){
            // The extras must carry "look", since a missing key gives null and the equals call
            // below would throw.
            look = bundle.getString("look");
            if(look.equals("1")){
                look = bundle.getString("look");
            }
            // Starts from the signed-in user's own id, so an explicit "userId" extra, when
            // present, replaces it.
            String externalId = Utils.getValue(this, "externalId", "").trim();
            if(Utils.isNotEmpty(externalId)){
                // parseInt throws NumberFormatException if the stored externalId is not a plain
                // integer.
                userId = Integer.parseInt(externalId);
            }
            if(Utils.isNotEmpty(bundle.getInt("userId"))){
                userId = bundle.getInt("userId");
            }
            String backExtra = bundle.getString("back");
            if (Utils.isNotEmpty(backExtra)) {
                ac_back = backExtra;
            }
        }
        // Hides role-specific widgets before any data arrives, so nothing for the wrong role
        // flashes on screen.
        InitView();
        // The adapter must exist before setListViewHeightBasedOnChildren, which returns early
        // while adapter is null.
        adapter = new UserHomeAdapter(this, list, handler);
        listview.setAdapter(adapter);
        layout.setOnRefreshListener(listener);
        setListViewHeightBasedOnChildren(listview);
        SetListener();
        // true chains the video-list load after the card arrives; both refresh gestures also pass
        // true.
        RefreshUserInfoData(true);
    }
    /**
     * Puts the page into its neutral state: both role layouts hidden, follow and chat buttons
     * disabled, default banner and empty-list text set. SetView later enables only the layout for
     * the loaded role.
     */
    public void InitView(){
        concern.setEnabled(false);
        fans.setEnabled(false);
        avatar.setEnabled(false);
        set.setVisibility(View.GONE);
        area.setVisibility(View.GONE);
        avatar.setVisibility(View.GONE);
        nickName.setVisibility(View.GONE);
        signature.setVisibility(View.GONE);

        add_concern.setVisibility(View.GONE);
        add_concern.setEnabled(false);
        accost.setVisibility(View.GONE);
        accost.setEnabled(false);

        vip_username.setVisibility(View.GONE);
        vip_add_concern.setVisibility(View.GONE);
        vip_add_concern.setEnabled(false);
        cass_vip.setVisibility(View.GONE);
        head_bg.setBackgroundResource(R.drawable.img);
        tv_no_video.setText(context.getResources().getString(R.string.tips_other_no_video));
    }
    /**
     * Wires all click handlers. The follow and chat handlers re-read the token on each tap, so a
     * login or logout after the page opened is seen.
     */
    public void SetListener(){
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserHomeActivity.this.finish();
            }
        });
        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserHomeActivity.this, SetActivity.class));

            }
        });
        concern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserHomeActivity.this, ConcernedActivity.class);
                startActivityForResult(intent, 2);
            }
        });
        fans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserHomeActivity.this, FansActivity.class);
                startActivityForResult(intent, FANS);
            }
        });
        // With no saved token, MainActivity is opened with sign_out "0" instead of sending a
        // follow request.
        add_concern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.showLog(context, "add_concern click");
                String token = Utils.getValue(UserHomeActivity.this, "token", "");
                if (Utils.isNotEmpty(token)) {
                    AddConcern();
                } else {
                    Intent intent = new Intent(UserHomeActivity.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_out", "0");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        // Same flow as add_concern; the VIP layout has its own button, and both call AddConcern,
        // which updates the images on both.
        vip_add_concern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.showLog(context, "vip concern click");
                String token = Utils.getValue(UserHomeActivity.this, "token", "");
                if (Utils.isNotEmpty(token)) {
                    AddConcern();
                } else {
                    Intent intent = new Intent(UserHomeActivity.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("sign_out", "0");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        accost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No token sends the user to MainActivity without the sign_out extra, unlike the
                // follow buttons.
                String token = Utils.getValue(UserHomeActivity.this, "token", "");
                if (Utils.isNotEmpty(token)) {
                    if (ac_back.equals("1")) {
                        UserHomeActivity.this.finish();
                    } else {
                        System.out.println("userId:"+String.valueOf(userId)+"name:"+name);
                        // The profile's numeric userId is the chat target id and the card's
                        // nickname is the title.
                        startPrivateChat(String.valueOf(userId),name);
                    }
                }else{
                    Intent intent = new Intent(UserHomeActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Returning true consumes the long press, so it does nothing and no item click follows it.
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return true;
            }
        });
        // Collects everything the player needs from the tapped VideoObject, then hands off to
        // UserAccess, which opens the player only after the server confirms entry.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String chatroomId = list.get(position).getGroupId();
                System.out.println("加入聊天室成功");
                System.out.println("下标:"+String.valueOf(position));
                String url = list.get(position).getUrl().toString();
                String hashed_id = list.get(position).getHashed_id();
                System.out.println("视频连接："+url);
                int liveId = list.get(position).getId();
                int state = list.get(position).getState();
                int screenType = list.get(position).getScreenType();
                // The VideoFile carries only the stream URL as its path; the name is empty and the
                // last argument is 0.
                VideoFile vf = new VideoFile("", url, "", 0);
                // The VideoObject keeps userId as a string, so a non-numeric value throws
                // NumberFormatException here.
                int liveUserId = Integer.parseInt(list.get(position).getUserId());
                int likeCount = list.get(position).getPraise();
                String pic = list.get(position).getPic();
                int audience = list.get(position).getAudience();
                UserAccess(liveId,vf,hashed_id,chatroomId,liveUserId,likeCount,state,audience,screenType,pic);
            }

        });
    }
    /**
     * Shared scratch list for UserAccess; it is filled from one response, handed to startPlayer
     * and cleared right after, so the next tap starts empty.
     */
    ArrayList<UserInfo> AudienceList = new ArrayList<UserInfo>();
    /**
     * Registers the user as a viewer of a video and, on resCode 200, opens the player with the
     * server's viewer data. The audience argument is not used; the server's totalUser is passed on
     * as the audience count instead.
     */
    private void UserAccess(final int liveId, final VideoFile video, final String hashed_id, final String chatroomId, final int liveUserId, final int likeCount, final int state, int audience, final int screenType, final String pic){
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        HashMap<String,Object> hashMap = new HashMap<String, Object>();
        // The server is sent the hashed id, not the numeric liveId, together with the video's
        // state.
        hashMap.put("liveId", hashed_id);
        hashMap.put("state", state);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);
        String token = Utils.getValue(UserHomeActivity.this, "token", "");
        params.addHeader("token", token);
        params.addBodyParameter("postparam", str);
        System.out.println("用户进入直播观看参数:"+str);
        // On failure, or when resCode is not 200, the player is never opened; the tap only logs.
        http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.USERACCESS, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("用户进入直播观看直播失败");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("用户进入直播观看返回的数据:"+responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.optInt("resCode") == 200) {
                        JSONObject jo = jsonObject.optJSONObject("content");
                        int isPraised = jo.optInt("isPraised");
                        int totalUser = jo.optInt("totalUser");
                        JSONArray ja = jo.optJSONArray("userList");
                        // A missing userList makes ja null and throws here; only JSONException is
                        // caught.
                        for(int i = 0 ; i <ja.length() ; i++){
                            JSONObject jsonObj = (JSONObject) ja.opt(i);
                            UserInfo user = new UserInfo(jsonObj.optInt("userId"), jsonObj.optString("nickName"), jsonObj.optString("headPic"));
                            AudienceList.add(user);
                        }
                        // Arguments pass in startPlayer's order: totalUser lands in its audience
                        // slot and isPraised follows it.
                        startPlayer(liveId, video, hashed_id, chatroomId, liveUserId, likeCount, state, totalUser, isPraised,screenType,pic,AudienceList);
                        AudienceList.clear();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a bottom popup with Sina Weibo, WeChat and WeChat Moments share targets for the given
     * title and url.
     */
    private void ShareDialog(final String title,final String url) {
        View view = LayoutInflater.from(this).inflate(R.layout.share_dialog, null);
        LinearLayout sinaweibo = (LinearLayout) view.findViewById(R.id.sinaweibo);
        LinearLayout wechat = (LinearLayout) view.findViewById(R.id.wechat);
        LinearLayout wechatmoments = (LinearLayout) view.findViewById(R.id.wechatmoments);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        pop.setContentView(view);
        // A background drawable together with setOutsideTouchable lets a tap outside the popup
        // dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setTouchable(true);

        // Anchored at the bottom of the window with no offset.
        pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        final String content = "我在丝瓜咖上面看的"+title+"节目，挺不错哦，分享给您哦";
        final String network_avatar = Utils.getValue(UserHomeActivity.this, "network_avatar", "");
        Utils.getValue(UserHomeActivity.this, "video_share", "");
        Utils.getValue(UserHomeActivity.this, "time_stamp", "");
        System.out.println(url);
        sinaweibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                Platform.ShareParams sp = new Platform.ShareParams();
                // Weibo gets the link appended to the text, since no separate url field is set for
                // it.
                sp.setText(content+url);
                // Weibo uses the viewed user's avatar as the image; WeChat uses the stored
                // network_avatar. Both fall back to the stored share_pic.
                if (Utils.isNotEmpty(headPic)) {
                    sp.setImageUrl(headPic);
                } else {
                    String share_pic = Utils.getValue(UserHomeActivity.this, "share_pic", "");
                    sp.setImageUrl(share_pic);
                }
                Platform weibo = ShareSDK.getPlatform(UserHomeActivity.this, SinaWeibo.NAME);
                weibo.SSOSetting(true);
                weibo.setPlatformActionListener((PlatformActionListener) UserHomeActivity.this);
                weibo.share(sp);
            }
        });
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setText(content);
                sp.setUrl(url);
                if (Utils.isNotEmpty(network_avatar)) {
                    sp.setImageUrl(network_avatar);
                } else {
                    String share_pic = Utils.getValue(UserHomeActivity.this, "share_pic", "");
                    sp.setImageUrl(share_pic);
                }
                // SHARE_WEBPAGE makes WeChat show a link card built from title, text, image and
                // url.
                sp.setShareType(Platform.SHARE_WEBPAGE);
                Platform we = ShareSDK.getPlatform(UserHomeActivity.this, Wechat.NAME);
                we.setPlatformActionListener((PlatformActionListener) UserHomeActivity.this);
                we.share(sp);
                // The WeChat handlers dismiss after sharing, while the Weibo handler dismisses
                // before.
                pop.dismiss();
            }
        });
        wechatmoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitle(title);
                sp.setText(content);
                sp.setUrl(url);
                if (Utils.isNotEmpty(network_avatar)) {
                    sp.setImageUrl(network_avatar);
                } else {
                    String share_pic = Utils.getValue(UserHomeActivity.this, "share_pic", "");
                    sp.setImageUrl(share_pic);
                }
                sp.setShareType(Platform.SHARE_WEBPAGE);
                Platform wechatmoments = ShareSDK.getPlatform(UserHomeActivity.this, WechatMoments.NAME);
                wechatmoments.setPlatformActionListener((PlatformActionListener) UserHomeActivity.this);
                wechatmoments.share(sp);
                pop.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Shows the layout for the loaded role and enables its follow button: role 1 gets avatar,
     * nickname, signature, area, follow and chat; role 2 gets the VIP name, follow button and
     * badge. onSuccess calls it only on the first card load.
     */
    public void SetView(){
        LogUtils.showLog(context, "SetView = " + role);
        if (role == 1) { //普通用户
            avatar.setVisibility(View.VISIBLE);
            nickName.setVisibility(View.VISIBLE);
            signature.setVisibility(View.VISIBLE);
            add_concern.setVisibility(View.VISIBLE);
            add_concern.setEnabled(true);
            accost.setVisibility(View.VISIBLE);
            accost.setEnabled(true);
            area.setVisibility(View.VISIBLE);

            vip_username.setVisibility(View.GONE);
            vip_add_concern.setVisibility(View.GONE);
            vip_add_concern.setEnabled(false);
            cass_vip.setVisibility(View.GONE);
            // Only the normal layout swaps the banner here; for VIP, SetContent loads headPic into
            // head_bg.
            head_bg.setBackgroundResource(R.drawable.user_content_bg);
        } else if (role == 2) { //VIP用户
            avatar.setVisibility(View.GONE);
            nickName.setVisibility(View.GONE);
            accost.setVisibility(View.GONE);
            accost.setEnabled(false);
            add_concern.setVisibility(View.GONE);
            add_concern.setEnabled(false);
            area.setVisibility(View.GONE);
            signature.setVisibility(View.GONE);
            area.setVisibility(View.GONE);

            // The VIP layout has no chat button, since accost stays hidden and disabled for role
            // 2.
            vip_username.setVisibility(View.VISIBLE);
            vip_add_concern.setVisibility(View.VISIBLE);
            vip_add_concern.setEnabled(true);
            cass_vip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the card into the fields and text views. It reads role, state and followState from
     * fields, so it must run after RefreshUserInfoData has set them from the same card.
     */
    public void SetContent(UserCard userCard) {
        fan = userCard.getFan();
        movie = userCard.getMovie();
        name = userCard.getNickName();
        follower = userCard.getFollower();
        headPic = userCard.getHeadPic();

        fan_num.setText(String.valueOf(fan));
        liveNum.setText(String.valueOf(movie));
        concern_num.setText(String.valueOf(follower));
        nickName.setText(name);
        // A normal user's headPic is their avatar; for a VIP it is drawn as the large header
        // banner.
        if (role == 1) { // 普通用户
            if (Utils.isNotEmpty(headPic)) {
                LogUtils.showLog(context, "listview下拉刷新加头部的url2:"+headPic);
                PicUtils.ShowHeadPic(headPic, avatar);
            } else {
                avatar.setImageResource(R.drawable.tx);
            }
            signature.setText(state);
        } else if (role == 2) { // VIP用户
            if (Utils.isNotEmpty(headPic)) {
                PicUtils.ShowLoadVideoPic(headPic, head_bg);
            } else {
                head_bg.setBackgroundResource(R.drawable.user_content_bg);
            }
            vip_username.setText(name);
            vip_signature.setText(state);
        }

        // Example: look "1" and followState 1 show the cancel-follow image on both buttons; with
        // look "0" the button images are left as they are.
        if (look.equals("1")) {
            if (followState == 0) {
                add_concern.setImageResource(R.drawable.concern_two);
                vip_add_concern.setImageResource(R.drawable.concern_two);
            } else if (followState == 1) {
                add_concern.setImageResource(R.drawable.cancel_attention);
                vip_add_concern.setImageResource(R.drawable.cancel_attention);
            }
        }

    }

    /**
     * 带参数刷新个人名片界面数据
     */
    private void RefreshUserInfoData(final boolean needRefreshVideo) {
        // Loads the profile card through net. On success it sets the fields, posts CONCENT, runs
        // SetView once, runs SetContent and, if asked, reloads the videos; on failure or an
        // invalid token it ends the pending gesture through PullFailed.
        LogUtils.showLog(context, "获取用户名片url：" + ScConstants.Global.CARD + userId);
        net.LoadUserInfoData(userId, new NetInterface() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(Object obj) {
                // followState and state are set here only, not in SetContent, which depends on
                // them.
                UserCard userCard = (UserCard) obj;
                name = userCard.getNickName();
                chatName = userCard.getChatName();
                headPic = userCard.getHeadPic();
                state = userCard.getState();
                movie = userCard.getMovie();
                follower = userCard.getFollower();
                followState = userCard.getFollowState();
                fan = userCard.getFan();
                role = userCard.getRole();

                // Counts and avatar are updated both through this message and again directly in
                // SetContent.
                Message message = new Message();
                message.what = CONCENT;
                handler.sendMessage(message);

                // isFirst stops later refreshes from re-applying the role layout.
                if (isFirst) {
                    SetView();
                    isFirst = false;
                }
                SetContent(userCard);
                // After a card failure the video list is not requested.
                if (needRefreshVideo) { // 是否需要刷新视频列表
                    RefreshUserVideoData();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                PullFailed();
            }

            @Override
            public void ontokenInValid() {
                PullFailed();
            }
        });
    }

    /**
     * 刷新用户视频列表数据
     */
    private void RefreshUserVideoData() {
        // The loading dialog is closed on both the failure and the success path.
        dialogUtils.ShowLoading();
        HashMap<String,Object> hashMap = new HashMap<String, Object>();
        // Example: a load-more for user 7 sends {"userId":7,"page":2} as postparam.
        hashMap.put("userId", userId);
        hashMap.put("page", page);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);//视频列表
        params.put("postparam", str);
        // The token comes from TabActivity.real_token, not from this class's token field.
        client.addHeader("token", TabActivity.real_token);
        LogUtils.showLog(context, "用户视频列表请求参数:"+str);
        client.post(ScConstants.Global.VIDEOBYUSERID, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                dialogUtils.dismissLoading();
                PullFailed();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                System.out.println("视频列表返回数据:"+new String(response));
                try {
                    JSONObject jsonObject = new JSONObject(new String(response));
                    // A resCode other than 200 shows the server's reason and ends the gesture as a
                    // failure.
                    if (jsonObject.optInt("resCode")==200) {
                        JSONArray jo=jsonObject.optJSONArray("contentList");
                        // An empty or missing contentList leaves list as it was, for a refresh as
                        // well as a load-more.
                        if (Utils.isNotEmpty(jsonObject.optJSONArray("contentList"))) {
                            // A full refresh (type 0) replaces the list; a load-more (type 1)
                            // appends to it.
                            if (type == 0) {
                                list.clear();
                            }
                            for(int i = 0 ; i <jo.length() ; i++){
                                JSONObject jsonObj = (JSONObject) jo.opt(i);
                                // Each entry becomes a VideoObject; a missing field yields
                                // optInt's 0 or optString's empty string.
                                VideoObject vo = new VideoObject(jsonObj.optInt("id"), jsonObj.optString("hashed_id"), jsonObj.optString("userId"), jsonObj.optString("userName"), jsonObj.optString("pic"), jsonObj.optString("url"), jsonObj.optString("size"), jsonObj.optString("title"), jsonObj.optInt("audience"), jsonObj.optInt("praise"), jsonObj.optInt("state"), jsonObj.optString("path"), jsonObj.optString("groupId"), jsonObj.optLong("createTime"), jsonObj.optString("duration"), jsonObj.optInt("type"), jsonObj.optString("typePic"), jsonObj.optInt("screenType"), jsonObj.optString("m3u8Url"));
                                list.add(vo);
                            }
                        }
                        if (isFirstRefreshVideo) {// 只在第一次加载是有smooth
                            scrollview.smoothScrollTo(0, 0);
                            isFirstRefreshVideo = false;
                        }
                        // 0 tells PullToRefreshLayout the gesture succeeded; PullFailed passes 1.
                        if (type == 0) {
                            layout.refreshFinish(0);
                        }
                        else if (type == 1) {
                            layout.loadmoreFinish(0);
                        }
                        adapter.notifiDataVideos(list);
                        // The list height is recomputed after each data change so all rows stay
                        // visible.
                        setListViewHeightBasedOnChildren(listview);
                        // Switches between the list and the no-video text depending on whether
                        // list is empty.
                        RefreshBottomView();
                    } else {
                        String reason = jsonObject.optString("reason");
                        Toast.makeText(UserHomeActivity.this, reason, Toast.LENGTH_LONG).show();
                        PullFailed();
                    }
                } catch (Exception e) {
                    // A parse error is only printed; the gesture is not finished, but the loading
                    // dialog is still closed below.
                    e.printStackTrace();
                }
                dialogUtils.dismissLoading();
            }
        });
    }
    /**
     * 名片或视频请求失败：结束下拉刷新或上拉加载，上拉失败时页码退回，下次重新加载这一页
     */
    private void PullFailed() {
        if (type == 0) {
            layout.refreshFinish(1);
        } else if (type == 1) {
            // Example: loading page 3 fails, page goes back to 2, and the next pull-up raises it
            // to 3 again.
            page--;
            layout.loadmoreFinish(1);
        }
    }
    /**
     * Shows the list when it has items; otherwise hides it and shows tv_no_video.
     */
    public void RefreshBottomView() {
        if (list.size() > 0) {
            listview.setVisibility(View.VISIBLE);
            tv_no_video.setVisibility(View.GONE);
        } else {
            listview.setVisibility(View.GONE);
            tv_no_video.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Both gestures reload the card and then the videos; they differ only in type and page, which
     * the response handler and PullFailed read.
     */
    PullToRefreshLayout.OnRefreshListener listener = new PullToRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // A refresh restarts paging at page 1 so the new result replaces the list.
            type = 0;
            page = 1;
            first++;
            RefreshUserInfoData(true);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // page grows before the request; PullFailed undoes this if the load fails.
            type = 1;
            page++;
            first++;
            RefreshUserInfoData(true);
        }
    };

    /**
     * Sets the ListView's height to the sum of its rows plus the dividers between them, so the
     * list never needs to scroll on its own.
     */
    public void setListViewHeightBasedOnChildren(ListView listView){
        if(listView == null || adapter == null)
        {
            return;
        }
        int totalHeight = 0;
        // Every row is built through adapter.getView with no recycled view, so the cost grows with
        // the number of videos.
        for(int i = 0 ; i <adapter.getCount() ; i++){
            View listItem = adapter.getView(i,null,listView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight+= listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 120px with a 2px divider give 360 + 2 × 2 = 364px.
        params.height = totalHeight + (listView.getDividerHeight()*(adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
    /**
     * Packs the video and viewer data into a Bundle and opens the player screen chosen by state,
     * with request code 4.
     */
    private void startPlayer(int liveId,VideoFile video,String hashed_id,String chatroomId,int liveUserId,int likeCount,int state,int audience,int isPraised,int screenType,String pic,ArrayList<UserInfo> AudienceList){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // TITLE is the empty name and PATH the stream URL from the VideoFile built on item click.
        bundle.putString("TITLE", video.getName());
        bundle.putString("PATH", video.getPath());
        bundle.putString("hashed_id", hashed_id);
        bundle.putString("chatroomId", chatroomId);
        bundle.putInt("liveUserId", liveUserId);
        bundle.putInt("liveId", liveId);
        bundle.putInt("likeCount", likeCount);
        bundle.putInt("state", state);
        // audience here holds the server's totalUser passed in by UserAccess.
        bundle.putInt("audience", audience);
        bundle.putInt("isPraised", isPraised);
        bundle.putInt("screenType",screenType);
        // The list object is put into the extras as it is; UserAccess clears it after this method
        // returns.
        bundle.putSerializable("audienceList", AudienceList);
        bundle.putString("pic", pic);
        intent.putExtras(bundle);
        // state 1 opens the live player DemoPlayer; any other value opens DemoPlayerTwo.
        if (state==1) {
            intent.setClass(this, DemoPlayer.class);
        } else {// 2 录播、3 回看
            intent.setClass(this, DemoPlayerTwo.class);
        }
        startActivityForResult(intent, 4);
    }

    /**
     * 会话信息
     * @param chatId
     * @param title
     */
    private void startPrivateChat(String chatId, String title) {
        // RongIM.getInstance() is null-checked, so when it is null the tap does nothing.
        if (RongIM.getInstance() != null) {
            RongIM.getInstance().startPrivateChat(this, chatId, title);
        }
    }

    /**
     * 关注他人
     */
    private void AddConcern() {
        // Toggles the follow relation optimistically: followState flips first, the encrypted
        // request sends the new value, and the callbacks either keep it and update both button
        // images or flip it back.
        RequestParams params = new RequestParams();
        HashMap<String,Object> hashMap = new HashMap<String, Object>();
        // fromId is the signed-in user's stored externalId; an empty or non-numeric value throws
        // NumberFormatException before any request is made.
        hashMap.put("fromId",Integer.parseInt(Utils.getValue(UserHomeActivity.this, "externalId", "").trim()));//关注者id
        hashMap.put("targetId",userId);//被关注者的id
        // Example: not following (0) becomes 1 and the request asks to follow; following (1)
        // becomes 0 and asks to unfollow.
        if (followState == 0) {
            followState = 1;
        } else if (followState == 1) {
            followState = 0;
        }
        hashMap.put("state",followState);
        String stamps = String.valueOf(System.currentTimeMillis());
        // The current time in milliseconds goes into the payload as serial.
        hashMap.put("serial", stamps);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);
        // The whole JSON payload is 3DES-encrypted with DES.encrypt3DES before it is sent as
        // postparam.
        String encryptResult = DES.encrypt3DES(str);
        params.put("postparam", encryptResult);
        client.addHeader("token", TabActivity.real_token);
        client.post(ScConstants.Global.FOLLOW, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // 1 - followState undoes the flip: 1 goes back to 0 and 0 back to 1.
                followState = 1 - followState;// 没有关注成功，状态退回
                Toast.makeText(UserHomeActivity.this, "关注请求失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response));
                    // Any resCode other than 200, 1006 included, restores the previous follow
                    // state.
                    if (jsonObject.optInt("resCode") != 200) {
                        followState = 1 - followState;// 没有关注成功，状态退回
                    }
                    // The images change only after the server accepts, so the buttons always show
                    // the confirmed state.
                    if (jsonObject.optInt("resCode") == 200) {
                        if (followState==0) {
                            add_concern.setImageResource(R.drawable.concern_two);
                            vip_add_concern.setImageResource(R.drawable.concern_two);
                        } else if (followState==1) {
                            add_concern.setImageResource(R.drawable.cancel_attention);
                            vip_add_concern.setImageResource(R.drawable.cancel_attention);
                        }
                    } else if (jsonObject.optInt("resCode") == 1006) {
                        // resCode 1006 sends the user to MainActivity after the state has already
                        // been restored above.
                        Intent intent = new Intent();
                        intent.setClass(context, MainActivity.class);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Results from the fans list (FANS), the followed list (2) and the player (4) arrive here, and
     * nothing beyond the superclass call is done with them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void sendMsg() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }
}
