package renlario.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

// PaintView's colour choice: a colour wheel; touching the centre picks the colour (as in the FingerPaint sample)
public class ColorPickerDialog extends Dialog {
	private ColorListener listener;
	private int initialColor;

	public ColorPickerDialog(Context context, ColorListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ColorPickerView(getContext(), this, initialColor));
		setTitle("Pick a Color");
	}

	void colorChanged(int color) {
		listener.colorChanged(color);
		dismiss();
	}

	static class ColorPickerView extends View {
		private static final int CENTER_X = 100;
		private static final int CENTER_Y = 100;
		private static final int CENTER_RADIUS = 32;
		private static final float PI = 3.1415926f;

		private final int[] colors = new int[] {
			0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
		};
		private Paint paint;
		private Paint centerPaint;
		private ColorPickerDialog dialog;
		private boolean trackingCenter;
		private boolean highlightCenter;

		ColorPickerView(Context c, ColorPickerDialog dialog, int color) {
			super(c);
			this.dialog = dialog;
			Shader s = new SweepGradient(0, 0, colors, null);

			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setShader(s);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(32);

			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(color);
			centerPaint.setStrokeWidth(5);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float r = CENTER_X - paint.getStrokeWidth() * 0.5f;

			canvas.translate(CENTER_X, CENTER_X);
			canvas.drawOval(new RectF(-r, -r, r, r), paint);
			canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);

			if (trackingCenter) {
				int c = centerPaint.getColor();
				centerPaint.setStyle(Paint.Style.STROKE);
				centerPaint.setAlpha(highlightCenter ? 0xFF : 0x80);
				canvas.drawCircle(0, 0, CENTER_RADIUS + centerPaint.getStrokeWidth(), centerPaint);
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(c);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
		}

		private int ave(int s, int d, float p) {
			return s + Math.round(p * (d - s));
		}

		private int interpColor(int[] colors, float unit) {
			if (unit <= 0) {
				return colors[0];
			}
			if (unit >= 1) {
				return colors[colors.length - 1];
			}

			float p = unit * (colors.length - 1);
			int i = (int) p;
			p -= i;

			// now p is just the fractional part [0...1) and i is the index
			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			int r = ave(Color.red(c0), Color.red(c1), p);
			int g = ave(Color.green(c0), Color.green(c1), p);
			int b = ave(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(a, r, g, b);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - CENTER_X;
			float y = event.getY() - CENTER_Y;
			boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					trackingCenter = inCenter;
					if (inCenter) {
						highlightCenter = true;
						invalidate();
						break;
					}
				case MotionEvent.ACTION_MOVE:
					if (trackingCenter) {
						if (highlightCenter != inCenter) {
							highlightCenter = inCenter;
							invalidate();
						}
					} else {
						float angle = (float) Math.atan2(y, x);
						// need to turn angle [-PI ... PI] into unit [0....1]
						float unit = angle / (2 * PI);
						if (unit < 0) {
							unit += 1;
						}
						centerPaint.setColor(interpColor(colors, unit));
						invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (trackingCenter) {
						if (inCenter) {
							dialog.colorChanged(centerPaint.getColor());
						}
						trackingCenter = false; // so we draw w/o halo
						invalidate();
					}
					break;
			}
			return true;
		}
	}
}
