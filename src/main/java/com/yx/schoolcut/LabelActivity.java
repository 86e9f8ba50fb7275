/*
 * Edits a user's tags: the top flow layout shows selected tags with delete buttons, and the bottom
 * one shows fixed hot tags followed by an add chip that opens an edit dialog for a custom tag. The
 * static list mirrors the selected chips, and each path that adds a tag (hot tag tap, custom tag,
 * activity result) rejects it when five chips are already shown or the text is already in the
 * list. Custom tags are also posted to the server. The start list comes from the intent extra
 * "data", and complete returns the list under the same key with RESULT_OK.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.DlgInterface;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

/**
 * 标签页面
 * */
public class LabelActivity extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;   //返回
	@ViewInject(R.id.complete)
	private ImageView complete;   //保存

	private FlowLayout mFlowLayout;    //流式的布局，已选中
	private FlowLayout mFlowLayout_two;    //热门标签
	/**
	 * Static, so it is shared by every instance; each add and delete updates it together with
	 * mFlowLayout's children.
	 */
	public static ArrayList<String> list  = new ArrayList<String>(); 
	/**
	 * Shown in this order in the bottom layout; tapping one adds it to the selection.
	 */
	private String[] Hot = new String[] { "二次元", "学霸", "文艺小资", "非主流", "高冷范", "逗逼屌丝", "小鲜肉", "游戏帝",
			"单身狗", "肌肉达人", "实力唱将" };
	/**
	 * Used when the incoming list is empty; as declared it holds nothing, so the top layout then
	 * starts empty.
	 */
	public static String[] Selected = new String[] { };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		list.clear();
		mFlowLayout = (FlowLayout) findViewById(R.id.flowlayout);
		mFlowLayout_two = (FlowLayout) findViewById(R.id.flowlayout_two); 
		// The extra must be an ArrayList<String>; the cast fails for any other serializable type.
		list = (ArrayList<String>) getIntent().getSerializableExtra("data");
		if(list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				// Index i puts each chip at position i, keeping the incoming order.
				addFlagView(list.get(i), i);
			}
		}else{
			for (int i = 0; i < Selected.length; i++) {
				addFlagView(Selected[i], i);
			}
		}
		
		  for (int i = 0; i < Hot.length; i++) {  
			    addFlagView_two(Hot[i], i);  
		  }
		  // The add chip goes in at index getChildCount(), which is 11 after the hot tags, so it
		  // comes last; with a null name addFlagView_two sets no click handler, so this listener
		  // is its only one.
		  addFlagView_two(null, mFlowLayout_two.getChildCount()).setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View arg0) {
	        		dialogUtils.ShowEditDialog("新标签", "输入想要的标签,最多7个字", 7, new DlgInterface() {
						
						@Override
						public void sure(Object obj) {
							String content = obj.toString();
							 if (Utils.isNotEmpty(content)){
								 // The upload happens only for a tag that passes the length, count
								 // and duplicate checks below and is added.
								 // length < 8 allows at most 7 characters, the same limit given to
								 // the edit dialog.
								 if(content.length()<8){
							        // The limit counts chips in the top layout: with five shown, a
							        // sixth is refused.
							        if (mFlowLayout.getChildCount() < 5) {
							        	
							           // contains is an exact string match, so a tag differing
							           // only in spaces counts as new.
							           if (list.contains(content)) {
											Toast.makeText(getBaseContext(), "标签已存在，不能重复添加", Toast.LENGTH_LONG).show();
										}else{
											Imput(content); //调用上传自定义标签接口
											list.add(content);
							           addFlagView(content, mFlowLayout.getChildCount());
										}
							        } else {
								        Toast.makeText(getBaseContext(), "最多添加五个标签", Toast.LENGTH_LONG).show();
							        }
								 }else{
									 Toast.makeText(getApplicationContext(), "标签内容最多七个字符", Toast.LENGTH_LONG).show();
								 }
							 }else{
							     Toast.makeText(getApplicationContext(), "标签内容不能为空", Toast.LENGTH_LONG).show();
							 }
						}
						@Override
						public void cancle(Object obj) {
							
						}
					});
	        		 
				}
	        });
	}
	/*
	    调用上传自定义标签接口，请求方式为post提交
	*/
	private void Imput(final String value){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("item", "tag");
        hashMap.put("value", value);
        Gson gson = new Gson();
        // For the value "学霸" this gives a JSON object with item "tag" and value "学霸" (key order
        // follows the HashMap), sent as the form field postparam.
        String tag_concent = gson.toJson(hashMap);
        params.put("postparam", tag_concent);
        String token = Utils.getValue(getApplicationContext(), "token", "");
		// The stored token goes in a request header; when none is stored an empty string is sent.
		client.addHeader("token", token);
		System.out.println("自定义标签请求参数:"+tag_concent);
		// Both callbacks are empty, so the chip stays whether or not the post succeeds.
		client.post(ScConstants.Global.IMPUT, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				
			}
		});
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only resultCode is checked; any request that returns RESULT_OK is expected to carry a
	    // "content" extra.
	    switch (resultCode) {   
	        case RESULT_OK:   
	         
	            if (mFlowLayout.getChildCount() < 5) {
	            	// data and its extras must be non-null here, or this line throws
	            	// NullPointerException.
	            	String content = data.getExtras().getString("content");
	            	if (list.contains(content)) {
						Toast.makeText(getBaseContext(), "标签已存在，不能重复添加", Toast.LENGTH_LONG).show();
					}else{
						list.add(content);
		            addFlagView(content, mFlowLayout.getChildCount());
					}
				} else {
			        Toast.makeText(getBaseContext(), "最多添加五个标签", Toast.LENGTH_LONG).show();
		        }
	            
	            break;   
	        default:   
	            break;   
	    }        
	}
	private View addFlagView(String name,int index) {
		final View view = View.inflate(this, R.layout.flagview, null);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final TextView textView = (TextView) view.findViewById(R.id.text);
		ImageView delete = (ImageView) view.findViewById(R.id.delete);
		// The tag holds the chip's root view, so the delete handler removes the whole chip rather
		// than just the icon.
		delete.setTag(view);
		delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Duplicates are refused on every add, so removing by text drops exactly
						// this chip's entry.
						list.remove(textView.getText().toString());
						System.out.println("删除之后的list：" + list.toString());
						mFlowLayout.removeView((View) v.getTag());   
					}
				});
		textView.setText(name);
		textView.setBackgroundResource(R.drawable.flag_02);
		mFlowLayout.addView(view, index, layoutParams);
		return view;
	}
	private View addFlagView_two(final String name,int index) {
		final View view = View.inflate(this, R.layout.flagview_two, null);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final TextView textView = (TextView) view.findViewById(R.id.text);
		// TextUtils.isEmpty is true for both null and "", so either builds the icon-only add chip.
		if (TextUtils.isEmpty(name)) {
			Drawable drawable = getResources().getDrawable(R.drawable.add_label);
			// 这一步必须要做,否则不会显示.
			drawable.setBounds(0 ,0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
			textView.setCompoundDrawables(null, null, drawable, null);
			textView.setBackgroundResource(R.drawable.flag_02);
		}else{
			textView.setText(name);
			textView.setBackgroundResource(R.drawable.flag_01);
			textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
						       // Hot tags follow the same five-chip and duplicate rules as custom
						       // tags but are not uploaded.
						       if(mFlowLayout.getChildCount()<5){
						    	   if (list.contains(name)) {
										Toast.makeText(getBaseContext(), "标签已存在，不能重复添加", Toast.LENGTH_LONG).show();
									}else{
										list.add(name);
						               addFlagView(name, mFlowLayout.getChildCount());
									}
						    	   
						       }else{
						    	   Toast.makeText(getBaseContext(), "最多添加五个标签", Toast.LENGTH_LONG).show();
						       }
						}
					});
		}
		
		// index places the chip; the hot tags pass their array position and the add chip passes
		// the current count.
		mFlowLayout_two.addView(view, index, layoutParams);
		return view;
	}

	@Override
	@OnClick( { R.id.back, R.id.complete })
	public void onClick(final View v){
		switch (v.getId()){
			case R.id.back:
				finish();  //返回
				break;
			case R.id.complete:   //完成
				Intent i = new Intent();
				// The list is sent as a Serializable extra under the same key that onCreate reads.
				i.putExtra("data",list);
				setResult(RESULT_OK, i);
				finish();  //返回
				list.clear();   //清空list
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// JPush is notified of each resume here and each pause below.
		JPushInterface.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
