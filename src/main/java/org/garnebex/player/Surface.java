/*
 * Connects a SurfaceView to a Player: holder callbacks, touches and accelerometer readings are all
 * forwarded to it. surfaceCreated is passed on as it comes. Each surfaceChanged first registers
 * the accelerometer and then reports the format and size, and surfaceDestroyed unregisters the
 * sensor before telling the player. Touch positions go out as fractions of the view size, and
 * acceleration as multiples of standard gravity.
 */
package org.garnebex.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The view the player draws on. It hands the surface's life (created, resized, destroyed), touches
 * and the accelerometer to its Player; the first resize starts playback.
 */
public class Surface extends SurfaceView implements SurfaceHolder.Callback,
		View.OnTouchListener, SensorEventListener {

	private Player player;
	private SensorManager sensorManager;

	public Surface(Context context, Player player) {
		super(context);
		this.player = player;
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// The view asks for focus so it can receive key and touch-mode focus as soon as it is
		// attached.
		requestFocus();
		setOnTouchListener(this);
		// May be null; enableSensor returns early in that case.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		player.onSurfaceCreated(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		enableSensor(Sensor.TYPE_ACCELEROMETER, true);
		player.onSurfaceResize(format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		enableSensor(Sensor.TYPE_ACCELEROMETER, false);
		player.onSurfaceDestroyed();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int touchDevId = event.getDeviceId();
		int action = event.getActionMasked();
		int index = event.getActionIndex();
		// Falls back to 1 when the view has no size yet, so the divisions below never divide by
		// zero. Example: x 540 on a 1080 px wide view is sent as 0.5.
		float width = getWidth() > 0 ? getWidth() : 1;
		float height = getHeight() > 0 ? getHeight() : 1;
		// A move event holds the positions of every pointer, while down and up events concern only
		// the pointer at getActionIndex.
		if (action == MotionEvent.ACTION_MOVE) {
			// a move reports every finger
			for (int i = 0; i < event.getPointerCount(); i++) {
				player.onSurfaceTouch(touchDevId, event.getPointerId(i), action, event.getX(i) / width,
						event.getY(i) / height, event.getPressure(i));
			}
		} else {
			player.onSurfaceTouch(touchDevId, event.getPointerId(index), action, event.getX(index) / width,
					event.getY(index) / height, event.getPressure(index));
		}
		// Consuming the event keeps the rest of the gesture coming to this listener.
		return true;
	}

	private void enableSensor(int sensorType, boolean enabled) {
		if (sensorManager == null) {
			return;
		}
		if (enabled) {
			Sensor sensor = sensorManager.getDefaultSensor(sensorType);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		} else {
			// Unregisters this listener from every sensor it was registered for.
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Dividing by standard gravity makes a device lying flat report about (0, 0, 1).
			player.onSurfaceAccel(event.values[0] / SensorManager.GRAVITY_EARTH,
					event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
		}
	}
}
