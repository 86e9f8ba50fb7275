/*
 * Builds Universal Image Loader display options and loads URLs into ImageViews with them. A radius
 * of zero uses one lazily created shared option set. Any other radius builds rounded-corner
 * options on each call, after DensityUtil converts the radius from dip to pixels.
 */
package com.example.library.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 供外部库缩调用使用图片加载库的工具类
 * 外部库未使用图片加载，请先初始化加载库
 */
public class ImageLoaderUtil {
	
	
	private static DisplayImageOptions mDefaultOptions = null;//全局默认显示图片属性
	/**
	 * 功能描述：圆角显示图片属性
	 */
	public static DisplayImageOptions getHeadRoundedImageOptions(int radiux){
		// RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT decodes with an
		// integer sample size; both lower memory use.
		DisplayImageOptions options = new DisplayImageOptions.Builder()  
			.cacheInMemory(true)  
			.displayer(new RoundedBitmapDisplayer(radiux))
			.cacheOnDisc(true)  
			.bitmapConfig(Bitmap.Config.RGB_565)  
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		return options;

	}
	/**
	 * 功能描述：全局默认显示图片属性
	 */
	public static DisplayImageOptions getDefaultImageOptions(){
		// Built on the first call and reused afterwards, so every non-rounded load shares the same
		// options object.
		if(mDefaultOptions == null){
			mDefaultOptions = new DisplayImageOptions.Builder()  
			.cacheInMemory(true)  
			.cacheOnDisc(true)  
			.bitmapConfig(Bitmap.Config.RGB_565)  
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		}
		return mDefaultOptions;
	}
	
	public static void displayImageByUrl(ImageView iv, String url){
		displayImageByUrl(iv, url, null);
	}
	public static void displayImageByUrl(ImageView iv, String url, int radiux){
		displayImageByUrl(iv, url, null,radiux);
	}
	public static void displayImageByUrl(ImageView iv, String url,ImageLoadingListener listener){
		displayImageByUrl(iv, url, listener,0);
	}
	public static void displayImageByUrl(ImageView iv, String url,ImageLoadingListener listener, int radiux){
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Overloads without a radius pass 0 and, where omitted, a null listener, so they land in
		// the plain branch.
		if(radiux == 0){
			imageLoader.displayImage(url, iv, getDefaultImageOptions(), listener);
		}else{
			imageLoader.displayImage(url, iv, getHeadRoundedImageOptions(DensityUtil.dip2px(iv.getContext(), radiux)), listener);
		}
	}
	
}
