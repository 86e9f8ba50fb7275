/*
 * Abstract callback receiving a load status, the target view and the loaded drawable object.
 */
package com.example.library.callback;

import android.view.View;

public abstract class ExLoadImageCallback {
	
	public static final int LOAD_IMAGE_SUCCESS = 0;
	public static final int LOAD_IMAGE_FAIL = -1;
	
	public abstract void onPostExecute(int status,View view, Object drawable);
}
