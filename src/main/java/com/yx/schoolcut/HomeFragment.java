/*
 * Runs the home screen: a two-page ViewPager holding SquareFragment at position 0 and CassFragment
 * at position 1, switched by the two header images, whose drawables swap to mark the selected
 * page. onCreateView must inject the views before wiring the header listeners and the pager,
 * because both use the injected fields. When the fragment's arguments carry the value "share"
 * under the key "share", onActivityCreated posts a delayed runnable that opens a bottom popup for
 * sharing to Sina Weibo, WeChat or WeChat Moments through ShareSDK, built from stored values.
 * onDestroy cancels that runnable if it is still pending.
 */
package com.yx.schoolcut;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.yx.schoolcut.adapter.MyFragmentPagerAdapter;
import com.yx.schoolcut.base.MyFragment;
import com.yx.schoolcut.utils.Utils;

import java.util.ArrayList;

/**
 * 首页
 *
 */
public class HomeFragment extends MyFragment {

	//初始化 viewpager
	@ViewInject(R.id.viewpager)
	private ViewPager mPager;

	/**
	 * Header image for page 0; tapping it selects that page, and onPageSelected switches its
	 * drawable.
	 */
	@ViewInject(R.id.square)
	private ImageView square;
	/**
	 * Header image for page 1, handled the same way as square.
	 */
	@ViewInject(R.id.cass)
	private ImageView cass;

	 
	/**
	 * Pages in pager order: a page's index here is its pager position and the index given to
	 * MyOnClickListener.
	 */
	private ArrayList<Fragment> fragmentList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ViewUtils.inject fills the @ViewInject fields from this view, so the listener calls
		// below must come after it, or square and cass would still be null.
		View v = inflater.inflate(R.layout.activity_home, null);
		ViewUtils.inject(this, v);
		// Indices 0 and 1 match the order in which InitViewPager adds the two fragments.
		square.setOnClickListener(new MyOnClickListener(0));
		cass.setOnClickListener(new MyOnClickListener(1));
		InitViewPager(v);
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the exact value "share" under the key "share" schedules the popup; with any other
		// value the screen behaves like a plain pager.
		Bundle data = getArguments();
		if (Utils.isNotEmpty(data) && "share".equals(data.getString("share"))) {
			// The popup opens once, 2000 ms after the activity is created, on the main thread,
			// unless the fragment is destroyed first.
			handler.postDelayed(myRunnable, 2000);

		}
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment; the delayed popup and the cancel button's message both run on it.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
		}
	};

	/**
	 * This same instance must be posted and removed, since removeCallbacks in onDestroy matches by
	 * reference.
	 */
	private Runnable myRunnable = new Runnable(){

		@Override
		public void run() {
			ShareDialog();
		}
	};

	/**
	 * 
	 * 初始化 ViewPager
	 * 
	 * 
	 */
	public void InitViewPager(View parentView) {

		// 每页内容存放List集合中
		fragmentList = new ArrayList<Fragment>();
		Fragment square_fg = new SquareFragment();
		Fragment cass_fg = new CassFragment();
		fragmentList.add(square_fg);
		fragmentList.add(cass_fg);

		// ViewPgaer中的CurrentItem改变时要调用的OnPageChangeListener
		mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList));
		// The listener only restyles the header images; it does not touch the pages.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		mPager.setCurrentItem(0);
	}

	/**
	 * 头标点击监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {

			index = position;
		}

		@Override
		public void onClick(View v) {

			// Changing the current item makes the pager call onPageSelected, which swaps the
			// header drawables.
			mPager.setCurrentItem(index);
		}
	}

	/**
	 * 页面变化监听
	 * 
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {

			// Only positions 0 and 1 exist; any other value would leave the drawables as they are.
			switch (position) {
			case 0:
				// Page 0 pairs square_one with cass_two, and page 1 reverses the pair, so the two
				// headers always show opposite drawables.
				square.setImageDrawable(getResources().getDrawable(R.drawable.square_one));
				cass.setImageDrawable(getResources().getDrawable(R.drawable.cass_two));
				break;
			case 1:
				square.setImageDrawable(getResources().getDrawable(R.drawable.square_two));
				cass.setImageDrawable(getResources().getDrawable(R.drawable.cass_one));
				break;
			}
		}
	}
	//分享
	private void ShareDialog() {
		View view =  LayoutInflater.from(getActivity()).inflate(R.layout.share_dialog, null);
		LinearLayout sinaweibo = (LinearLayout) view.findViewById(R.id.sinaweibo);
		LinearLayout wechat = (LinearLayout) view.findViewById(R.id.wechat);
		LinearLayout wechatmoments = (LinearLayout) view.findViewById(R.id.wechatmoments);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);

		// The popup spans the full width and is as tall as its content; it is created unfocusable
		// and made focusable a few lines below.
		final PopupWindow pop = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
		pop.setContentView(view);
		pop.setBackgroundDrawable(new BitmapDrawable()); // 要为popWindow设置一个背景才有效
		pop.setOutsideTouchable(true); // 设置popWindow弹出窗体可点击，这句话必须添加，并且是true
		// A focusable popup receives key events, so the back key dismisses it.
		pop.setFocusable(true);
		pop.setTouchable(true);
		// Gravity.BOTTOM with offsets 0,0 places the popup at the bottom edge of the window.
		pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);

		// Each value is read with an empty-string default, so a missing entry yields "".
		final String title = Utils.getValue(getActivity(), "video_title", "");
		final String network_avatar = Utils.getValue(getActivity(), "network_avatar", ""); //分享图片
		final String video_share = Utils.getValue(getActivity(), "video_share", "");    //视频分享链接
		final String groupId = Utils.getValue(getActivity(), "time_stamp", "");
		// For example, video_share "v" and time_stamp "42" give "v?groupId=42"; with neither
		// stored the link is just "?groupId=".
		final String url = video_share +"?groupId="+ groupId;   //视频分享链接
		 System.out.println(url);

		// Weibo gets no separate link field, so the link is appended to the text; the image falls
		// back to share_pic when network_avatar is empty.
		sinaweibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button dismisses the popup before sharing; the two WeChat buttons dismiss
				// it after calling share.
				pop.dismiss();
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setText("我在丝瓜咖上面看的节目，挺不错哦，分享给您哦"+url);
				if(Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}else{
					String share_pic = Utils.getValue(getActivity(), "share_pic", "");
					sp.setImageUrl(share_pic);
				}
				Platform weibo = ShareSDK.getPlatform (getActivity(), SinaWeibo.NAME);
				weibo.SSOSetting(true);
				// The cast requires the host activity to implement PlatformActionListener;
				// otherwise it throws ClassCastException.
				weibo.setPlatformActionListener((PlatformActionListener) getActivity());
				weibo.share(sp);

			}
		});

		wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 微信分享
				Platform.ShareParams sp = new Platform.ShareParams();
				sp.setTitle(title);
				sp.setText("我在丝瓜咖上面看的节目，挺不错哦，分享给您哦");
				sp.setUrl(url);
				if(Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}else{
					String share_pic = Utils.getValue(getActivity(), "share_pic", "");
					sp.setImageUrl(share_pic);
				}
				// Webpage type makes WeChat send the title, text and image as a card that links to
				// url.
				sp.setShareType(Platform.SHARE_WEBPAGE);
				Platform we = ShareSDK.getPlatform (getActivity(), Wechat.NAME);
				we.setPlatformActionListener((PlatformActionListener) getActivity());
				we.share(sp);
				pop.dismiss();
			}
		});

		wechatmoments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Platform.ShareParams sp = new Platform.ShareParams ();
				sp.setTitle(title);
				sp.setText("我在丝瓜咖上面看的节目，挺不错哦，分享给您哦");
				sp.setUrl(url);
				if(Utils.isNotEmpty(network_avatar)) {
					sp.setImageUrl(network_avatar);
				}else{
					String share_pic = Utils.getValue(getActivity(), "share_pic", "");
					sp.setImageUrl(share_pic);
				}
				sp.setShareType(Platform.SHARE_WEBPAGE);
				// Same steps as the WeChat button, sent to the Moments platform instead.
				Platform wechatmoments = ShareSDK.getPlatform (getActivity(), WechatMoments.NAME);
				wechatmoments.setPlatformActionListener((PlatformActionListener) getActivity());
				wechatmoments.share(sp);
				pop.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				// The message goes to handler.handleMessage on the handler's looper.
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(myRunnable);//离开后不再弹出分享
	}

}
