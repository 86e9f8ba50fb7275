/*
 * Login screen offering account login, registration, and third-party login through Sina Weibo or
 * WeChat via ShareSDK. A social-login tap stores a channel code, disables both social buttons and
 * asks the platform for the user profile. The ShareSDK callbacks only record the profile fields
 * and post a message to handler, and handleMessage does all the UI work. On a completed profile it
 * posts an encrypted registration payload to the server, saves the returned token and ids, and
 * moves to the next screen. It then asks the server for a RongIM token and connects to RongIM;
 * username, avatar and openid carry the profile from the callback to the request code.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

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
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.widget.TitleBar;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, Handler.Callback, PlatformActionListener {
    /** 用户名 */
    private String username;
    /** 用户头像 */
    private String avatar;
    /** 第三方id唯一 */
    private String openid;
    @ViewInject(R.id.login)
    private ImageView login; // 登录
    @ViewInject(R.id.pub_title)
    private TitleBar titleBar;
    @ViewInject(R.id.back)
    private ImageView back;
    @ViewInject(R.id.account_btn)
    private ImageView account_btn;
    @ViewInject(R.id.register)
    private TextView register;
    @ViewInject(R.id.user_protocol)
    private TextView user_protocol;
    @ViewInject(R.id.wechat_btn)
    private ImageView wechat_btn;
    @ViewInject(R.id.weibo_btn)
    private ImageView weibo_btn;
    @ViewInject(R.id.progress_lay)
    private LinearLayout progress_lay;
    /**
     * Message codes sent from the ShareSDK callbacks to handleMessage; the values only need to
     * differ from each other.
     */
    private static final int MSG_AUTH_CANCEL = 2;
    private static final int MSG_AUTH_ERROR = 3;
    private static final int MSG_AUTH_COMPLETE = 4;
    /**
     * Created in exInitLayout with this activity as its Callback; it carries the auth messages and
     * also runs the delayed myRunnable.
     */
    private Handler handler;

    Intent intent;
    Bundle bundle;
    /**
     * One xUtils client shared by the registration request and the RongIM token request.
     */
    HttpUtils http = new HttpUtils();

    @Override
    protected int exInitLayout() {
        // Handler(this) binds to the calling thread's looper and routes every message to
        // handleMessage below.
        handler = new Handler(this);
        return R.layout.activity_main;
    }

    @Override
    protected void exInitBundle() {
        super.exInitBundle();
    }

    @Override
    protected void exInitView() {

        MyApplication.getInstance().addActivity(MainActivity.this);
    }

    @Override
    protected void exInitAfter() {
        super.exInitAfter();
    }

    /**
     * Opens WebActivity with fromWebViewType set to type; the back button passes 1, while the
     * login success path builds its own intent with 0.
     */
    public void ReturnToWebView(int type) {// 返回网页
        Intent it = new Intent(MainActivity.this, WebActivity.class);
        it.putExtra("fromWebViewType", type);
        startActivity(it);
    }

    public void BackBtn() {// 返回按钮
        // When the flow started from the web side, reopen WebActivity first; finish runs in either
        // case, so this screen always closes.
        if (Constants.isFromWEB) {
            // 从WEB端过来的 返回时回去
            ReturnToWebView(1);
        }
        finish();
    }

    public void LoginBtn() {// 登陆按钮
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
    }

    public void RegisterBtn() {// 注册按钮
        startActivity(new Intent(MainActivity.this, RegisterActivity.class));
    }

    @OnClick({R.id.back, R.id.login, R.id.weibo_btn, R.id.wechat_btn, R.id.account_btn, R.id.register,
            R.id.user_protocol })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            BackBtn();
            break;
        case R.id.login:
            LoginBtn();
            break;
        case R.id.weibo_btn:
            // Show progress, schedule myRunnable to hide it after 5000 ms, and disable both social
            // buttons so no second authorization can start from them while one is pending.
            progress_lay.setVisibility(View.VISIBLE);
            handler.postDelayed(myRunnable, 5000);
            wechat_btn.setEnabled(false);
            weibo_btn.setEnabled(false);
            // Channel code saved for handleMessage to read back: 2 for Weibo here, 1 for WeChat
            // below; if nothing was saved it reads the default 4.
            Utils.saveValue(getApplicationContext(), "channel", "2");
            Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
            authorize(weibo);
            break;
        case R.id.wechat_btn:
            progress_lay.setVisibility(View.VISIBLE);
            handler.postDelayed(myRunnable, 5000);
            wechat_btn.setEnabled(false);
            weibo_btn.setEnabled(false);
            Utils.saveValue(getApplicationContext(), "channel", "1");
            Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
            authorize(wechat);
            break;
        case R.id.account_btn:
            LoginBtn();
            break;
        case R.id.register:
            RegisterBtn();
            break;
        case R.id.user_protocol:
            dialogUtils.ShowUserprotocol(Constants.user_protocol_url);
            break;
        }
    }

    private void authorize(Platform plat) {
        // Results come back through onComplete, onCancel and onError on this activity, and
        // showUser reports its outcome as ACTION_USER_INFOR, which is the action those callbacks
        // check.
        plat.setPlatformActionListener(this);
        // 关闭sso授权
        plat.SSOSetting(true);
        // 获取用户资料
        plat.showUser(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // JPush session tracking is paired: onResume here and onPause below.
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Only profile requests are answered; a cancel for any other action leaves the progress
        // panel and disabled buttons as they are.
        if (action == Platform.ACTION_USER_INFOR) {
            handler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // The profile fields are stored before the action check because handleMessage builds the
        // request from openid later, on the handler's thread.
        openid = platform.getDb().getUserId();// 获取id唯一
        username = platform.getDb().getUserName();
        avatar = platform.getDb().getUserIcon();
        System.out.println("第三方登录后获取的头像链接:" + avatar);
        if (action == Platform.ACTION_USER_INFOR) {
            Message msg = new Message();
            msg.what = MSG_AUTH_COMPLETE;
            handler.sendMessage(msg);
        }

    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        if (action == Platform.ACTION_USER_INFOR) {
            handler.sendEmptyMessage(MSG_AUTH_ERROR);
        }
        t.printStackTrace();

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_AUTH_CANCEL:
            progress_lay.setVisibility(View.GONE);
            wechat_btn.setEnabled(true);
            weibo_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), "取消授权", Toast.LENGTH_SHORT).show();
            break;
        case MSG_AUTH_ERROR:
            progress_lay.setVisibility(View.GONE);
            wechat_btn.setEnabled(true);
            weibo_btn.setEnabled(true);
            Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT).show();
            break;

        case MSG_AUTH_COMPLETE:
            RequestParams params = new RequestParams();
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            // The third-party id is sent under the key userName.
            hashMap.put("userName", openid);
            // Current time in milliseconds as serial, so two requests made in different
            // milliseconds carry different values.
            String stamps = String.valueOf(System.currentTimeMillis());
            hashMap.put("serial", stamps);
            // The saved string is parsed to an int: after a Weibo tap "2" becomes 2, and the
            // default "4" applies when no channel was saved.
            hashMap.put("channel", Integer.parseInt(Utils.getValue(context, "channel", "4")));
            LogUtils.showLog(context, Utils.getValue(context, "channel", "4"));
            String registrationId = Utils.getValue(getBaseContext(), "regId", "");
            System.out.println("从极光返回的id：" + registrationId);
            // Prefer the push registration id saved under regId; fall back to
            // MobileInformation.registrationId when that is empty.
            if (Utils.isNotEmpty(registrationId)) {
                hashMap.put("registrationId", registrationId);
            } else {
                hashMap.put("registrationId", MobileInformation.registrationId);
            }
            Gson gson = new Gson();
            String str = null;
            System.out.println("第三方登录请求的参数：" + gson.toJson(hashMap));
            // The JSON is sent encrypted with encrypt3DES; if encryption throws, the trace is
            // printed and str stays null when it is added as postparam.
            try {
                str = DES.encrypt3DES(gson.toJson(hashMap));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            params.addBodyParameter("postparam", str);
            http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REGISTER, params, new RequestCallBack<String>() {

                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    // Network failure: undo the busy state so the user can try again.
                    progress_lay.setVisibility(View.GONE);
                    wechat_btn.setEnabled(true);
                    weibo_btn.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(responseInfo.result);
                        System.out.println("注册返回的结果:" + jsonObject.toString());
                        LogUtils.showLog(mContext, "注册返回的结果:" + jsonObject.toString());
                        // Success requires resCode 200; any other code shows the server's reason
                        // text.
                        if (jsonObject.optInt("resCode") == 200) {
                            progress_lay.setVisibility(View.GONE);
                            wechat_btn.setEnabled(true);
                            weibo_btn.setEnabled(true);
                            // Saves the session: role 1, profile name and avatar, respTime as
                            // lastToken, then content.token and content.externalId; RequeseRong
                            // reads token and externalId back from this store.
                            Utils.saveValue(mContext, "role", "1");
                            Utils.saveValue(mContext, "username", username);
                            Utils.saveValue(mContext, "avatar", avatar);
                            String lastToken = jsonObject.optString("respTime");
                            Utils.saveValue(mContext, "lastToken", lastToken);
                            // If content is absent, optJSONObject returns null and this throws,
                            // landing in the catch below, which shows 登录失败.
                            String token = jsonObject.optJSONObject("content").optString("token");// 密钥
                            Utils.saveValue(getApplicationContext(), "token", token);
                            int externalId = jsonObject.optJSONObject("content").optInt("externalId");// 用户id
                            Utils.saveValue(mContext, "externalId", String.valueOf(externalId));
                            // first true sends a new user to PerfectMsgActivity; otherwise
                            // WebActivity is reopened with type 0, but only when the flow came
                            // from the web.
                            if (jsonObject.optJSONObject("content").optBoolean("first")) {
                                // first:true第一次使用，false表示不是第一次,然后就跳转到信息完善页面
                                startActivity(new Intent(MainActivity.this, PerfectMsgActivity.class));
                                finish();
                            } else {
                                // 不是第一次使用，从网页过来的就回到网页
                                if (Constants.isFromWEB) {
                                    Intent it = new Intent(MainActivity.this, WebActivity.class);
                                    it.putExtra("fromWebViewType", 0);
                                    startActivity(it);
                                }
                                finish();
                            }
                            // Still runs after finish(), since finish only schedules the close;
                            // the RongIM request uses the token and externalId saved just above.
                            RequeseRong();
                        } else {
                            progress_lay.setVisibility(View.GONE);
                            wechat_btn.setEnabled(true);
                            weibo_btn.setEnabled(true);
                            String resaon = jsonObject.optString("reason");
                            System.out.println("注册失败原因:" + resaon);
                            Toast.makeText(mContext, resaon, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        progress_lay.setVisibility(View.GONE);
                        wechat_btn.setEnabled(true);
                        weibo_btn.setEnabled(true);
                        Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
                    }
                }
            });

            break;
        }

        // Returning false lets Handler.handleMessage run as well; a plain Handler's version does
        // nothing.
        return false;
    }

    /**
     * Asks the server for a RongIM token for the saved externalId, authenticated by the saved
     * token header; this body is plain JSON, not encrypted, and failures or non-200 answers are
     * dropped without any message.
     */
    private void RequeseRong() {
        // 请求融云接口
        RequestParams params = new RequestParams();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        String externalId = Utils.getValue(getBaseContext(), "externalId", "").trim();// 用户的id
        System.out.println("externalId" + externalId);
        hashMap.put("userId", externalId);
        Gson gson = new Gson();
        String token = Utils.getValue(getBaseContext(), "token", "");// 获取token
        params.addHeader("token", token);
        params.addBodyParameter("postparam", gson.toJson(hashMap));
        http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.REGIM, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("请求融云返回的结果:" + responseInfo.result);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.optInt("resCode") == 200) {
                        String rong_token = jsonObject.optJSONObject("content").optString("token");
                        // content.token here is the RongIM token, separate from the app token
                        // saved at login.
                        LoginRong(rong_token);
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    private void LoginRong(final String rong_token) {
        // Connect only when running in the process named after the package, so the app's other
        // processes skip the connection.
        if (getApplicationInfo().packageName.equals(MyApplication.getCurProcessName(getApplicationContext()))) {
            // 获取融云token之后连接融云的服务器
            RongIM.connect(rong_token, new RongIMClient.ConnectCallback() {

                /**
                 * Token 错误。可以从下面两点检查 1. Token 是否过期，如果过期您需要向 App Server 重新请求一个新的 Token
                 * 2. token 对应的 appKey 和工程里设置的 appKey 是否一致
                 */
                @Override
                public void onTokenIncorrect() {

                    System.out
                            .println("Token 错误，在线上环境下主要是因为 Token 已经过期，您需要向 App Server 重新请求一个新的 Token");
                }

                /**
                 * 连接融云成功 @param userid 当前 token 对应的用户 id @see 此回调是SDK与融云的会话已经建立成功的回调。
                 */
                @Override
                public void onSuccess(String userid) {
                    // The RongIM token is persisted only after a successful connection, and
                    // message receiving is then set up.
                    Utils.saveValue(getApplicationContext(), "rong_token", rong_token);// 密钥
                    System.out.println("连接融云成功");
                    // 接收信息
                    Utils.receiveMessages();
                }

                /**
                 * 连接融云失败
                 * 
                 * @param errorCode
                 *            错误码
                 */
                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    System.out.println("连接融云失败,错误码:" + errorCode);
                }
            });
        }
    }

    /**
     * Hides only the progress panel after 5000 ms; the social buttons stay disabled until a
     * handler message or a request callback re-enables them.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            progress_lay.setVisibility(View.GONE);

        }
    };

    /**
     * Empty override: the system back key does nothing here, and leaving goes only through the
     * back view, which runs BackBtn.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽后退按钮
    }
}
