/*
 * Edits the signed-in user's profile. onCreate reads the entry mode from the "first" extra and the
 * user id from the stored externalId, then fills the form from the user card. The school and tag
 * rows open pickers whose results return through onActivityResult. A tapped avatar goes through
 * camera or album, then crop, then an immediate upload. Saving posts the form, stores the new
 * nickname and sets app.NeedRefreshUserInfo_fragment so the home tab reloads. Both saving and
 * leaving end in GoOn.
 */
package com.yx.schoolcut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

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
import com.yx.schoolcut.entity.UserCard;
import com.yx.schoolcut.utils.LogUtils;
import com.yx.schoolcut.utils.MyApplication;
import com.yx.schoolcut.utils.NetInterface;
import com.yx.schoolcut.utils.PicUtils;
import com.yx.schoolcut.utils.ScConstants;
import com.yx.schoolcut.utils.Utils;
import com.yx.schoolcut.view.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 完善资料：昵称、签名、头像（拍照或相册，裁剪后上传 AVATAR）、学校（ChooseSchoolActivity）、
 * 标签（LabelActivity），保存时提交 COMPLETE。
 * Opened after a first sign-in (no extras), saving (or back) goes on to the tabs; opened with extra
 * "first"="1" (settings, my home), saving (or back) returns there.
 */
public class PerfectMsgActivity extends MyBaseActivity implements View.OnClickListener {
	@ViewInject(R.id.back)
	private ImageView back;
	@ViewInject(R.id.complete)
	private ImageView complete;
	@ViewInject(R.id.avatar)
	private CircleImageView avatar;
	@ViewInject(R.id.nickname)
	private EditText nickname;
	@ViewInject(R.id.signature)
	private EditText signature;
	@ViewInject(R.id.school)
	private LinearLayout school;
	@ViewInject(R.id.school_name)
	private TextView school_name;
	@ViewInject(R.id.label)
	private LinearLayout label;
	@ViewInject(R.id.label_text)
	private TextView label_text;

	/**
	 * onActivityResult tells the results apart by these request codes. The last three cover the
	 * photo, album and crop steps of the avatar.
	 */
	private static final int SCHOOL = 1;// 选择学校
	private static final int LABEL = 2;// 选择标签
	private static final int CAMERA = 10;// 拍照
	private static final int LOCAL = 11;// 相册
	private static final int CROP = 12;// 裁剪

