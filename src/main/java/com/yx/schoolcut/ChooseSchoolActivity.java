/*
 * Lets the user pick a school name and returns it to the caller as the school_name extra with
 * RESULT_OK. Init seeds sixteen built-in names, binds the adapter and asks the server for more.
 * The search box swaps in an adapter over the matching names, and clearing the box rebuilds the
 * full list. Picking a row, or confirming a name in the add dialog, ends the activity with that
 * name; a typed name is also posted to the server.
 */
package com.yx.schoolcut;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yx.schoolcut.adapter.SchoolAdapter;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.DlgInterface;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ChooseSchoolActivity extends MyBaseActivity implements View.OnClickListener{
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.add)
	private ImageView add;
	@ViewInject(R.id.listview)
	private ListView listview;
	@ViewInject(R.id.search)
	private EditText search;

	SchoolAdapter adapter;
	/**
	 * data holds every known school. filtered holds only the entries matching the search text.
	 */
	List<String> data = new ArrayList<String>();
	List<String> filtered = new ArrayList<String>();
	
	Dialog dialog;
	/**
	 * Nothing in this class changes page, so refreshData always requests page 1.
	 */
	int page=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_school);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		Init();
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering is a plain, case-sensitive substring match against data. For example,
				// the keyword 上海 keeps every entry that contains it.
				filtered.clear();
				String keyword = search.getText().toString();
				System.out.println(keyword);
				if(Utils.isNotEmpty(keyword)){
					for(int i=0;i < data.size();i++){
						String item = data.get(i);
						if(item.contains(keyword)){
							filtered.add(item);
						}
					}
					adapter = new SchoolAdapter(getApplicationContext(), filtered);
					listview.setAdapter(adapter);
				}
				else{
					// Clearing the box empties data and reruns Init. Init re-adds the sixteen
					// built-in names, reinstalls the full adapter and fetches from the server
					// again; without the clear, every name would appear twice.
					data.clear();
					Init();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	private void Init() {
		data.add("同济大学");
		data.add("华东师范大学");
		data.add("华东理工大学");
		data.add("上海师范大学");
		data.add("上海体育学院");
		data.add("上海外国语大学贤达经济人文学院");
		data.add("上海视觉艺术学院");
		data.add("复旦大学");
		data.add("上海交通大学");
		data.add("上海大学");
		data.add("上海财经大学");
		data.add("上海理工大学");
		data.add("东华大学");
		data.add("上海对外经贸大学");
		data.add("上海外国语大学");
		data.add("上海立信会计学院");
		
		
		adapter = new SchoolAdapter(ChooseSchoolActivity.this, data);
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// getItemAtPosition asks the adapter that is current, so during a search the
				// picked name comes from the filtered list.
				String school_name=parent.getItemAtPosition(position).toString();
				intent.putExtra("school_name", school_name);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Runs after the built-in names are added, so data.size() in the request URL counts them.
		refreshData();
	}
	/**
	 * 根据页数刷新数据
	 */
	
	private void refreshData() {
		// The URL is RETRIEVAL_SCHOOL, then the current name count, "/", and page. On the first
		// Init data.size() is 16, which gives RETRIEVAL_SCHOOL followed by "16/1".
		String url=ScConstants.Global.RETRIEVAL_SCHOOL+data.size()+"/"+page;
		System.out.println("刷新学校数据url："+url);
		RequestParams params=new RequestParams(url);
		String token = Utils.getValue(getApplicationContext(), "token", "");
		params.addHeader("token", token);
		x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException arg0) {
			}

			@Override
			public void onError(Throwable throwable, boolean isOnCallback) {
				// Errors are only logged, and the list keeps the names it already has.
				System.out.println("刷新学校数据失败 ："+throwable.toString());
			}

			@Override
			public void onFinished() {
				
			}

			@Override
			public void onSuccess(String result) {
				System.out.println("刷新学校数据成功 ："+result);
				
				try {
					JSONObject jb=new JSONObject(result);
					if (jb.optInt("resCode")==200) {
						JSONArray ja=jb.optJSONArray("itemList");
						int total=jb.optInt("total");
						// When total is above zero, each schoolName in itemList is appended to
						// data, and the adapter is notified after each one.
						if (total>0) {
							for (int i = 0; i < ja.length(); i++) {
								
								JSONObject job= (JSONObject) ja.get(i);
								data.add(job.optString("schoolName"));
								adapter.notifyDataSetChanged();
							}
						}
						
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
		
	}
	@Override
	@OnClick({R.id.back,R.id.add})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back://返回
			finish();
			break;
		case R.id.add://添加学校
			AddSchoolDialog();
			break;

		default:
			break;
		}
		
	}
	
	
	
	/**
	 * The sure callback receives the dialog's input as obj; cancel does nothing.
	 */
	private void AddSchoolDialog() {
		dialogUtils.ShowEditDialog("添加学校", "输入学校名", 20, new DlgInterface() {

			@Override
			public void sure(Object obj) {
				String school_name=obj.toString();
				// The name is posted and returned to the caller at once. The activity finishes
				// without waiting for the post's reply, whose callbacks are empty.
				Imput(school_name);
				Intent intent=new Intent();
				intent.putExtra("school_name", school_name);
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void cancle(Object obj) {
				
			}
			
		});
	}
	/**
	 * 自定义学校信息
	 */
	private void Imput(String school_name) {
		// Sends an object with item "school" and value set to the typed name as the postparam
		// field, with the user token as a header, on a new AsyncHttpClient for each call.
		AsyncHttpClient client=new AsyncHttpClient();
		com.loopj.android.http.RequestParams params=new com.loopj.android.http.RequestParams();
		HashMap<String, Object> hashMap=new HashMap<String, Object>();
		hashMap.put("item","school");
		hashMap.put("value",school_name);
			Gson gson=new Gson();
			String tag_concent=gson.toJson(hashMap);
		params.put("postparam", tag_concent);
		
		String token = Utils.getValue(getApplicationContext(), "token", "");
		client.addHeader("token", token);
		System.out.println("自定义学校名称请求参数:"+tag_concent);
		client.post(ScConstants.Global.IMPUT, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				
			}
			
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// JPushInterface.onResume and onPause are called in pairs with this activity's own
		// lifecycle callbacks.
		JPushInterface.onResume(this);
	};
		@Override
		protected void onPause() {
			super.onPause();
			JPushInterface.onPause(this);
		};

}
