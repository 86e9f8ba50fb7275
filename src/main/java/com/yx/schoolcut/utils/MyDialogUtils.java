/*
 * Builds and shows this app's dialogs for one Context: a confirm box, a text-input box, a
 * full-screen web page, a bottom photo-source picker and two loading spinners, and it also starts
 * an image-crop intent. Each dialog method inflates its layout into a new Dialog with the
 * FullHeightDialog style. It sizes the window from SystemUtils display sizes, wires the buttons to
 * DlgInterface callbacks or to startActivityForResult, then shows the dialog. Camera, gallery and
 * crop results return to the fragment when one is given, otherwise to the activity, under request
 * codes 10, 11 and 12. The two loading dialogs live in fields so that a later call can dismiss the
 * earlier one.
 */
package com.yx.schoolcut.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yx.schoolcut.R;

import java.io.File;

public class MyDialogUtils {

	/**
	 * Spinner from ShowLoading; kept so the next ShowLoading, ShowLoadingNoCancel or
	 * dismissLoading can close it.
	 */
	private Dialog loadingDlg;
	/**
	 * Spinner from ShowLoadingNoCancel; only ShowLoadingNoCancel and dismissLoadingNoCancel close
	 * it.
	 */
	private Dialog loadingDlg_NO_CLOSE;
	
	Context context;
	
	int system_width;//屏幕宽度
	int system_height;//屏幕高度
	int system_state_height;//屏幕状态栏高度
	int system_guide_height;//屏幕虚拟导航栏高度
	
	Dialog alertDialog;
	
	public MyDialogUtils(Context context){
		this.context=context;
	}
	
