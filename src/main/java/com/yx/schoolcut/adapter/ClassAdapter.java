/*
 * Binds ClassVideo items into list_item_two rows, showing the poster's avatar and name, the title,
 * viewer and like counts, the start time, a live or replay badge and a cover picture. Taps on the
 * avatar and the like count are not handled here: they are posted as Messages to the Handler
 * passed in by the owner, with the row data in a Bundle. notifiDataVideos swaps in a new list and
 * triggers a rebind. Views are cached in a ViewHolder stored as the recycled view's tag.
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
import com.yx.schoolcut.entity.ClassVideo;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.util.ArrayList;

public class ClassAdapter extends BaseAdapter {
    Handler handler;
    ArrayList<ClassVideo> date = new ArrayList<ClassVideo>();
    private Context context;

    public ClassAdapter(Context context, ArrayList<ClassVideo> date,
                        Handler handler) {
        this.context = context;
        this.date = date;
        this.handler = handler;
    }

    /**
     * The new list replaces the old reference rather than being merged, so the caller decides
     * whether it holds the old rows too. notifyDataSetChanged makes the list view call getView
     * again for the visible rows.
     */
    public void notifiDataVideos(ArrayList<ClassVideo> date) {
        this.date = date;
        notifyDataSetChanged();
    }

    public int getCount() {
        return date.size();
    }

    public Object getItem(int position) {
        return date.get(position);
    }

    public long getItemId(int position) {
        return date.get(position).hashCode();
    }

    @SuppressLint("NewApi")
    public View getView(final int position, View converView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (converView == null) {
            viewHolder = new ViewHolder();
            converView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_two, null);
            viewHolder.pic = (CircleImageView) converView
                    .findViewById(R.id.pic);
            viewHolder.userName = (TextView) converView
                    .findViewById(R.id.userName);
            viewHolder.title = (TextView) converView.findViewById(R.id.title);
            viewHolder.praise = (TextView) converView
                    .findViewById(R.id.praise);

            viewHolder.audience = (TextView) converView
                    .findViewById(R.id.audience);
            viewHolder.bg = (ImageView) converView.findViewById(R.id.bg);
            viewHolder.state = (ImageView) converView
                    .findViewById(R.id.live);

            viewHolder.livetime = (TextView) converView
                    .findViewById(R.id.live_time);
            viewHolder.start_livetime = (TextView) converView
                    .findViewById(R.id.start_livetime);
            converView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) converView.getTag();
        }

        /**
         * 状态 1 正在直播 3 直播结束
         */
        int state = date.get(position).getState();
        // State 1 is live: live icon plus elapsed time since creation. State 3 is replay. Any
        // other state shows neither. Both views are cleared first, so a recycled row keeps
        // nothing of the video it showed before.
        viewHolder.state.setImageDrawable(null);
        viewHolder.livetime.setText("");
        if (state == 1) {
            viewHolder.state.setImageResource(R.drawable.live);
            String now_time = Utils.getRefreshTime();
            long createttime = date.get(position).getCreateTime();
            String create_time = Utils.TransformationTime(String.valueOf(createttime));
            String time = Utils.Time_difference(create_time, now_time);
            viewHolder.livetime.setText(time);
        }
        if (state == 3) {
            viewHolder.state.setImageResource(R.drawable.replay);

        }

        // The start time is shown for every state, formatted from the raw createTime by
        // Utils.change.
        long createttime = date.get(position).getCreateTime();
        String start_livetime = Utils.change(createttime);
        viewHolder.start_livetime.setText(start_livetime);

        String username = date.get(position).getUserName();
        viewHolder.userName.setText(username);

        // Without an avatar URL the bundled tx drawable is set, so a recycled row does not keep
        // the previous poster's picture.
        String url = date.get(position).getPic();
        if (Utils.isNotEmpty(url)) {

            PicUtils.ShowHeadPic(url, viewHolder.pic);
        } else {
            viewHolder.pic.setImageResource(R.drawable.tx);
        }

        // When the item has no type picture, the cover URL is rebuilt from its path. The path is
        // split on "/", segment 4 is replaced by pic_suffix and every segment is followed by "/".
        // Then pic_prefix, hashed_id and pic_suffix are added around it; the prefix and suffix
        // come from saved settings and default to "". Example: path "a/b/c/d/e/f", prefix "P",
        // suffix "S" and hashed_id "h" give new_path "a/b/c/d/S/f/" and URL
        // "Pa/b/c/d/S/f/h.S.1.jpg".
        String bg_url = date.get(position).getTypePic();
        if (!Utils.isNotEmpty(bg_url)) {
            String path = date.get(position).getPath();
            String hashed_id = date.get(position).getHashed_id();
            String pic_prefix = Utils.getValue(context, "pic_prefix", "");
            String pic_suffix = Utils.getValue(context, "pic_suffix", "");

            System.out.println("pic_prefix:" + pic_prefix);
            System.out.println("pic_suffix:" + pic_suffix);
            System.out.println("截取前的path:" + path);
            // A path with fewer than five segments has no index 4, so nothing is replaced. A
            // leading "/" yields an empty first segment, so index 4 is then the fourth named
            // segment. A null path throws here.
            String path_parts[] = path.split("/");

            String new_path = "";
            for (int i = 0; i < path_parts.length; i++) {
                if (i != 4) {
                    new_path = new_path + path_parts[i] + "/";
                } else if (i == 4) {
                    new_path = new_path + pic_suffix + "/";
                }
            }
            System.out.println("截取后的path:" + path_parts);
            System.out.println("最后的path:" + new_path);
            bg_url = pic_prefix + new_path + hashed_id + "." + pic_suffix
                    + ".1.jpg";
            System.out.println("背景图片:" + bg_url);

            PicUtils.ShowLoadVideoPic(bg_url, viewHolder.bg);
        } else {
            PicUtils.ShowLoadVideoPic(bg_url, viewHolder.bg);
        }

        // Message what 1 carries the poster's userId as a string under "userId". Listeners are set
        // on every bind with this call's final position, so a recycled view always reports the row
        // it shows now.
        viewHolder.pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.what = 1;
                Bundle b = new Bundle();
                b.putString("userId", date.get(position).getUserId());
                message.setData(b);
                handler.sendMessage(message);

            }
        });

        viewHolder.title.setText(date.get(position).getTitle());

        viewHolder.audience.setText(String.valueOf(date.get(position)
                .getAudience()));

        /**
         * 点赞
         */
        viewHolder.praise.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Message what 2 carries the poster's id as an int under "liveUserId", the
                // hashed_id under "liveId", the like count at tap time under "likeCount" and the
                // row index under "position".
                Message message = new Message();
                message.what = 2;
                Bundle b = new Bundle();
                // userId is parsed to int; a non-numeric value throws
                // NumberFormatException on tap.
                b.putInt("liveUserId",
                        Integer.parseInt(date.get(position)
                                .getUserId()));
                // getHashed_id().toString() throws NullPointerException when the item has no
                // hashed id.
                b.putString("liveId", date.get(position).getHashed_id().toString());
                b.putInt("likeCount",
                        date.get(position)
                                .getPraise());
                b.putInt("position", position);
                message.setData(b);
                handler.sendMessage(message);

            }
        });


        viewHolder.pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Message message = new Message();
                message.what = 1;
                Bundle b = new Bundle();
                b.putString("userId", date.get(position).getUserId());
                message.setData(b);
                handler.sendMessage(message);

            }
        });

        // The like count text is refreshed on every bind, so a change to the item's praise shows
        // after the next rebind.
        viewHolder.praise.setText(String.valueOf(date.get(position).getPraise()));

        return converView;
    }

    static class ViewHolder {
        TextView id;
        TextView size;
        TextView url;
        TextView hashed_id;
        ImageView bg;
        CircleImageView pic;
        TextView userName;
        TextView livetime;
        TextView title;
        TextView praise;
        TextView audience;
        ImageView state;
        TextView userId;
        TextView start_livetime;
    }

}
