/*
 * Shows a splash screen for at least three seconds, then checks the stored login token with the
 * server and always opens TabActivity and finishes. While the splash is visible, onCreate starts
 * several independent background requests: client configuration, the splash-image schedule, a
 * video list, the user card and a Rong IM connection. Each request writes its results into
 * key-value storage through Utils or into app fields. The splash image follows a two-launch cycle:
 * GetBootAnimation stores image time windows and triggers downloads through handler messages 3 and
 * 4, and a later onCreate shows the stored image whose window contains the current time. The same
 * handler drives an APK download progress dialog through messages 0, 1 and 2, which the download
 * runnable sends through sendMsg.
 */
package com.yx.schoolcut;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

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
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.UserCard;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.utils.DES;
import com.yx.schoolcut.utils.FileCore;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.MobileInformation;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class WelcomActivity extends MyBaseActivity {
    /**
     * Static flag set to true in onResume and false in onPause, so other classes can tell whether
     * this screen is in front.
     */
    public static boolean isForeground = false;

    @ViewInject(R.id.welcome)
    ImageView welcome;

    /**
     * Shared client used only by CheckToken, created with a 10000 ms timeout; the other requests
     * build their own clients with default settings.
     */
    HttpUtils http = new HttpUtils(10000);
    /**
     * Holds the encrypted request body built by CheckToken; if encryption throws, the previous
     * value, initially empty, is sent instead.
     */
    String str = "";
    /**
     * Posted on handler with a 3000 ms delay in onCreate, so the splash stays at least that long
     * before CheckToken leaves it.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            CheckToken();

        }
    };

    String wel_path_one;//第一张图片的路径
    String startTime_one;//第一张图片的开始时间
    String endTime_one;//第一张图片的结束时间
    String wel_path_two;//第二张图片的路径
    String startTime_two;//第二张图片的开始时间
    String endTime_two;//第二张图片的结束时间
    /**
     * File paths of the downloaded first and second images, read back from storage in onCreate.
     */
    String wel_one_path;
    String wel_two_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
        ShareSDK.initSDK(this);
        ViewUtils.inject(this);
        // Creates a device-level fallback token once and keeps it across launches; VideoList sends
        // it when no login token is stored.
        String default_token = Utils.getValue(getApplicationContext(), "default_token", "");
        if (default_token == null || default_token.equals("")) {
            // The token is the millisecond timestamp followed by seven random digits, so a
            // 13-digit timestamp plus 7 digits gives a 20-character string.
            String stamps = String.valueOf(System.currentTimeMillis());
            System.out.println("时间戳:" + stamps);
            Random random = new SecureRandom();
            String result = "";
            for (int i = 0; i < 7; i++) {
                result += random.nextInt(10);
            }
            default_token = stamps + result;
            Utils.saveValue(getApplicationContext(), "default_token", default_token);
        }
        // The config request runs asynchronously; its results are only stored, and nothing here
        // waits for them.
        Confing();
        // The windows compared here were stored by GetBootAnimation on an earlier launch, so a
        // newly fetched schedule only takes effect on a later start.
        String now_time = Utils.getRefreshTime();
        startTime_one = Utils.getValue(getApplicationContext(), "startTime_one", "");
        endTime_one = Utils.getValue(getApplicationContext(), "endTime_one", "");
        startTime_two = Utils.getValue(getApplicationContext(), "startTime_two", "");
        endTime_two = Utils.getValue(getApplicationContext(), "endTime_two", "");
        System.out.println(now_time + startTime_one + endTime_one);
        //判断是否在当前两个时间的范围内，第一张不在时再看第二张
        if (Utils.isNotEmpty(startTime_one) && Utils.isNotEmpty(endTime_one)
                && Utils.compare_date(now_time, startTime_one) == 1 && Utils.compare_date(now_time, endTime_one) == -1) {
            // The first image wins when both windows match, because the second is only checked in
            // the else branch. If a window matches but no path is stored, no image is set here and
            // the view keeps what the layout gives it.
            wel_one_path = Utils.getValue(getApplicationContext(), "wel_one_path", "");
            if (Utils.isNotEmpty(wel_one_path)) {
                // getLoacalBitmap returns null if the file cannot be opened, which leaves the view
                // without an image.
                Bitmap bitmap = getLoacalBitmap(wel_one_path);
                welcome.setImageBitmap(bitmap);
            }

        } else if (Utils.isNotEmpty(startTime_two) && Utils.isNotEmpty(endTime_two)
                && Utils.compare_date(now_time, startTime_two) == 1 && Utils.compare_date(now_time, endTime_two) == -1) {
            wel_two_path = Utils.getValue(getApplicationContext(), "wel_two_path", "");

            if (Utils.isNotEmpty(wel_two_path)) {
                Bitmap bitmap = getLoacalBitmap(wel_two_path);
                welcome.setImageBitmap(bitmap);
            }

        } else {
            // Bundled image used when neither stored window contains the current time or a window
            // value is missing.
            welcome.setImageResource(R.drawable.welcome);
        }


        MyApplication.getInstance().addActivity(this);
        FileCore.createAppFolder();

        // Resets the stored channel value to "0" on every launch.
        Utils.saveValue(getApplicationContext(), "channel", "0");

        // GetBootAnimation only updates the schedule for future launches; the delayed CheckToken
        // leaves the splash whether or not the schedule request has finished.
        GetBootAnimation();
        handler.postDelayed(myRunnable, 3000);

        // Reconnects to Rong IM only when an earlier successful connection left a token in
        // storage.
        String rong_token = Utils.getValue(getApplicationContext(), "rong_token", "");
        if (Utils.isNotEmpty(rong_token)) {
            LoginRong(rong_token);
        }


        // Prefetches the first page of videos and the user card so later screens can read them
        // from storage and from app.
        VideoList();
        LoadUserInfoData();
    }

    /**
     * Fetches the logged-in user's card when an externalId is stored and keeps it in
     * app.MyUserCard; without an externalId it only logs. Failures and invalid-token callbacks are
     * ignored, so app.MyUserCard keeps whatever it held before.
     */
    private void LoadUserInfoData() {
        if (Utils.getValue(context, "externalId", "").trim().equals("")) {
            LogUtils.showLog(context, "dha = " + Utils.getValue(context, "externalId", "").trim());
        } else {

            // The stored id is trimmed and parsed as an int before being passed to
            // net.LoadUserInfoData.
            int userId = Integer.parseInt(Utils.getValue(context, "externalId", "").trim());
            net.LoadUserInfoData(userId, new NetInterface() {
                @Override
                public void onSuccess(Object obj) {
                    UserCard MyUserCard = (UserCard) obj;

                    LogUtils.showLog(context, "获取我的卡片信息");
                    app.MyUserCard = MyUserCard;
                    LogUtils.showLog(context, "Follower" + app.MyUserCard.getFollower());
                    LogUtils.showLog(context, "Fans" + app.MyUserCard.getFan());
                }


                @Override
                public void onFailure(HttpException error, String msg) {

                }

                @Override
                public void ontokenInValid() {

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {

                }
            });
        }
    }


    private void Request() {
    }

    /**
     * Accumulates parsed videos; nothing here clears it, so every item added by this instance
     * stays in the list.
     */
    ArrayList<VideoObject> list = new ArrayList<VideoObject>();

    /**
     * Posts the request for the first page of videos (type 0, page 1, role 1) as JSON in the
     * postparam body field. The parsed list is cached as a serialized string under square_data in
     * the square_key preferences.
     */
    private void VideoList() {
        RequestParams params = new RequestParams(ScConstants.Global.VIDEOLIST);
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("type", 0);
        hashMap.put("page", 1);
        hashMap.put("role", 1);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);
        // The login token is preferred; the default_token created in onCreate is the fallback, so
        // the header carries a value once onCreate has stored one.
        String token = Utils.getValue(this, "token", "");
        if (token == null || token.equals("")) {
            token = Utils.getValue(this, "default_token", "");
        }
        params.addHeader("token", token);
        params.addBodyParameter("postparam", str);
        System.out.println("视频列表参数:" + str);
        params.setConnectTimeout(10000);
        // The xUtils3 callbacks run after the response arrives; errors are only logged and
        // cancellation or completion do nothing.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                System.out.println("视频列表返回数据:" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int resCode = jsonObject.optInt("resCode");
                    // Only resCode 200 is processed; any other code leaves the list and the cache
                    // untouched.
                    if (resCode == 200) {
                        JSONArray jo = jsonObject.optJSONArray("contentList");
                        // A missing contentList gives a null array, whose length call throws and
                        // is caught by the outer catch.
                        for (int i = 0; i < jo.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jo.opt(i);
                            int id = jsonObj.optInt("id");
                            String hashed_id = jsonObj.optString("hashed_id");
                            String userId = jsonObj.optString("userId");
                            String userName = jsonObj.optString("userName");
                            String pic = jsonObj.optString("pic");
                            String url = jsonObj.optString("url");
                            String size = jsonObj.optString("size");
                            String title = jsonObj.optString("title");
                            int audience = jsonObj.optInt("audience");
                            int praise = jsonObj.optInt("praise");
                            int state = jsonObj.optInt("state");
                            String path = jsonObj.optString("path");
                            String groupId = jsonObj.optString("groupId");
                            long createTime = jsonObj.optLong("createTime");
                            String duration = jsonObj.optString("duration");
                            int type = jsonObj.optInt("type");
                            String typePic = jsonObj.optString("typePic");
                            int screenType = jsonObj.optInt("screenType");
                            String m3u8Url = jsonObj.optString("m3u8Url");
                            // Missing JSON fields become defaults from the opt getters: an empty
                            // string for strings and 0 for numbers.
                            VideoObject vo = new VideoObject(id, hashed_id, userId, userName, pic, url, size, title, audience, praise, state, path, groupId, createTime, duration, type, typePic, screenType, m3u8Url);
                            list.add(vo);
                            // The whole list is re-serialized and committed after every item, so n
                            // items cause n writes and the last one holds all of them. A failing
                            // write is logged and the loop continues.
                            SharedPreferences.Editor edit = getSharedPreferences("square_key", MODE_PRIVATE).edit();

                            try {
                                String liststr = Utils.SceneList2String(list);
                                edit.putString("square_data", liststr);
                                edit.commit();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.v("tag", "请求视频列表数据失败 ：" + ex.toString());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Fetches the client configuration with a GET and stores the values whose target is
     * pic_prefix, pic_suffix, video_share or share_pic under keys of the same name. Other targets
     * are skipped, and a failed request changes nothing.
     */
    private void Confing() {
        HttpUtils http = new HttpUtils();
        System.out.println("客户端配置 参数:" + ScConstants.Global.CONF);
        http.send(HttpRequest.HttpMethod.GET, ScConstants.Global.CONF, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("配置客户端返回的结果:" + responseInfo.result);
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int resCode = jsonObject.optInt("resCode");
                    if (resCode == 200) {
                        JSONArray ja = jsonObject.optJSONArray("contentList");
                        // Each entry is a target/value pair; a later entry with the same target
                        // overwrites the earlier one in storage.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = (JSONObject) ja.opt(i);
                            String target = jo.optString("target");

                            if (target.equals("pic_prefix")) {
                                String pic_prefix = jo.optString("value");
                                Utils.saveValue(getApplicationContext(), "pic_prefix", pic_prefix);
                            } else if (target.equals("pic_suffix")) {
                                String pic_suffix = jo.optString("value");
                                Utils.saveValue(getApplicationContext(), "pic_suffix", pic_suffix);

                            } else if (target.equals("video_share")) {
                                String video_share = jo.optString("value");
                                Utils.saveValue(getApplicationContext(), "video_share", video_share);
                            } else if (target.equals("share_pic")) {
                                String share_pic = jo.optString("value");
                                Utils.saveValue(getApplicationContext(), "share_pic", share_pic);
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

    /***
     * 加载本地图片
     */
    public static Bitmap getLoacalBitmap(String url) {
        // Decodes the file at the given path; the result is null when the file cannot be opened or
        // read, and decodeStream also yields null for data that is not an image.
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static final String MESSAGE_RECEIVED_ACTION = "com.tonguss.schoolcut.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";


    @Override
    public void onResume() {
        // Sets app.APP_Error to 1 before the base class resumes, then marks the screen visible and
        // reports the resume to JPush.
        app.APP_Error = 1;
        super.onResume();
        isForeground = true;
        JPushInterface.onResume(this);
    }


    @Override
    public void onPause() {
        // Mirrors onResume: clears the visibility flag and reports the pause to JPush.
        super.onPause();
        isForeground = false;
        JPushInterface.onPause(this);
    }


    private SQLiteDatabase db;

    private Dialog dialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 produces a dialog: a non-cancelable horizontal progress bar kept in prodialog,
        // which handler messages 0 to 2 then update. Any other id returns null.
        switch (id) {
            case 0:
                // 准备要显示的dialog
                prodialog = new ProgressDialog(this);

                prodialog.setMessage("下载中…");
                // 设置ProgressDialog 进度条进度
                prodialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // 设置ProgressDialog 是否可以按退回按键取消
                prodialog.setCancelable(false);
                // 让ProgressDialog显示
                prodialog.show();

                return prodialog;
            default:
                return null;
        }
    }

    private ProgressDialog prodialog = null;

    /**
     * Created during construction on the main thread, so its messages and posted runnables run on
     * the UI thread. Message 0 sets the bar maximum and 1 the progress, both in MB from arg1; 2
     * closes the dialog and opens the downloaded APK; 3 and 4 start the splash image downloads; -1
     * shows the error text from the bundle. Messages 0 to 2 rely on the dialog from onCreateDialog
     * already existing.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    prodialog.setMax(msg.arg1);
                    break;
                case 1:
                    prodialog.setProgress(msg.arg1);
                    break;
                case 2:
                    prodialog.dismiss();
                    // A toast reports a missing file, but the install intent below is started
                    // either way.
                    File file = new File(FileCore.AppFolder + "schoolcut_app.apk");
                    if (!file.exists()) {
                        Toast.makeText(getApplicationContext(), "file not exist!", Toast.LENGTH_SHORT).show();
                    }


                    try {
                        // 修改文件的权限 为 可执行
                        String command = "chmod 777 " + file.getAbsolutePath();
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec(command);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    Uri fileuri = Uri.parse("file://" + file.getAbsolutePath());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileuri, "application/vnd.android.package-archive");
                    startActivity(intent);

                    break;
                case 3:
                    DownLoadOne();
                    break;
                case 4:
                    DownLoadTwo();
                    break;

                default:
                    break;
                // Placed after default, but a switch matches by value, so -1 still reaches this
                // branch.
                case -1:
                    Bundle mBundle = msg.getData();
                    String error = mBundle.getString("error");
                    Toast.makeText(WelcomActivity.this, error, Toast.LENGTH_SHORT).show();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Source address of the APK download performed by runnable.
     */
    private String urlString;// 下载路径

    /**
     * Response stream opened by runnable and read in its copy loop.
     */
    private InputStream input;

    private URL url = null;
    /**
     * Last splash publication ids seen, loaded from storage in GetBootAnimation; they stay 0 when
     * nothing is stored.
     */
    int pubid_one = 0;
    int pubid_two = 0;

    /**
     * Requests the splash schedule, made of a current and a next entry, each with pubid, path,
     * startTime and endTime. An entry is applied only when its pubid is greater than the stored
     * one, so the same image is not downloaded twice. For example, with pubid_one stored as 5, a
     * current pubid of 6 saves 6, the new window and the path, then starts the download, while a
     * pubid of 5 does nothing. With no stored id the field stays 0, so any positive pubid is
     * applied.
     */
    private void GetBootAnimation() {
        AsyncHttpClient client = new AsyncHttpClient();
        System.out.println("加载开机动画的url：" + ScConstants.Global.SPLASH);
        client.get(ScConstants.Global.SPLASH, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {
                System.out.println("开机动画返回的结果:" + new String(response));
                try {

                    JSONObject jo = new JSONObject(new String(response));
                    int resCode = jo.optInt("resCode");// 获得resCode 的值
                    if (resCode == 200) {
                        JSONObject job = jo.optJSONObject("content");
                        JSONObject current_js = job.optJSONObject("current");
                        JSONObject next_js = job.optJSONObject("next");
                        if (Utils.isNotEmpty(current_js)) {
                            int now_pubid_one = current_js.optInt("pubid");
                            String saved_pubid = Utils.getValue(getApplicationContext(), "pubid_one", "");
                            if (Utils.isNotEmpty(saved_pubid)) {
                                pubid_one = Integer.parseInt(saved_pubid);
                            }
                            if (now_pubid_one > pubid_one) {
                                Utils.saveValue(getApplicationContext(), "pubid_one", String.valueOf(now_pubid_one).trim());
                                wel_path_one = current_js.optString("path");
                                // Only the first 19 characters of each time string are kept, and
                                // that text is what onCreate later compares.
                                startTime_one = current_js.optString("startTime").substring(0, 19);
                                endTime_one = current_js.optString("endTime").substring(0, 19);
                                Utils.saveValue(getApplicationContext(), "startTime_one", startTime_one);
                                Utils.saveValue(getApplicationContext(), "endTime_one", endTime_one);
                                // The download is started on the main thread through the handler,
                                // so this only posts message 3; the stored image path is set later
                                // by DownLoadOne.
                                OpenOneThread();
                            }

                        } else {
                            // A missing current entry clears the stored path, so onCreate sets no
                            // bitmap for that slot even if its old window still matches.
                            Utils.saveValue(getApplicationContext(), "wel_one_path", "");
                        }
                        // Same steps for the next entry, using pubid_two, the _two keys and
                        // message 4.
                        if (Utils.isNotEmpty(next_js)) {
                            int now_pubid_two = next_js.optInt("pubid");
                            String saved_pubid = Utils.getValue(getApplicationContext(), "pubid_two", "");
                            if (Utils.isNotEmpty(saved_pubid)) {
                                pubid_two = Integer.parseInt(saved_pubid);
                            }
                            if (now_pubid_two > pubid_two) {
                                Utils.saveValue(getApplicationContext(), "pubid_two", String.valueOf(now_pubid_two).trim());
                                wel_path_two = next_js.optString("path");
                                startTime_two = next_js.optString("startTime").substring(0, 19);
                                endTime_two = next_js.optString("endTime").substring(0, 19);
                                Utils.saveValue(getApplicationContext(), "startTime_two", startTime_two);
                                Utils.saveValue(getApplicationContext(), "endTime_two", endTime_two);
                                OpenTwoThread();
                            }

                        } else {
                            Utils.saveValue(getApplicationContext(), "wel_two_path", "");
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
     * Posts message 3 from a new thread; the handler then runs DownLoadOne on the main thread.
     */
    private void OpenOneThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 3;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Posts message 4 from a new thread; the handler then runs DownLoadTwo on the main thread.
     */
    private void OpenTwoThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 4;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * Downloads urlString into schoolcut_app.apk through FileCore and reports progress in whole
     * megabytes through sendMsg. Message 0 sets the maximum from the content length, message 1
     * follows each 4 KB chunk, and message 2 is sent at the end whatever happened, so the handler
     * then tries to install.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            try {
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                input = conn.getInputStream();
                // Integer division truncates: 5,242,880 bytes gives 5, anything under 1,048,576
                // bytes gives 0, and an unknown length of -1 also gives 0.
                int length = conn.getContentLength() / 1024 / 1024;// 单位为MB
                sendMsg(0, length);// 发送消息
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            OutputStream output = null;// 文件输出流
            try {
                File file = FileCore
                        .createSdFile("schoolcut_app.apk");
                output = new FileOutputStream(file);

                byte[] buffer = new byte[4 * 1024];
                int index = 0;// 本次读取的长度
                int count = 0;// 记录下载了多长
                // count is the running total in bytes; dividing it the same way keeps progress and
                // maximum in one unit, so 3,500,000 bytes read shows 3.
                while ((index = input.read(buffer)) != -1) {
                    count += index;
                    output.write(buffer, 0, index);
                    sendMsg(1, count / 1024 / 1024);// 发送消息
                }
                output.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                Toast.makeText(WelcomActivity.this, "SD卡暂不可用", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } finally {
                // The stream is closed in finally so it is released even when writing fails.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            sendMsg(2, 0);// 发送消息
        }
    };

    /**
     * Packs a flag and an int into a message for handler; sendMessage queues it onto the handler's
     * thread, so background threads can call this.
     */
    public void sendMsg(int flag, int count) {
        Message msg = new Message();
        msg.what = flag;
        msg.arg1 = count;
        handler.sendMessage(msg);// 发送消息
    }

    /**
     * Downloads the first splash image to welcome1.jpg in the app folder and stores its path as
     * wel_one_path for the next onCreate. On failure the old path stays stored, while pubid_one
     * has already been advanced, so the same publication is not requested again.
     */
    private void DownLoadOne() {
        HttpUtils http = new HttpUtils();

        http.download(wel_path_one, FileCore.AppFolder + "welcome1.jpg", true, true, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                System.out.println("下载成功:" + responseInfo.result.getPath());

                Utils.saveValue(getApplicationContext(), "wel_one_path", responseInfo.result.getPath());

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("下载失败:" + msg);
            }
        });
    }

    /**
     * Same as DownLoadOne for the second image, using welcome2.jpg and wel_two_path.
     */
    private void DownLoadTwo() {
        HttpUtils http = new HttpUtils();

        http.download(wel_path_two, FileCore.AppFolder + "welcome2.jpg", true, true, new RequestCallBack<File>() {
            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                System.out.println("下载成功:" + responseInfo.result.getPath());

                Utils.saveValue(getApplicationContext(), "wel_two_path", responseInfo.result.getPath());

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                System.out.println("下载失败:" + msg);
            }
        });
    }

    /**
     * Connects to Rong IM with the given token, but only in the main process, checked by comparing
     * the package name with the current process name. On success the token is saved again and
     * Utils.receiveMessages is called; an incorrect token or an error is only logged.
     */
    private void LoginRong(final String token) {
        if (getApplicationInfo().packageName.equals(MyApplication.getCurProcessName(getApplicationContext()))) {
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    System.out.println("Token 错误，在线上环境下主要是因为 Token 已经过期，您需要向 App Server 重新请求一个新的 Token");
                }

                @Override
                public void onSuccess(String userid) {
                    Utils.saveValue(getApplicationContext(), "rong_token", token);
                    System.out.println("连接融云成功");
                    Utils.receiveMessages();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    System.out.println("连接融云失败,错误码:" + errorCode);
                }
            });
        }

    }

    /**
     * Validates the stored login token with the server, then opens TabActivity and finishes in
     * every case: success, any resCode, an unparseable body, a failed request, or no stored token.
     * The body is a JSON map with lastToken, reqTime, a millisecond serial and the push
     * registration id, encrypted by DES.encrypt3DES and sent as postparam with the token header.
     */
    private void CheckToken() {
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        String token = Utils.getValue(getBaseContext(), "token", "");
        if (Utils.isNotEmpty(token)) {
            try {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                String lastToken = Utils.getValue(getBaseContext(), "lastToken", "");


                hashMap.put("lastToken", lastToken);


                String reqTime = Utils.getNowTime();

                hashMap.put("reqTime", reqTime);
                System.out.println("本次token：" + reqTime);


                String stamps = String.valueOf(System.currentTimeMillis());

                hashMap.put("serial", stamps);


                // The stored regId is preferred; MobileInformation.registrationId is the fallback.
                String registrationId = Utils.getValue(getBaseContext(), "regId", "");
                if (Utils.isNotEmpty(registrationId)) {
                    hashMap.put("registrationId", registrationId);
                } else {
                    hashMap.put("registrationId", MobileInformation.registrationId);
                }
                Gson gson = new Gson();
                try {
                    str = DES.encrypt3DES(gson.toJson(hashMap));
                    System.out.println("加密:" + str);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                params.addHeader("token", token);
                params.addBodyParameter("postparam", str);

            } catch (Exception e) {
                e.printStackTrace();
            }
            http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.TOKEN, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        System.out.println("token验证结果:" + responseInfo.result);
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        int resCode = jsonObject.optInt("resCode");
                        // Both branches do the same thing, so resCode does not change which screen
                        // opens.
                        if (resCode == 200) {
                            startActivity(new Intent(WelcomActivity.this, TabActivity.class));
                            finish();

                        } else {
                            startActivity(new Intent(WelcomActivity.this, TabActivity.class));
                            finish();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 返回的不是 JSON 时同样进入首页
                        startActivity(new Intent(WelcomActivity.this, TabActivity.class));
                        finish();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    startActivity(new Intent(WelcomActivity.this, TabActivity.class));
                    finish();
                }
            });

        } else {
            startActivity(new Intent(WelcomActivity.this, TabActivity.class));
            finish();
        }


    }

}