	@SuppressLint("NewApi")
	public  void ShowSureDialog(String mess,boolean isTwo,/*1为 1/4 窗口，0为1.3窗口*/final int type,final DlgInterface inter){
		View DialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sure, null);
		//得到加载view
		final Dialog alertDialog = new Dialog(context,R.style.FullHeightDialog);
		Window window = alertDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogAnimtion);
		alertDialog.setContentView(DialogView);
		WindowManager.LayoutParams lp = window.getAttributes();
		// On a 1080x1920 display, type 1 gives 540x960 (half of each side, a quarter of the area).
		// Any other type gives 1080/1.3 = 830 wide and 1920/2.8 = 685 high, after int truncation.
		if(type==1){
			lp.width = SystemUtils.getDisplayWidth(context)/2;
			lp.height = SystemUtils.getDisplayHeight(context)/2;
		}else{
			lp.width = (int) (SystemUtils.getDisplayWidth(context)/1.3);
			lp.height = (int) (SystemUtils.getDisplayHeight(context)/2.8);
		}
		window.setAttributes(lp);
		alertDialog.setCanceledOnTouchOutside(true);
		
		TextView tv_content = (TextView) DialogView.findViewById(R.id.tv_content);
		
		Button btn_sure = (Button) DialogView.findViewById(R.id.btn_sure);
		Button btn_cancel = (Button) DialogView.findViewById(R.id.btn_cancel);
		
		btn_sure.setAlpha(1.0f);
		btn_cancel.setAlpha(1.0f);
		
		tv_content.setText(mess);
		
		// When isTwo is true the cancel button keeps whatever visibility the layout gives it.
		if(!isTwo)btn_cancel.setVisibility(View.VISIBLE);//isTwo为false时显示取消按钮
		
		btn_sure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				// Dismissing before the callback lets the callback open another dialog without
				// this one still on top. A touch outside closes the dialog without calling sure or
				// cancle.
				inter.sure(null);
			}
		});
		
		btn_cancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				inter.cancle(null);
			}
			
		});
		
		alertDialog.show();
	}
	
	/**
	 * Only the sure button reports back, with the trimmed text, so closing by an outside touch
	 * gives no callback. On a 1080x1920 display the window is 981x768 (1080/1.1 and 1920/2.5,
	 * truncated).
	 */
	public void ShowEditDialog(String title,String hint,int size,final DlgInterface inter){
		View DialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
		//得到加载view
		final Dialog alertDialog = new Dialog(context,R.style.FullHeightDialog);
		Window window = alertDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogAnimtion);
		alertDialog.setContentView(DialogView);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (SystemUtils.getDisplayWidth(context)/1.1);
		lp.height = (int) (SystemUtils.getDisplayHeight(context)/2.5);
		window.setAttributes(lp);
		alertDialog.setCanceledOnTouchOutside(true);
		
		TextView tv_title = (TextView) DialogView.findViewById(R.id.tv_title);
		
		Button btn_sure = (Button) DialogView.findViewById(R.id.btn_sure);
		
		final EditText ed_content = (EditText) DialogView.findViewById(R.id.ed_content);
		
		// setFilters replaces the EditText's filter list, so size 0 keeps the layout's own limits.
		// For example, size 20 cuts input at 20 characters.
		if(size!=0)ed_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(size) });//不为0时限制字符长度
		
		tv_title.setText(title);
		ed_content.setHint(hint);
		
		
		btn_sure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				// Trimming means input made only of spaces reaches sure as "".
				inter.sure(ed_content.getText().toString().trim());
			}
		});
		alertDialog.show();
	}
	
	/**
	 * 显示用户协议
	 * 
	 * **/
	public void ShowUserprotocol(String url){
		// The window is MATCH_PARENT in both directions, and the WebView loads url with its
		// default settings. Nothing reports back when the dialog closes.
		View DialogView = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
		//得到加载view
		final Dialog alertDialog = new Dialog(context,R.style.FullHeightDialog);
		Window window = alertDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogAnimtion);
		alertDialog.setContentView(DialogView);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		alertDialog.setCanceledOnTouchOutside(true);
		WebView wv_content = (WebView) DialogView.findViewById(R.id.wv_content);
		wv_content.loadUrl(url);
		alertDialog.show();
	}
	
	/**底部弹出拍照对话框**/
	public void ShowCameraDialog(final Fragment fragment,final Activity activity){
		// The sheet sits at the bottom at full width. The fragment is used when it is non-null, so
		// activity may be null only when a fragment is passed.
		View DialogView = LayoutInflater.from(context).inflate(R.layout.dialog_choosepic, null);
		//得到加载view
		final Dialog alertDialog = new Dialog(context,R.style.FullHeightDialog);
		Window window = alertDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.DialogAnimtion);
		alertDialog.setContentView(DialogView);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		alertDialog.setCanceledOnTouchOutside(true);
		// The dialog is shown before the listeners are attached. Both happen in this one call, so
		// no click can arrive in between.
		alertDialog.show();
		
		LinearLayout ll_camera = (LinearLayout) DialogView.findViewById(R.id.ll_camera);
		LinearLayout ll_local = (LinearLayout) DialogView.findViewById(R.id.ll_local);
		LinearLayout ll_cancel = (LinearLayout) DialogView.findViewById(R.id.ll_cancel);
		
		ll_camera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The camera is started only when external storage is mounted, since the photo is
				// written there. Otherwise a toast appears and the dialog still closes.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to a fixed path, so the caller reads the same file when
					// request 10 returns.
					Uri imageUri = Uri.fromFile(new File(Environment
							.getExternalStorageDirectory()
							+"/SchoolCut", "camera.jpg"));
					// 指定照片保存路径（SD卡），camera.jpg为一个临时文件，每次拍照后这个图片都会被替换
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
					// Code 10 reaches the onActivityResult of whichever object started the intent,
					// the fragment or the activity.
					if(fragment==null){
						activity.startActivityForResult(openCameraIntent, 10);
						LogUtils.showLog(context, "1");
					}else{
						fragment.startActivityForResult(openCameraIntent, 10);
						LogUtils.showLog(context, "2");
					}
				} else {
					ToastUtils.showLongToast(context, "没有存储卡");
				}
				
				alertDialog.dismiss();
			}
		});
		
		ll_local.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// ACTION_PICK on the external images collection returns the chosen image's Uri
				// under request code 11.
				Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				if(fragment==null){
					activity.startActivityForResult(intent, 11);
				}else{
					fragment.startActivityForResult(intent, 11);
				}
				
				alertDialog.dismiss();
			}
		});
		
		ll_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
			}
		});
	}
	
	/**
	 * 剪切图片
	 * **/
	public void CropPic(Uri uri,String intentType,Fragment fragment,Activity activity){
		// intentType is the action string the caller supplies. A null uri falls back to the whole
		// external images collection.
		Intent openAlbumIntent = new Intent(intentType);
		if(uri==null){
			openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
		}else{
			openAlbumIntent.setDataAndType(uri, "image/*");
		}

		openAlbumIntent.putExtra("crop", "true");// 才能出现剪裁的小方框，不然没有剪裁功能
        // A 1:1 aspect with outputX and outputY both at a third of the display width gives, on a
        // 1080-wide screen, a 360x360 crop. return-data asks for the bitmap inside the result
        // Intent, under request code 12.
        openAlbumIntent.putExtra("aspectX", 1);
        openAlbumIntent.putExtra("aspectY", 1);
        openAlbumIntent.putExtra("outputX", SystemUtils.getDisplayWidth(context)/3);
        openAlbumIntent.putExtra("outputY", SystemUtils.getDisplayWidth(context)/3);
        openAlbumIntent.putExtra("return-data", true);
        if(fragment==null){
			activity.startActivityForResult(openAlbumIntent, 12);
		}else{
			fragment.startActivityForResult(openAlbumIntent, 12);
		}
	}
	
	
	
	/**
	 * Only an earlier loadingDlg is dismissed, so a showing loadingDlg_NO_CLOSE stays up. The back
	 * key can cancel this spinner, but a touch outside cannot.
	 */
	public void ShowLoading(){
		if(loadingDlg!=null&&loadingDlg.isShowing()){
			loadingDlg.dismiss();
		}
		View view = LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
		loadingDlg=new Dialog(context, R.style.FullHeightDialog);
		loadingDlg.setContentView(view);
		loadingDlg.getWindow().setGravity(Gravity.CENTER);
		loadingDlg.setCancelable(true);
		loadingDlg.setCanceledOnTouchOutside(false);
		loadingDlg.show();
	}
	
	/**
	 * Any showing loading dialog, of either kind, is dismissed first. Cancelable sets both
	 * back-key and outside-touch cancelling.
	 */
	public void ShowLoadingNoCancel(boolean Cancelable){
		if(loadingDlg!=null&&loadingDlg.isShowing())loadingDlg.dismiss();
		if(loadingDlg_NO_CLOSE!=null&&loadingDlg_NO_CLOSE.isShowing())loadingDlg_NO_CLOSE.dismiss();
		View view = LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
		loadingDlg_NO_CLOSE=new Dialog(context, R.style.FullHeightDialog);
		loadingDlg_NO_CLOSE.setContentView(view);
		loadingDlg_NO_CLOSE.getWindow().setGravity(Gravity.CENTER);
		loadingDlg_NO_CLOSE.setCancelable(Cancelable);
		loadingDlg_NO_CLOSE.setCanceledOnTouchOutside(Cancelable);
		loadingDlg_NO_CLOSE.show();
	}
	
	/**
	 * Does nothing when no spinner was created or it is already hidden. It never touches
	 * loadingDlg_NO_CLOSE.
	 */
	public void dismissLoading(){
		if(loadingDlg!=null&&loadingDlg.isShowing())loadingDlg.dismiss();
			
	}
	
	/**
	 * Counterpart of dismissLoading for the spinner from ShowLoadingNoCancel.
	 */
	public void dismissLoadingNoCancel(){
		if(loadingDlg_NO_CLOSE!=null&&loadingDlg_NO_CLOSE.isShowing())loadingDlg_NO_CLOSE.dismiss();
			
	}
	
}
