/*
 * Controls an SDL-based native media player by forwarding playback, fullscreen and lifecycle calls
 * to static SDLActivity methods. Playback is built only when the surface reports a size:
 * onSurfaceResize passes format and size to native code, then startOrResume completes the argument
 * list, initializes the player and runs it on its own thread. Handler, Context and SurfaceView
 * live in static SDLActivity fields, so every Player instance shares them. onDestroy quits native
 * code and waits for that thread.
 */
package org.garnebex.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.util.Arrays;

import org.libsdl.app.SDLActivity;

public class Player {

	private final static String TAG = "Player";
	
	/**
	 * These are the what-codes for messages sent to the Handler given to the constructor. In this
	 * class only MSG_PLAYER_STOPPED is sent, after the player thread's main call returns.
	 */
	public final static int
    MSG_OPEN_ERROR = 12,
    MSG_OPEN_OK = 13,
    MSG_PROGRESS_UPDATE = 14,
    MSG_PLAYER_STOPPED = 17,
    MSG_AUDIO_OPENED = 18,
    MSG_READ_ERROR = 19;
    

	// Main components
	private SDLActivity sdl;
	private Thread sdlThread;

	/**
	 * This is the argument vector for PlayerInit, with a program name first. Caller options, live
	 * options, -nostats and finally the URL are appended to it in that order.
	 */
	private String[] args = {"41C_Player"};

	private String playUrl;

	public enum FullscreenMode {
		NONE_FULLSCREEN(0),
		FULLSCREEN(1),
		FULLSCREEN_STRETCH(2),
		FULLSCREEN_ZOOM(3);
		private FullscreenMode(int value) {
			this._value = value;
		}

		public int getValue() {
			return this._value;
		}

		private int _value;
	}

	public Player(Context context, Handler handler, String playUrl) {
		create(context, handler, playUrl, null);
	}
	
	public Player(Context context, Handler handler, String playUrl, String[] args) {
		create(context, handler, playUrl, args);
	}
	private void create(Context context, Handler handler, String playUrl, String[] args) {
		Log.i(TAG, "Player created");
		sdl = new SDLActivity();
		this.playUrl = playUrl;
		// These static assignments replace whatever an earlier Player set, so a second instance
		// redirects messages for the first as well.
		SDLActivity.handler = handler;
        SDLActivity.context = context;
        
		for (int i = 0; args != null && i < args.length; i++) {
			this.args = addOption(this.args, args[i]);
		}
	}
	
	public int getDuration() {
		return SDLActivity.PlayerGetDuration();
	}

	public int getCurrentPosition() {
		return SDLActivity.PlayergetCurrentPosition();
	}

	public boolean isPlaying() {
		return SDLActivity.PlayerIsPlay() == 1;
	}
	
	public void seekTo(int msec) {
		SDLActivity.PlayerSeekTo(msec);
	}
	
	public void pause() {
		if (isPlaying())
			SDLActivity.PlayerPause();
	}

	public void onActivityPause() {
		Log.i(TAG, "onActivityPause()");

		if (SDLActivity.PlayerIsPlay() != 0) {
			Log.i(TAG, "PlayerPause");
			SDLActivity.PlayerPause();
		}
		
		SDLActivity.nativePause();
		if (SDLActivity.surfaceView != null) {
			SDLActivity.surfaceView.setVisibility(View.GONE);
		}
	}

	public void onActivityResume() {
		Log.i(TAG, "onActivityResume()");
		if (SDLActivity.surfaceView != null) {
			SDLActivity.surfaceView.setVisibility(View.VISIBLE);
		}
		SDLActivity.nativeResume();
		if (SDLActivity.PlayerIsPlay() == 0) {
			SDLActivity.PlayerPause();
		}
	}
	
	/**
	 * Resumes through the same PlayerPause call that pause uses, and only when isPlaying reports
	 * false, so calling play on a running stream makes no native call.
	 */
	public void play() {
		if (!isPlaying())
			SDLActivity.PlayerPause();
	}
	
	public void toggleFullScreen() {
		SDLActivity.PlayerToggleFullScreen();
	}
	
	public void setFullscreenMode(FullscreenMode fullscreenMode) {
		SDLActivity.PlayerSetFullscreenMode(fullscreenMode.getValue());
	}
	
