/*
 * Binds a list of VideoObject entries to video rows. Each row shows the uploader's avatar and
 * name, a cover image, the title, like and audience counts, the start time and a live or replay
 * badge. The cover comes from getTypePic. When that is empty, the URL is built from the video path
 * and the stored pic_prefix and pic_suffix values. Taps on the like count and on the avatar are
 * only posted to the caller's Handler, as what 2 and what 1. notifiDataVideos replaces the whole
 * list and redraws it.
 */
package com.yx.schoolcut.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yx.schoolcut.R;
import com.yx.schoolcut.entity.VideoObject;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends BaseAdapter {

	List<VideoObject> date = new ArrayList<VideoObject>();
	private Context context;
	Handler handler;

	public MyAdapter(Context context, List<VideoObject> date, Handler handler) {
		super();
		this.context = context;
		this.date = date;
		this.handler = handler;
	}
	
	/**
	 * Only the reference is swapped, so later changes the caller makes to datas also show up after
	 * the next notify.
	 */
	public void notifiDataVideos(ArrayList<VideoObject> datas){
		this.date = datas;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return date.size();
	}

	@Override
	public Object getItem(int position) {
		return date.get(position);
	}

	@Override
	public long getItemId(int position) {
		return date.get(position).hashCode();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View converView, ViewGroup parent) {

		ViewHolder viewHolder;
		// A holder is created only together with a new view; a recycled view brings its holder in
		// its tag.
		if (converView == null) {
			viewHolder = new ViewHolder();
			converView = LayoutInflater.from(context).inflate(
					R.layout.list_item_two, null);
			viewHolder.pic = (CircleImageView) converView.findViewById(R.id.pic);
			viewHolder.userName = (TextView) converView
					.findViewById(R.id.userName);
			viewHolder.title = (TextView) converView.findViewById(R.id.title);
			viewHolder.praise = (TextView) converView.findViewById(R.id.praise);
			viewHolder.audience = (TextView) converView
					.findViewById(R.id.audience);
			viewHolder.bg = (ImageView) converView.findViewById(R.id.bg);
			viewHolder.state = (ImageView) converView.findViewById(R.id.live);
			viewHolder.livetime = (TextView) converView
					.findViewById(R.id.live_time);
			viewHolder.start_livetime = (TextView) converView
					.findViewById(R.id.start_livetime);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}
		int state = date.get(position).getState();
		// State 1 is live: shows the live icon and the time elapsed since creation. State 3 shows
		// the replay icon. Other states show neither. Both views are cleared first, so a recycled
		// row keeps nothing of the video it showed before.
		viewHolder.state.setImageDrawable(null);
		viewHolder.livetime.setText("");
		if (state == 1) {
			viewHolder.state.setImageResource(R.drawable.live);
			// The elapsed time is the difference between the current refresh time and the creation
			// time. Both pass through the Utils time-formatting helpers first.
			String now_time = Utils.getRefreshTime();
			long createttime = date.get(position).getCreateTime();
			String create_time = Utils.TransformationTime(String.valueOf(createttime));
			String time = Utils.Time_difference(create_time, now_time);
			viewHolder.livetime.setText(time);
		} else if (state == 3) {
			viewHolder.state.setImageResource(R.drawable.replay);
		}

		// The start time is shown on every row, whatever its state.
		long createt = date.get(position).getCreateTime();
		String start_livetime = Utils.change(createt);
		viewHolder.start_livetime.setText(start_livetime);

		viewHolder.userName.setText(date.get(position).getUserName());

		String url = date.get(position).getPic();
		System.out.println("头像地址 ："+url);
		// Because the tag is set to url just above, the check below passes whenever url is
		// non-null and not empty. A null or empty url shows the default picture.
		viewHolder.pic.setTag(url);
			if (viewHolder.pic.getTag() != null
					&& viewHolder.pic.getTag().equals(url)
					&& !viewHolder.pic.getTag().equals(
							"")) {
				PicUtils.ShowHeadPic(url, viewHolder.pic);
			}else{
				viewHolder.pic.setImageResource(R.drawable.tx);
			}
		String bg_url = date.get(position).getTypePic();
		if(!Utils.isNotEmpty(bg_url)){
			// no cover picture: build it from the video path, replacing its fifth segment with pic_suffix
			String path = date.get(position).getPath();
			String hashed_id = date.get(position).getHashed_id();
			String pic_prefix = Utils.getValue(context, "pic_prefix", "");
			String pic_suffix = Utils.getValue(context, "pic_suffix", "");
			System.out.println("pic_prefix:"+pic_prefix);
			System.out.println("pic_suffix:"+pic_suffix);
			System.out.println("截取前的path:"+path);
        	// split keeps a leading empty part, so "/a/b/c/d/e.mp4" yields "", a, b, c, d, e.mp4
        	// and index 4 is "d". Every part gets a trailing "/", including the last. A path with
        	// fewer than five parts has nothing replaced.
        	String[] path_parts = path.split("/");
        	String new_path = "";
        	for(int i=0;i<path_parts.length;i++){
        		if(i!=4){
        			new_path += path_parts[i]+"/";
        		}else if(i==4){
        			new_path += pic_suffix+"/";
        			
        		}
        	}
        	System.out.println("截取后的path:"+path_parts);
        	System.out.println("最后的path:"+new_path);
            // Example: prefix "P", new_path "a/b/c/d/s/f.mp4/", hashed_id "h", suffix "s" gives
            // "Pa/b/c/d/s/f.mp4/h.s.1.jpg".
            String path_bg_url = pic_prefix+new_path+hashed_id+"."+pic_suffix+".1.jpg";
        	System.out.println("背景图片:"+path_bg_url);
        	PicUtils.ShowLoadVideoPic(path_bg_url, viewHolder.bg);
		}else{
			PicUtils.ShowLoadVideoPic(bg_url, viewHolder.bg);
		}

		viewHolder.title.setText(date.get(position).getTitle());
		viewHolder.audience.setText(String.valueOf(date.get(position)
				.getAudience()));

		viewHolder.praise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// what = 2 carries liveUserId, liveId, likeCount and position. userId
				// passes through parseInt, so a non-numeric value throws
				// NumberFormatException on tap.
				Message message = new Message();
				message.what = 2;
				Bundle b = new Bundle();
				b.putInt("liveUserId",
						Integer.parseInt(date.get(position)
								.getUserId()));
				b.putString("liveId",
						date.get(position).getHashed_id()
								.toString());
				b.putInt(
						"likeCount",
						date.get(
								position).getPraise());
				b.putInt("position", position);
				message.setData(b);
				handler.sendMessage(message);
			}
		});
		// Unlike the what = 2 message, userId is sent as a string here, so a non-numeric id does
		// not throw.
		viewHolder.pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = new Message();
				message.what = 1;
				Bundle b = new Bundle();
				b.putString("userId",
						date.get(position).getUserId());
				message.setData(b);
				handler.sendMessage(message);
			}
		});

		// The text shows the like count at bind time, while the what = 2 message reads it again at
		// tap time.
		viewHolder.praise.setText(String.valueOf(date.get(position).getPraise()));

		return converView;
	}

	/**
	 * Only some of these fields are looked up when the row is inflated.
	 */
	static class ViewHolder {
		CircleImageView pic;
		TextView userName;
		ImageView bg;
		TextView title;
		TextView praise;
		TextView audience;
		TextView userId;
		TextView url;
		TextView size;
		TextView hashed_id;
		TextView id;
		ImageView state;
		TextView livetime;
		TextView start_livetime;
	}

}
