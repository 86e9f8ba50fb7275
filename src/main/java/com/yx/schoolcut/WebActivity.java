/*
 * Loads one web page in a WebView, taking url and title from the launching intent or, when that
 * intent has no url, from the bundle kept in Constants.LiveBundle by an earlier launch. onCreate
 * picks the bundle, sets the title, enables JavaScript, keeps navigation inside the WebView and
 * registers WebLogin before the first load. Both ways out, the back image and the hardware back
 * key, go through close(), which clears Constants.isFromWEB. WebLogin.login instead sets that
 * flag, then starts MainActivity and finishes.
 */
package com.yx.schoolcut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.utils.Constants;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.Utils;

/**
 * 网页（活动页）。Shows extra "url" with extra "title" in the title bar. Opened again after a
 * sign-in started from the page (extra "fromWebViewType", or TabActivity while
 * Constants.isFromWEB), it shows the page kept in Constants.LiveBundle. The page asks the app to
 * sign the user in through the JavaScript object "schoolcut" (schoolcut.login()): the flag
 * Constants.isFromWEB is set, so MainActivity and TabActivity bring the user back here. Back
 * closes the page and clears the flag.
 */
public class WebActivity extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.webview)
	private WebView webview;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);

		Bundle bundle = getIntent().getExtras();
		// No extras, or extras without "url", reuse the stored bundle; if none was ever stored,
		// bundle is null, url stays "" and nothing is loaded.
		if (bundle == null || !bundle.containsKey("url")) {
			// 从登录页返回（fromWebViewType 0：登录成功，1：未登录返回），打开原来的网页
			bundle = Constants.LiveBundle;
		} else {
			// Storing every bundle that has a url is what lets a later launch without one reopen
			// this page.
			Constants.LiveBundle = bundle;
		}
		String url = "";
		if (bundle != null) {
			url = bundle.getString("url", "");
			title.setText(bundle.getString("title", ""));
		}

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		// Loading the url in this same view and returning true keeps every link the page follows
		// inside this activity instead of handing it to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webview.addJavascriptInterface(new WebLogin(), "schoolcut");
		if (Utils.isNotEmpty(url)) {
			webview.loadUrl(url);
		}
	}

	/**
	 * 网页调用的登录
	 */
	public class WebLogin {
		@JavascriptInterface
		public void login() {
			// JavascriptInterface methods are called on a WebView thread, not the UI thread, so
			// starting MainActivity and finishing are posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Constants.isFromWEB = true;
					Intent intent = new Intent(WebActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}
	}

	private void close() {
		Constants.isFromWEB = false;
		finish();
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			close();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the key sends back through close() so the flag is cleared; the default
		// handling would finish without clearing it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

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

	@Override
	protected void onDestroy() {
		webview.destroy();
		super.onDestroy();
	}
}
