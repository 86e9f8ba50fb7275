/*
 * Sends the text typed in content as user feedback. submit puts it in a JSON object under
 * "feedback" and posts it, not encrypted, as postparam with the stored token in a header to
 * FEEDBACK. On success the screen closes; on failure a toast asks the user to retry and the text
 * is kept. Back just closes the screen.
 */
package com.yx.schoolcut;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;

import java.util.HashMap;

public class HelpFeedback extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.content)
	private EditText content;
	@ViewInject(R.id.submit)
	private ImageView submit;
	HttpUtils http=new HttpUtils();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_feedback);
		ViewUtils.inject(this);
	}

	@OnClick({R.id.back,R.id.submit })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			submit();
			break;
		default:
			break;
		}

	}
	private void submit() {
		RequestParams params=new RequestParams();
		HashMap<String, Object> hashMap=new HashMap<String, Object>();
		// The text is sent as typed, even when it is empty.
		hashMap.put("feedback", content.getText().toString());
		Gson gson=new Gson();
		String postparam=gson.toJson(hashMap);
		// Token from saved values, or an empty string if none is stored.
		String token=Utils.getValue(getApplicationContext(), "token", "");
		params.addHeader("token", token);
		params.addBodyParameter("postparam", postparam);
		System.out.println("用户反馈参数:"+postparam);
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.FEEDBACK, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String error) {
				System.out.println("用户反馈失败："+error);
				// The screen stays open, so the same text can be sent again.
				Toast.makeText(HelpFeedback.this.getApplicationContext(), "用户反馈提交失败，请重试", Toast.LENGTH_LONG).show();
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("用户反馈返回的结果:"+responseInfo.result);
				// Any HTTP success closes the screen; the body is only logged and resCode is not
				// checked.
				finish();
				
			}
		});
	
	}
}
