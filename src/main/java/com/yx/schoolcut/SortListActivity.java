/*
 * Shows the friends passed in the "list" extra as avatar-and-name rows. onCreate copies the extra,
 * sorts the copy with a Chinese collator and gives that same list to SortAdapter. A tap looks the
 * friend up by row position in that list and opens a private chat through RongIM with the friend's
 * id and name.
 */
package com.yx.schoolcut;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yx.schoolcut.base.MyBaseActivity;
import com.yx.schoolcut.sortlist.SortModel;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import io.rong.imkit.RongIM;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

//通讯录：互相关注的好友，按昵称排序，点击进入私聊
public class SortListActivity extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.country_lvcountry)
	private ListView listview;

	/**
	 * A copy of the extra "list" (ArrayList of SortModel), sorted by nickname (Chinese by pinyin).
	 */
	List<SortModel> sort_list = new ArrayList<SortModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortlist);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);

		Bundle bundle = getIntent().getExtras();
		// A missing or null extra leaves the list empty and the screen blank.
		if (bundle != null && bundle.getSerializable("list") != null) {
			sort_list.addAll((ArrayList<SortModel>) bundle.getSerializable("list"));
		}
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort(sort_list, new Comparator<SortModel>() {
			@Override
			public int compare(SortModel a, SortModel b) {
				// String.valueOf turns a null name into "null", so the collator never receives
				// null and such a friend sorts as that text.
				return collator.compare(String.valueOf(a.getName()), String.valueOf(b.getName()));
			}
		});

		// The adapter shares sort_list, so a clicked row position indexes the same sorted order in
		// the click handler.
		listview.setAdapter(new SortAdapter(this, sort_list));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SortModel friend = sort_list.get(position);
				// The numeric id becomes the chat's target id as text, and the nickname becomes
				// its title.
				startPrivateChat(String.valueOf(friend.getId()), friend.getName());
			}
		});
	}

	private void startPrivateChat(String userId, String title) {
		// When RongIM.getInstance() returns null, the tap does nothing.
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().startPrivateChat(this, userId, title);
		}
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 好友行：头像和昵称
	 */
	static class SortAdapter extends BaseAdapter {
		private List<SortModel> list;
		private Context context;

		SortAdapter(Context context, List<SortModel> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the row position.
			return position;
		}

		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A row view is inflated only when none is recycled. The holder stored in the tag
			// spares repeated findViewById calls on reuse.
			if (converView == null) {
				converView = LayoutInflater.from(context).inflate(R.layout.user_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatar = (CircleImageView) converView.findViewById(R.id.avatar);
				viewHolder.username = (TextView) converView.findViewById(R.id.username);
				converView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) converView.getTag();
			}
			SortModel friend = list.get(position);
			viewHolder.username.setText(friend.getName());
			// The default avatar must be set explicitly, otherwise a recycled row would keep the
			// previous friend's picture.
			if (Utils.isNotEmpty(friend.getHeadPic())) {
				PicUtils.ShowHeadPic(friend.getHeadPic(), viewHolder.avatar);
			} else {
				viewHolder.avatar.setImageResource(R.drawable.tx);
			}
			return converView;
		}

		static class ViewHolder {
			CircleImageView avatar;
			TextView username;
		}
	}
}
