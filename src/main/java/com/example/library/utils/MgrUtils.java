/*
 * Static facade whose methods each return the result of the matching manager's getInstance, so
 * callers write MgrUtils.Net(context) instead of naming the manager class. Methods that take a
 * Context pass it through unchanged, while String, Log, MD5 and T take none. Nothing is stored
 * here, so whether the same manager object comes back each time depends on each getInstance.
 */
package com.example.library.utils;

import android.content.Context;

import com.example.library.utils.mgr.MgrActivity;
import com.example.library.utils.mgr.MgrAndroid;
import com.example.library.utils.mgr.MgrCache;
import com.example.library.utils.mgr.MgrDevice;
import com.example.library.utils.mgr.MgrDialog;
import com.example.library.utils.mgr.MgrLog;
import com.example.library.utils.mgr.MgrMD5;
import com.example.library.utils.mgr.MgrNet;
import com.example.library.utils.mgr.MgrString;
import com.example.library.utils.mgr.MgrT;
import com.example.library.utils.mgr.MgrToast;

public class MgrUtils {
	
	public static MgrActivity Activity(Context context){
		return MgrActivity.getInstance(context);
	}
	public static MgrNet Net(Context context){
		return MgrNet.getInstance(context);
	}
	public static MgrDevice Device(Context context){
		return MgrDevice.getInstance(context);
	}
	public static MgrString String(){
		return MgrString.getInstance();
	}
	public static MgrLog Log(){
		return MgrLog.getInstance();
	}
	public static MgrDialog Dialog(Context context){
		return MgrDialog.getInstance(context);
	}
	public static MgrToast Toast(Context context){
		return MgrToast.getInstance(context);
	}
	public static MgrAndroid Android(Context context){
		return MgrAndroid.getInstance(context);
	}
	public static MgrMD5 MD5(){
		return MgrMD5.getInstance();
	}
	public static MgrT T(){
		return MgrT.getInstance();
	}
	public static MgrCache Cache(Context context){
		return MgrCache.getInstance(context);
	}
}
