/*
 * Binds a list of VideoObject entries to userhome_item rows, reusing each row's views through a
 * ViewHolder kept in the view tag. getView sets a status icon and time text from the video state,
 * then the start time, title, audience and like count. It loads a background image from the
 * server-given type picture, or from a URL built from the path, the hashed id and the stored
 * pic_prefix and pic_suffix. Tapping the like count only posts a message to the Handler given to
 * the constructor.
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

import java.util.ArrayList;

public class UserHomeAdapter extends BaseAdapter {
	private Context context;
	ArrayList<VideoObject>date=new ArrayList<VideoObject>();
	Handler handler;
	public UserHomeAdapter(Context context, ArrayList<VideoObject> date,Handler handler) {
		this.context=context;
		this.date=date;
		this.handler=handler;
	}

	/**
	 * Swaps the backing list reference and calls notifyDataSetChanged so the visible rows are
	 * rebound.
	 */
	public void notifiDataVideos(ArrayList<VideoObject> date) {
		this.date=date;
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
		// Inflates the row and looks up its child views only when no recycled row is offered; a
		// recycled row hands back its cached holder from the tag.
		if(converView == null){
			viewHolder=new ViewHolder();

			converView = LayoutInflater.from(context).inflate(R.layout.userhome_item, null);
			viewHolder.title=(TextView)converView.findViewById(R.id.title);
			viewHolder.praise=(TextView)converView.findViewById(R.id.praise);
			viewHolder.audience=(TextView)converView.findViewById(R.id.audience);
			viewHolder.bg=(ImageView)converView.findViewById(R.id.bg);
			viewHolder.state=(ImageView)converView.findViewById(R.id.live);
			viewHolder.livetime=(TextView)converView.findViewById(R.id.live_time);
			viewHolder.start_livetime=(TextView)converView.findViewById(R.id.start_livetime);
			converView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) converView.getTag();
		}
		
        // Only states 1 and 3 set the status icon and time text: 1 shows the live icon with the
        // time elapsed since creation, 3 shows the replay icon with the duration.
        int state=date.get(position).getState();
        //加载视频时间

        if(state==1){
        	viewHolder.state.setImageResource(R.drawable.live);
        	//与当前时间比较 得出时差
       
        	String now_time = Utils.getRefreshTime();
			long createttime = date.get(position).getCreateTime();
			String create_time=Utils.TransformationTime(String.valueOf(createttime));
			String time = Utils.Time_difference(create_time, now_time);
			viewHolder.livetime.setText(time);
        }else if(state==3){
        	viewHolder.state.setImageResource(R.drawable.replay);
        	//如果返回值类型是double 系统会变成 60.0
        	String time=date.get(position).getDuration();
        	//取小数点前面的 60
        	for (int i = 0; i < time.length(); i++) {
        		  if(time.substring(i,i+1).equals(".")){
        		      // Takes the integer part before the dot: for a duration of "60.0" the dot is
        		      // at index 2, so conversion_time receives 60.
        		      String livetime = Utils.conversion_time(Integer.parseInt(time.substring(0,i)));
            		   viewHolder.livetime.setText(livetime);
        		  }
			}
        }
        
        //加载视频发起时间
       
        long createttime = date.get(position).getCreateTime();
		String start_livetime = Utils.change(createttime);
		viewHolder.start_livetime.setText(start_livetime);
        
        //判断服务器是否返回了图片路径
     	String url=date.get(position).getPic();
     	   System.out.println("头像地址 ："+url);
            //视频背景
     	   String bg_url=date.get(position).getTypePic();
              // A non-empty type picture URL is loaded as it is; otherwise a URL is assembled from
              // the path below.
              if(Utils.isNotEmpty(bg_url) ){	  		
              //直接加载服务器提供的图片地址
              PicUtils.ShowLoadVideoPic(bg_url, viewHolder.bg);
              }else{
            //需要组装的视频背景
              String path=date.get(position).getPath();
      		  String hashed_id = date.get(position).getHashed_id();
      		  String pic_prefix=Utils.getValue(context, "pic_prefix", "");
      		  String pic_suffix=Utils.getValue(context, "pic_suffix", "");
  		      System.out.println("pic_prefix:"+pic_prefix);
  		      System.out.println("pic_suffix:"+pic_suffix);
  		      System.out.println("截取前的path:"+path);
      		  // Rejoins the path segments with trailing slashes but puts pic_suffix in place of
      		  // segment 4. For path "a/b/c/d/e/f" and suffix S, new_path is "a/b/c/d/S/f/", and
      		  // the URL ends in that path followed by hashed_id and ".S.1.jpg". A path with fewer
      		  // than five segments keeps all of them.
      		  String [] path_parts = path.split("/");
      		  String new_path="";
      		  for (int i = 0; i < path_parts.length; i++) {
      			String segment = "";
  				if(i!=4){
  					    
  					segment += path_parts[i] + "/";
  					
  					new_path+=segment;
  				}
  				else if(i==4) {
  					segment += pic_suffix+ "/";
  					new_path+=segment;
  				}
  			}
      		System.out.println("截取后的path:"+path_parts);
    		System.out.println("最后的path:"+new_path);
      		String path_bg_url = pic_prefix + new_path + hashed_id + "." + pic_suffix + ".1.jpg";
      		System.out.println("背景图片:"+path_bg_url);
		    PicUtils.ShowLoadVideoPic(path_bg_url, viewHolder.bg);
                }
         
        viewHolder.title.setText(date.get(position).getTitle());
        viewHolder.audience.setText(String.valueOf(date.get(position).getAudience()));
        // The listener is set again on every bind, so a recycled row always reports its current
        // position. The parseInt call throws if userId is not an int-range number.
        viewHolder.praise.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// what = 2 marks a like tap for the handler; the bundle carries the owner's user
				// id, the hashed id as liveId, the current like count and the row position.
				Message message = new Message();
				message.what = 2;
				Bundle b = new Bundle();
				b.putInt("liveUserId", Integer.parseInt(date.get(position).getUserId()));
				b.putString("liveId", date.get(position).getHashed_id().toString());
				b.putInt("likeCount", date.get(position).getPraise());
				b.putInt("position", position);
				message.setData(b);
				handler.sendMessage(message);
			}
		});
        viewHolder.praise.setText(String.valueOf(date.get(position).getPraise()));
      
		return converView;
	}
	/**
	 * Of these fields, only title, praise, audience, bg, state, livetime and start_livetime are
	 * filled by getView.
	 */
	static  class ViewHolder{
		TextView userId;
		TextView url;
		TextView size;
		TextView hashed_id;
		TextView title;
		TextView audience;
		TextView id;
		ImageView bg;
		ImageView state;
		TextView praise;
		TextView livetime;
		TextView start_livetime;
	}
}
