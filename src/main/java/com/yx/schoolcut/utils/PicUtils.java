/*
 * Holds static Universal Image Loader display options and loads avatars and video thumbnails into
 * ImageViews. PicUtilsInit must run before ShowHeadPic, otherwise option_headicon is still null
 * when the avatar is displayed. ImageLoader itself must already be initialized with a
 * configuration, because displayImage fails otherwise.
 */
package com.yx.schoolcut.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yx.schoolcut.R;

public class PicUtils {
	static DisplayImageOptions option_headicon;
	static DisplayImageOptions option_loading_horizontal;//视频加载动画
	static DisplayImageOptions option_loading_vertical;//视频加载动画
	
	public static void PicUtilsInit(){
		InitHeadOption();
	}
	
	public static void InitHeadOption(){
		// The tx drawable stands in while loading, for an empty URL and on failure. RGB_565 uses 2
		// bytes per pixel instead of ARGB_8888's 4, at the cost of transparency.
		option_headicon = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.tx) // 在图片刚开始加载的时候，显示的图片
        .showImageForEmptyUri(R.drawable.tx) // 当访问图片地址为空的时候，显示的图片
        .showImageOnFail(R.drawable.tx) // 当图片加载失败的时候，显示的图片
        .cacheInMemory(true) // 开启内存缓存
        .cacheOnDisk(true) // 开启sdcard的缓存
        .bitmapConfig(Bitmap.Config.RGB_565) // 图片解码格式
        .build();
	}
	
	/**
	 * 加载头像
	 * */
	public static void ShowHeadPic(String url,ImageView imageView){
		ImageLoader.getInstance().displayImage(url,imageView, option_headicon);
	}
	
	/**
	 * 加载视频缩略图
	 * */
	public static void ShowLoadVideoPic(String url,ImageView imageView){
		// No options are passed, so this load uses the loader's defaults rather than the avatar
		// placeholders.
		ImageLoader.getInstance().displayImage(url, imageView);
	}
	
}
