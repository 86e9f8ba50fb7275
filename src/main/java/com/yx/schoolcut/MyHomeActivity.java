/*
 * Shows the user's own home page: a header with back, settings and followers entries above a list
 * of the user's videos. onCreate injects views and calls InitData. InitData sends one POST for
 * page 1 of the videos using the saved externalId and token, then builds the adapter and header at
 * once. The reply arrives later, fills list and liveList in server order and notifies the adapter,
 * so the list first shows only the header.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.adapter.MyAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHomeActivity extends MyBaseActivity implements View.OnClickListener {
    private ImageView set;// 设置

    private ImageView back;// 返回

    private LinearLayout fans;

    @ViewInject(R.id.listview)
    private ListView listview;

    HttpUtils http = new HttpUtils();
    /**
     * Backing list for adapter; it is only appended to, once, by the page 1 response.
     */
    ArrayList<VideoObject> list = new ArrayList<VideoObject>();
    MyAdapter adapter;

    /**
     * hashed_id of each loaded video, in the same order as list.
     */
    ArrayList<String> liveList = new ArrayList<String>();// 视频id list集合

    /**
     * Passed to MyAdapter; its switch handles no message codes.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        MyApplication.getInstance().addActivity(MyHomeActivity.this);
        ViewUtils.inject(this);
        InitData();
    }

    private void InitData() {
        RequestParams params = new RequestParams();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        hashMap.put("userId", Utils.getValue(getBaseContext(), "externalId", ""));// 用户id
        // Only page 1 is ever requested.
        hashMap.put("page", 1);
        Gson gson = new Gson();
        String str = gson.toJson(hashMap);
        String token = Utils.getValue(getBaseContext(), "token", "");
        params.addHeader("token", token);
        params.addBodyParameter("postparam", str);
        System.out.println("用户视频列表请求参数:" + str);
        http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.VIDEOBYUSERID, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException arg0, String arg1) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println("用户视频列表返回数据:" + responseInfo.result);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.optInt("resCode") == 200) {

                        // getJSONArray and getString throw when their key is missing, which skips
                        // the remaining entries and lands in the catch; the optX calls below fall
                        // back to 0 or an empty string instead.
                        JSONArray jo = jsonObject.getJSONArray("contentList");

                        String time = jsonObject.getString("respTime");// 服务器时间

                        for (int i = 0; i < jo.length(); i++) {
                            JSONObject jsonObj = (JSONObject) jo.opt(i);
                            liveList.add(jsonObj.getString("hashed_id"));
                            // Each entry becomes a VideoObject, its fields copied in constructor
                            // order; for example, three array entries add three items to both list
                            // and liveList.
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
                        adapter.notifyDataSetChanged();
                    } else {
                        String reason = jsonObject.optString("reason");
                        Toast.makeText(getBaseContext(), reason, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Adapter and header are set up right after the request is sent, without waiting for the
        // reply.
        adapter = new MyAdapter(this, list, handler);

        View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_mh_oi, null);
        back = (ImageView) view.findViewById(R.id.back);
        set = (ImageView) view.findViewById(R.id.set);
        fans = (LinearLayout) view.findViewById(R.id.fans);

        // The header is added before setAdapter, since older Android versions reject addHeaderView
        // once an adapter is set; it takes position 0, so item positions run one ahead of list
        // indexes.
        listview.addHeaderView(view);
        listview.setAdapter(adapter);

        // The header is inflated after ViewUtils.inject, so its buttons get their listeners here
        // rather than through @OnClick.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyHomeActivity.this.finish();
            }
        });
        set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyHomeActivity.this, SetActivity.class));
            }
        });
        fans.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MyHomeActivity.this, ConcernedActivity.class));
            }
        });
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
            }
        });
    }

    /**
     * This binding comes from ViewUtils.inject in onCreate; the header's own back and set buttons
     * use the listeners set in InitData.
     */
    @OnClick({ R.id.back, R.id.set })
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.set:
            startActivity(new Intent(this, SetActivity.class));
            break;
        }
    }

}