	/**
	 * One HttpUtils instance serves both the avatar upload and the save.
	 */
	HttpUtils http = new HttpUtils();
	// "1"：从设置等页面进入，保存后返回；否则是第一次登录，保存后进入首页
	String first = "";
	/**
	 * Parsed from the stored externalId. It stays 0 when none is stored, and then no card is
	 * loaded.
	 */
	int userId;
	/**
	 * The current tag list. It is filled from the card and replaced as a whole by a LABEL result.
	 */
	ArrayList<String> tags = new ArrayList<String>();
	// 本次是否选过标签；没选过就不提交，以免清掉原来的标签
	boolean tagsChosen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfect_msg);
		MyApplication.getInstance().addActivity(this);
		ViewUtils.inject(this);
		Bundle bundle = getIntent().getExtras();
		// Without the extra, first stays "", which GoOn treats as a first sign-in.
		if (bundle != null && bundle.getString("first") != null) {
			first = bundle.getString("first");
		}
		String externalId = Utils.getValue(this, "externalId", "").trim();
		if (Utils.isNotEmpty(externalId)) {
			userId = Integer.parseInt(externalId);
			LoadUserInfo();
		}
	}

	/**
	 * 用名片里已有的昵称、签名、头像、学校、标签填好表单
	 */
	private void LoadUserInfo() {
		net.LoadUserInfoData(userId, new NetInterface() {
			@Override
			public void onSuccess(Object obj) {
				UserCard userCard = (UserCard) obj;
				if (Utils.isNotEmpty(userCard.getNickName())) {
					nickname.setText(userCard.getNickName());
				}
				if (Utils.isNotEmpty(userCard.getState())) {
					signature.setText(userCard.getState());
				}
				if (Utils.isNotEmpty(userCard.getHeadPic())) {
					PicUtils.ShowHeadPic(userCard.getHeadPic(), avatar);
				}
				if (Utils.isNotEmpty(userCard.getSchool())) {
					school_name.setText(userCard.getSchool());
				}
				// Loaded tags are shown but tagsChosen stays false, so saving without opening the
				// picker sends no tags.
				if (userCard.getTags() != null) {
					tags.addAll(userCard.getTags());
					ShowTags();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void ontokenInValid() {
			}
		});
	}

	@OnClick({ R.id.back, R.id.complete, R.id.avatar, R.id.school, R.id.label })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			GoOn();
			break;
		case R.id.complete:
			Complete();
			break;
		case R.id.avatar:
			dialogUtils.ShowCameraDialog(null, this);
			break;
		case R.id.school:
			startActivityForResult(new Intent(this, ChooseSchoolActivity.class), SCHOOL);
			break;
		case R.id.label:
			Intent intent = new Intent(this, LabelActivity.class);
			// Passes a copy of the current tags as the picker's starting selection.
			intent.putExtra("data", new ArrayList<String>(tags));
			startActivityForResult(intent, LABEL);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every cancelled result is ignored, so the cases below read data only after RESULT_OK.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case SCHOOL:
			school_name.setText(data.getStringExtra("school_name"));
			break;
		case LABEL:
			ArrayList<String> result = (ArrayList<String>) data.getSerializableExtra("data");
			tags.clear();
			// The flag is set even for an empty result. An empty choice therefore saves "tags":[],
			// which differs from sending no tags key at all.
			tagsChosen = true;
			if (result != null) {
				tags.addAll(result);
			}
			ShowTags();
			break;
		case CAMERA:
			// 照片写在 SchoolCut/camera.jpg（见 MyDialogUtils.ShowCameraDialog）
			dialogUtils.CropPic(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/SchoolCut", "camera.jpg")),
					"com.android.camera.action.CROP", null, this);
			break;
		case LOCAL:
			// For an album pick, the chosen image's Uri comes back as data.getData() and goes
			// straight to cropping.
			dialogUtils.CropPic(data.getData(), "com.android.camera.action.CROP", null, this);
			break;
		case CROP:
			// The cropped bitmap comes back in the "data" extra. The preview is shown at once and
			// uploaded on its own, independent of pressing save.
			Bundle extras = data.getExtras();
			Bitmap photo = extras == null ? null : (Bitmap) extras.getParcelable("data");
			if (photo != null) {
				avatar.setImageBitmap(photo);
				UploadAvatar(photo);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Joins the tags with single spaces, so ["a","b"] shows "a b" and an empty list clears the
	 * text.
	 */
	private void ShowTags() {
		StringBuilder text = new StringBuilder();
		for (String tag : tags) {
			if (text.length() > 0) {
				text.append(" ");
			}
			text.append(tag);
		}
		label_text.setText(text.toString());
	}

	/**
	 * 上传头像：postparam {"userId":id,"pic":"<jpeg 的 Base64>"}，返回 content.headPic
	 */
	private void UploadAvatar(Bitmap photo) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is compressed as JPEG at quality 90. NO_WRAP keeps the Base64 text free of
		// line breaks inside the JSON string.
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] jpeg = out.toByteArray();
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("userId", userId);
		hashMap.put("pic", Base64.encodeToString(jpeg, Base64.NO_WRAP));
		RequestParams params = new RequestParams();
		// The token comes from stored values, or "" when none is stored.
		params.addHeader("token", Utils.getValue(getApplicationContext(), "token", ""));
		params.addBodyParameter("postparam", new Gson().toJson(hashMap));
		dialogUtils.ShowLoading();
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.AVATAR, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				dialogUtils.dismissLoading();
				Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialogUtils.dismissLoading();
				LogUtils.showLog(context, "上传头像返回的结果:" + responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.optInt("resCode") == 200) {
						// A successful upload only flags the home tab to reload the card, and the
						// activity stays open.
						app.NeedRefreshUserInfo_fragment = true;
					} else {
						Toast.makeText(getApplicationContext(), jsonObject.optString("reason"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 保存资料：postparam {"userId","nickName","signature"[,"school"][,"tags":[...]]}
	 */
	private void Complete() {
		String name = nickname.getText().toString().trim();
		// The trimmed nickname must not be empty, so "  " is refused before any request.
		if (!Utils.isNotEmpty(name)) {
			Toast.makeText(getApplicationContext(), "昵称不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("userId", userId);
		hashMap.put("nickName", name);
		// The signature is always sent, possibly as "", so clearing the field clears it on the
		// server.
		hashMap.put("signature", signature.getText().toString().trim());
		// 学校、标签只在本次选过时提交
		String schoolName = school_name.getText().toString();
		if (Utils.isNotEmpty(schoolName)) {
			hashMap.put("school", schoolName);
		}
		// Tags are sent only after a LABEL result in this visit.
		if (tagsChosen) {
			hashMap.put("tags", tags);
		}
		String postparam = new Gson().toJson(hashMap);
		RequestParams params = new RequestParams();
		params.addHeader("token", Utils.getValue(getApplicationContext(), "token", ""));
		params.addBodyParameter("postparam", postparam);
		LogUtils.showLog(context, "完善资料参数:" + postparam);
		// The anonymous callback can only capture final locals, hence the copy.
		final String newName = name;
		dialogUtils.ShowLoading();
		http.send(HttpRequest.HttpMethod.POST, ScConstants.Global.COMPLETE, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				dialogUtils.dismissLoading();
				Toast.makeText(getApplicationContext(), "保存失败，请重试", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialogUtils.dismissLoading();
				LogUtils.showLog(context, "完善资料返回的结果:" + responseInfo.result);
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					if (jsonObject.optInt("resCode") == 200) {
						// The trimmed nickname is stored locally under "username" before leaving.
						Utils.saveValue(getApplicationContext(), "username", newName);
						app.NeedRefreshUserInfo_fragment = true;
						GoOn();
					} else {
						Toast.makeText(getApplicationContext(), jsonObject.optString("reason"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 第一次登录进入首页，否则回到来时的页面
	 */
	private void GoOn() {
		// With first "1" the activity only finishes, back to settings or my home. Otherwise, for
		// example on a first sign-in with no extras, TabActivity opens first.
		if (!first.equals("1")) {
			startActivity(new Intent(this, TabActivity.class));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and takes the same path as the back image, so a first sign-in
		// also moves on to the tabs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GoOn();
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
}
