package com.milanor.ledcolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colour wheel: hue by the angle around the centre (0 red to the right, counter-clockwise),
 * saturation by the distance from it (white at the centre, full colour on the rim), full value.
 */
public class ColorPicker extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private OnColorChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.WHITE;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorChangedListener(OnColorChangedListener l) {
		listener = l;
	}

	/** The colour at (x, y); a point outside the wheel takes the colour of the rim. */
	private int colorAt(float x, float y) {
		float dx = x - getWidth() / 2f, dy = getHeight() / 2f - y;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		float sat = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
		return Color.HSVToColor(new float[] { hue < 0 ? hue + 360 : hue, sat, 1f });
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		color = colorAt(e.getX(), e.getY());
		invalidate();
		if (listener != null)
			listener.onColorChanged(color);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		if (r <= 0)
			return;
		// The sweep runs clockwise on screen, so its stops go red, magenta, blue ... to match the
		// counter-clockwise hue of colorAt.
		paint.setShader(new SweepGradient(cx, cy, new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN,
				Color.GREEN, Color.YELLOW, Color.RED }, null));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setShader(new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
		canvas.drawCircle(cx, cy, r, paint);
		paint.setShader(null);
		paint.setColor(color);
		canvas.drawCircle(cx, cy, r / 8, paint);
	}
}