	public FullscreenMode getFullscreenMode() {
		int fsModeInt = SDLActivity.PlayerGetFullscreenMode();
		// Any integer outside 0 to 3 falls through the switch and is reported as NONE_FULLSCREEN.
		FullscreenMode fsMode = FullscreenMode.NONE_FULLSCREEN;
		switch (fsModeInt) {
		case 0:
			fsMode = FullscreenMode.NONE_FULLSCREEN;
			break;
		case 1:
			fsMode = FullscreenMode.FULLSCREEN;
			break;
		case 2:
			fsMode = FullscreenMode.FULLSCREEN_STRETCH;
			break;
		case 3:
			fsMode = FullscreenMode.FULLSCREEN_ZOOM;
			break;
		}
		return fsMode;
	}
	
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		if (sdlThread != null) {
			// The quit request comes before join. join then waits until the thread's run method
			// has returned, which includes sending MSG_PLAYER_STOPPED.
			SDLActivity.nativeQuit();
			try {
				sdlThread.join();
			} catch (Exception e) {
				Log.v(TAG, "Problem stopping player thread: " + e);
			}
			sdlThread = null;
		}
	}

	private static String[] addOption(String[] argv, String opt) {
		String[] newArgv = Arrays.copyOf(argv, argv.length + 1);
		newArgv[newArgv.length - 1] = opt;
		return newArgv;
	}
	
	/**
	 * Only the first call builds arguments and starts the thread. While sdlThread is set, each
	 * later surface resize only asks native code to reopen the screen.
	 */
	private void startOrResume() {
		if (sdlThread == null) {

			String live_prefix = "live_http://";
            boolean isUrlStartWithLive = false;
            if (playUrl.startsWith(live_prefix))
            	isUrlStartWithLive = true;
			// Because of short-circuiting, isLiveMode runs only when the URL lacks the prefix.
			// When it runs and finds -live, it also removes that flag from args.
			if (isUrlStartWithLive || isLiveMode(args)) {
				if (isUrlStartWithLive)
					playUrl = "http://" + playUrl.substring(live_prefix.length());
				if (!hasArgs(args, "-realtime"))
					args = addOption(args, "-realtime");
				// hasArgs checks only the flag, so a caller's own -probesize keeps its value; 4096
				// is added only together with a newly added flag.
				if (!hasArgs(args, "-probesize")) {
					args = addOption(args, "-probesize");
					args = addOption(args, "4096");
				}
				if (!hasArgs(args, "-sync"))
					args = addOption(args, "-sync");
				if (!hasArgs(args, "ext")) 
					args = addOption(args, "ext");
				if (!hasArgs(args, "-framedrop")) 
					args = addOption(args, "-framedrop");
			}
			
			// The URL is appended last, so it is the final element PlayerInit receives. PlayerInit
			// runs on the calling thread before the player thread starts.
			args = addOption(args, "-nostats");
			args = addOption(args, playUrl);

			SDLActivity.PlayerInit(args);

			// Start player thread
			sdlThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SDLActivity.nativeInit();
					SDLActivity.PlayerPrepare(playUrl);
					SDLActivity.PlayerMain();
					SDLActivity.handler.sendEmptyMessage(MSG_PLAYER_STOPPED);
					Log.v(TAG, "SDLMain exit");
				}
			});

			sdlThread.start();
		} else {
			SDLActivity.PlayerReopenScreen();
		}
	}
	
	private boolean hasArgs(String[] args, String arg) {
		boolean hasArgs = false;
		if (args != null && args.length != 0) {
			for (int i = 0; i < args.length; i++) {
				if (arg.equals(args[i])) {
					hasArgs = true;
					break;
				}				
			}
		}
		
		return hasArgs;
	}
	
	/** 判断是否直播 
	 * 如果直播，同时按照标准重新定义 args
	 * */
	private boolean isLiveMode(String[] strs) {
		boolean isLiveMode = false;
		if (strs != null && strs.length != 0) {
			for (int i = 0; i < strs.length; i++) {
				if ("-live".equals(strs[i])) {
					isLiveMode = true;
					// Writes into the args field, which is the same array as strs when called from
					// startOrResume. Later elements shift down one slot over -live and the last
					// slot is dropped: {"41C_Player","-live","-x"} becomes {"41C_Player","-x"}.
					for (int j = i + 1; j < args.length; j++) {
						args[i++] = strs[j];
					}
					args = Arrays.copyOf(args, args.length - 1);
					break;
				}
			}
		}
		
		return isLiveMode;
	}
	
    public void onSurfaceResize(int format, int width, int height) {
    	// Starts as the RGB565 value, so A_8, LA_88, L_8 and any unrecognized format reach native
    	// code with that value.
    	int sdl_fmt = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
        switch (format) {
        case PixelFormat.A_8:
            Log.v(TAG, "pixel format A_8");
            break;
        case PixelFormat.LA_88:
            Log.v(TAG, "pixel format LA_88");
            break;
        case PixelFormat.L_8:
            Log.v(TAG, "pixel format L_8");
            break;
        case PixelFormat.RGBA_4444:
            Log.v(TAG, "pixel format RGBA_4444");
            sdl_fmt = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
            break;
        case PixelFormat.RGBA_5551:
            Log.v(TAG, "pixel format RGBA_5551");
            sdl_fmt = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
            break;
        case PixelFormat.RGBA_8888:
            Log.v(TAG, "pixel format RGBA_8888");
            sdl_fmt = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
            break;
        case PixelFormat.RGBX_8888:
            Log.v(TAG, "pixel format RGBX_8888");
            sdl_fmt = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
            break;
        case PixelFormat.RGB_332:
            Log.v(TAG, "pixel format RGB_332");
            sdl_fmt = 0x84110801; // SDL_PIXELFORMAT_RGB332
            break;
        case PixelFormat.RGB_565:
            Log.v(TAG, "pixel format RGB_565");
            sdl_fmt = 0x85151002; // SDL_PIXELFORMAT_RGB565
            break;
        case PixelFormat.RGB_888:
            Log.v(TAG, "pixel format RGB_888");
            sdl_fmt = 0x86161804; // SDL_PIXELFORMAT_RGB888
            break;
        default:
            Log.v(TAG, "pixel format unknown " + format);
            break;
        }

        Log.v(TAG, "Window size:" + width + "x" + height);
        SDLActivity.onNativeResize(width, height, sdl_fmt);
        
        // Native code gets the size before startOrResume, so the first resize both sizes the
        // output and launches playback.
        startOrResume();
    }
    
    public void onSurfaceDestroyed() {
    	SDLActivity.nativePause();
    }
    
    public void onSurfaceCreated(SurfaceView surfaceView) {
    	// onActivityPause and onActivityResume hide and show this view, and they skip that step
    	// while it is null.
    	SDLActivity.surfaceView = surfaceView;
    }
    
    public void onSurfaceTouch(int touchDevId, int pointerFingerId, int action, float x, float y, float p) {
    	SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action, x, y, p);
    }

    public void onSurfaceAccel(float x, float y, float z) {
    }
    
    
}
