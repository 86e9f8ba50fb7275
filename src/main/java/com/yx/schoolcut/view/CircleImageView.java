/*
 * Draws its drawable cut to a circle centred in the padded area, then strokes a ring on top of it.
 * onDraw works out the centre and the outer and inner radii, fetches the picture through
 * getBitmap, scales and positions it with a BitmapShader whose local matrix centre-crops it, and
 * fills the inner circle with that shader. getBitmap keeps the last bitmap and rebuilds it only
 * when getDrawable returns a different object.
 */
package com.yx.schoolcut.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yx.schoolcut.R;

/**
 * A round ImageView for avatars: the picture is scaled to fill the circle (centre crop) and an
 * optional border (border_width, border_color) is drawn around it, or over its edge when
 * border_overlay is set.
 */
public class CircleImageView extends ImageView {
	/**
	 * The three border settings are read once, in the constructor; no code changes them
	 * afterwards.
	 */
	private int borderWidth;
	private int borderColor;
	private boolean borderOverlay;

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	private Drawable shownDrawable;
	private Bitmap bitmap;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		borderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);
		a.recycle();
		// STROKE makes drawCircle paint only a ring, so the border never covers the picture's
		// centre.
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// Example: a 100x80 content area with a 4 px border gives outer 40 and inner 36, or inner
		// 40 when the border overlays the picture.
		float outer = Math.min(width, height) / 2f;
		float inner = borderOverlay ? outer : outer - borderWidth;

		Bitmap source = getBitmap(width, height);
		if (source != null && inner > 0) {
			// Taking the larger ratio makes the scaled bitmap cover the whole circle diameter in
			// both directions. Example: a 200x100 bitmap with inner 36 gives max(0.36, 0.72) =
			// 0.72, so the bitmap becomes 144x72 and its extra width falls outside the circle.
			float scale = Math.max(inner * 2 / source.getWidth(), inner * 2 / source.getHeight());
			shaderMatrix.setScale(scale, scale);
			// Shifts the scaled bitmap so its centre lands on (cx, cy); CLAMP only matters if the
			// edges were ever reached.
			shaderMatrix.postTranslate(cx - source.getWidth() * scale / 2f, cy - source.getHeight() * scale / 2f);
			BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(shaderMatrix);
			bitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, inner, bitmapPaint);
		}
		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			// A stroke is centred on its path, so the radius outer minus half the width puts the
			// ring's outer edge at outer. Example: outer 40 and width 4 give a radius of 38, and
			// the ring spans 36 to 40.
			canvas.drawCircle(cx, cy, outer - borderWidth / 2f, borderPaint);
		}
	}

	/**
	 * The current picture as a bitmap, made again only when the drawable changes.
	 */
	private Bitmap getBitmap(int width, int height) {
		Drawable drawable = getDrawable();
		// Drawables are compared by reference, so a change inside the same drawable object does
		// not rebuild the bitmap.
		if (drawable != shownDrawable) {
			shownDrawable = drawable;
			bitmap = null;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else if (drawable != null) {
				// A drawable that reports no intrinsic size (-1) is rendered at the content size
				// instead.
				int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
				int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, w, h);
				drawable.draw(canvas);
			}
		}
		return bitmap;
	}
}
