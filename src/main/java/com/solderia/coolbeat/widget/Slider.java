/*
 * Slider with a thin track, a highlighted fill and a ring-shaped thumb whose diameter equals the
 * view's thickness. The value (0 to 1) maps to the thumb's offset along the length minus the thumb
 * size. A vertical slider is drawn with the same horizontal code on a rotated canvas, with the
 * value running bottom to top. Touch inverts that mapping. Dragging sends onValueChanged on each
 * move, and lifting the finger sends onValueCommitted.
 */
package com.solderia.coolbeat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;

public class Slider extends View
{
	private float value = 0.5f;
	/**
	 * Fraction of the track length where the fill starts in balance mode. The default 0.5 starts
	 * it at the middle.
	 */
	private float balanceRatio = 0.5f;

	/**
	 * Gap between the finger and the thumb's leading edge, set when a touch lands on the thumb and
	 * added to later move positions.
	 */
	private float dragOffset;

	private SliderListener listener = null;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bounds = new RectF();

	private int trackColor;								// Default: @color/surface_area
	private int highlightColor;							// Default: @color/light_blue

	/**
	 * Thumb offset in pixels along the length. It is recomputed in each onDraw and read by
	 * onTouchEvent, so hit testing uses the last drawn position.
	 */
	private int offset;
	private boolean balance;							// Default: false
	private boolean vertical;							// Default: false
	private boolean dragging;

	public Slider(Context context)
	{
		this(context, null);
	}

	public Slider(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		trackColor = ResourcesCompat.getColor(getResources(), R.color.surface_area, null);
		highlightColor = ResourcesCompat.getColor(getResources(), R.color.light_blue, null);

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Slider);

			balance = a.getInt(R.styleable.Slider_balance, 0) != 0;
			vertical = a.getInt(R.styleable.Slider_vertical, 0) != 0;

			trackColor = a.getColor(R.styleable.Slider_trackColor, trackColor);
			highlightColor = a.getColor(R.styleable.Slider_highlightColor, highlightColor);

			a.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int thickness = UiResources.dpToPx(2);
		int oval = UiResources.dpToPx(2);

		// "height" is the length along the slider and "width" is the cross size, which is also the
		// thumb's diameter.
		int height = vertical ? getHeight() : getWidth();
		int width = vertical ? getWidth() : getHeight();
		int baseline = (width - thickness) / 2;
		// Works out to value × (length - thumb size). For value 0.5, length 300 and width 40, that
		// is 0.5 × 260 = 130.
		offset = (int) ((value / (100.0f / (height - width))) * 100);

		if (vertical)
		{
			canvas.save();
			// Rotating by -90 and shifting by the view height maps drawn x to screen y = height -
			// x. The horizontal drawing therefore fills the view with its start at the bottom.
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);
		}

		// Track bar `thickness` pixels tall, centered across the view and inset 2dp from both
		// ends.
		bounds.set(oval, baseline, height - oval, width - baseline);
		paint.setColor(trackColor);
		canvas.drawRoundRect(bounds, thickness, thickness, paint);

		if (balance)
		{
			// In balance mode the fill runs from the balance point to the thumb's center.
			bounds.set(bounds.left + (bounds.width() * balanceRatio), bounds.top, offset + width / 2, bounds.bottom);
		}
		else
		{
			// The fill runs from the track start to the thumb's center.
			bounds.set(bounds.left, bounds.top, offset + width / 2, bounds.bottom);
		}

		paint.setColor(highlightColor);
		canvas.drawRoundRect(bounds, thickness, thickness, paint);

		// The thumb is drawn as a full disc in the highlight color, then a track-colored disc
		// inset by `thickness`, which leaves a ring.
		bounds.set(offset, 0, offset + width, width);
		canvas.drawOval(bounds, paint);

		bounds.set(bounds.left + thickness, bounds.top + thickness, bounds.right - thickness, bounds.bottom - thickness);
		paint.setColor(trackColor);
		canvas.drawOval(bounds, paint);

		if (vertical) canvas.restore();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The 100 here and the division by 100 below cancel out, so value = position / (length -
		// thumb size).
		float maxValue = 100;
		float position = Math.round(vertical ? event.getY() : event.getX());
		int width = vertical ? getWidth() : getHeight();
		int height = vertical ? getHeight() : getWidth();

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Grabbing the thumb records the finger's offset from its edge so the thumb does not
			// jump. A touch elsewhere keeps the previous dragOffset. A vertical thumb is drawn
			// rotated, so on screen its upper edge sits at length - width - offset.
			int thumb = vertical ? height - width - offset : offset;
			if (position > thumb && position < thumb + width)
				dragOffset = thumb - position;

			dragging = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging)
		{
			position += dragOffset;

			// Positions between minus one thumb width and the full length update the value; others
			// leave it unchanged but still redraw.
			if (position > -width && position < height)
			{
				// For length 300, width 40 and adjusted position 130: 100 / 260 × 130 / 100 = 0.5.
				// A vertical slider then uses 1 - value, because y grows downward.
				value = maxValue / (height - width) * position / 100;
				if (vertical) value = 1 - value;

				if (value < 0) value = 0;
				if (value > 1) value = 1;

				if (listener != null)
					listener.onValueChanged(this, value);
			}

			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Ends the drag and reports the final value as committed.
			dragging = false;
			if (listener != null) listener.onValueCommitted(this, value);
		}

		return true;
	}

	public void setValue(float value)
	{
		// Stores the value as given without clamping and without notifying the listener.
		this.value = value;
		invalidate();
	}

	public float getValue()
	{
		return value;
	}

	public void setBalance(boolean balance)
	{
		this.balance = balance;
		invalidate();
	}

	public void setBalanceRatio(float ratio)
	{
		this.balanceRatio = ratio;
		invalidate();
	}

	public void setVertical(boolean vertical)
	{
		this.vertical = vertical;
		invalidate();
	}

	public void setHighlightColor(int color)
	{
		// Takes a color resource ID and resolves it here.
		this.highlightColor = ResourcesCompat.getColor(getResources(), color, null);
		invalidate();
	}

	public void setListener(SliderListener listener)
	{
		this.listener = listener;
	}

	public interface SliderListener
	{
		void onValueChanged(Slider slider, float value);
		void onValueCommitted(Slider slider, float value);
	}
}
