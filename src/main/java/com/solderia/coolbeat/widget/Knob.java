/*
 * Rotary control drawn as a 270-degree track arc with a colored arc showing a value from 0 to 1.
 * Optional value text sits centered and name text along the bottom. A GestureDetector turns
 * vertical drags into value changes and double taps into a reset to the default. A touch listener
 * wraps these in START and END events, and the listener sees every change. In balanced mode the
 * colored arc starts at the top and grows left or right from the midpoint value of 0.5.
 */
package com.solderia.coolbeat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;

public class Knob extends View
{
	/**
	 * Value change per pixel of vertical scroll. distanceY is positive when the finger moves up,
	 * so dragging up raises the value, and the full range takes 1000px.
	 */
	private static final float SCROLL_SCALE = 0.001f;

	public static final int EVENT_START = 0;
	public static final int EVENT_CHANGE = 1;
	public static final int EVENT_END = 2;

	private float value = 0.5f;
	/**
	 * A negative default turns off the double-tap reset.
	 */
	private float defaultValue = 0.5f;
	private Rect textBounds = new Rect();
	private RectF arcBounds = new RectF();
	private GestureDetector gestureDetector;

	private boolean balanced;							// Default: false

	private Paint paint;
	private KnobListener listener;

	/**
	 * Text sizes and stroke width are in pixels, converted from dp here or read as dimension
	 * attributes.
	 */
	private int nameTextSize;							// Default: 12 dip
	private String nameText;
	private int valueTextSize;							// Default: 12 dip
	private String valueText;
	private int accentColor;							// Default: @color/light_blue
	private int trackColor;								// Default: @color/surface_area
	private int strokeWidth;							// Default: 2 dip

	public Knob(Context context)
	{
		this(context, null);
	}

	public Knob(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		accentColor = ResourcesCompat.getColor(getResources(), R.color.light_blue, null);
		trackColor = ResourcesCompat.getColor(getResources(), R.color.surface_area, null);

		nameTextSize = UiResources.dpToPx(12);
		valueTextSize = UiResources.dpToPx(12);
		strokeWidth = UiResources.dpToPx(2);

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Knob);

			// Any nonzero balance attribute turns on balanced drawing.
			balanced = a.getInt(R.styleable.Knob_balance, 0) != 0;

			accentColor = a.getColor(R.styleable.Knob_colorHigh, accentColor);
			trackColor = a.getColor(R.styleable.Knob_colorBase, trackColor);
			nameText = a.getString(R.styleable.Knob_name);
			nameTextSize = a.getDimensionPixelSize(R.styleable.Knob_nameTextSize, nameTextSize);
			valueText = a.getString(R.styleable.Knob_value);
			valueTextSize = a.getDimensionPixelSize(R.styleable.Knob_valueTextSize, valueTextSize);

			a.recycle();
		}

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(UiResources.iconTypeface);
		paint.setTextAlign(Paint.Align.CENTER);
		// Round caps give both arcs rounded ends.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				// For example, a 50px upward scroll from 0.5 gives 0.55. The next line clamps the
				// result to the range 0 to 1.
				value += SCROLL_SCALE * distanceY;
				value = Math.max(0.0f, Math.min(1.0f, value));
				invalidate();

				if (listener != null) listener.onEvent(Knob.this, EVENT_CHANGE, value);
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Resets only when a default has been set to zero or more, and reports the default
				// as a CHANGE event.
				if (defaultValue >= 0)
				{
					value = defaultValue;
					invalidate();

					if (listener != null) listener.onEvent(Knob.this, EVENT_CHANGE, defaultValue);
				}

				return super.onDoubleTap(e);
			}
		});

		setOnTouchListener(new OnTouchListener()
		{
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				// The gesture detector sees every event first. START and END bracket the CHANGE
				// events from scrolling, and touches are always consumed. A gesture that a parent
				// takes ends with a cancel, which ends it here too.
				if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null)
					listener.onEvent(Knob.this, EVENT_START, value);
				else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && listener != null)
					listener.onEvent(Knob.this, EVENT_END, value);

				return true;
			}
		});
	}

	/**
	 * Clamps to 0..1 like the drag path but does not notify the listener.
	 */
	public void setValue(float value)
	{
		this.value = value;

		if (this.value < 0) this.value = 0;
		if (this.value > 1) this.value = 1;

		invalidate();
	}

	/**
	 * Stored as given. A negative value disables the double-tap reset.
	 */
	public void setDefValue(float value)
	{
		this.defaultValue = value;
	}

	public void setBalanced(boolean balanced)
	{
		// Does not invalidate, so the new drawing shows at the next redraw.
		this.balanced = balanced;
	}

	public float getValue()
	{
		return value;
	}

	public void setValueText(String valueText)
	{
		this.valueText = valueText;
		invalidate();
	}

	public void setNameText(String nameText)
	{
		this.nameText = nameText;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Insets the arc by a full stroke width on each side so the round caps fit inside the
		// view.
		float offset = strokeWidth;
		// Canvas angles run clockwise from 3 o'clock. Starting at -225 and sweeping 270 degrees
		// runs from lower left, over the top, to lower right.
		float startAngle = -225f;
		float maxArc = 270f;

		arcBounds.set(offset, offset, getWidth() - offset, getHeight() - offset);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(trackColor);
		canvas.drawArc(arcBounds, startAngle, maxArc, false, paint);

		float valuedArc = maxArc * value;

		if (balanced)
		{
			// The arc starts at 12 o'clock and sweeps by the value's distance from 0.5. A value of
			// 0.25 sweeps -67.5 degrees (counterclockwise), and a value of 1 sweeps +135 degrees
			// to the lower-right end.
			valuedArc = maxArc * (value - 0.5f);
			startAngle = -90;
		}

		paint.setColor(accentColor);
		canvas.drawArc(arcBounds, startAngle, valuedArc, false, paint);

		paint.setStyle(Paint.Style.FILL);

		// The paint still holds the accent color here, so the value text shares the arc's color.
		if (valueText != null)
		{
			paint.setTextSize(valueTextSize);
			textBounds.set(0, 0, getWidth(), getHeight());
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			int baseline = textBounds.top + (textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

			canvas.drawText(valueText, textBounds.centerX(), baseline, paint);
		}

		if (nameText != null)
		{
			paint.setTextSize(nameTextSize);
			paint.setColor(Color.WHITE);
			// The name is centered in a strip at the bottom of the view that is nameTextSize
			// pixels tall.
			textBounds.set(0, getHeight() - nameTextSize, getWidth(), getHeight());
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			int baseline = textBounds.top + (textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

			canvas.drawText(nameText, textBounds.centerX(), baseline, paint);
		}
	}

	public void setListener(KnobListener listener)
	{
		this.listener = listener;
	}

	public interface KnobListener
	{
		/**
		 * Listener for knob events, either touch or scroll.
		 * @param eventCode - EVENT_START, EVENT_CHANGE and EVENT_END
		 * @param newValue - normalised float value 0 to 1
		 */
		void onEvent(Knob knob, int eventCode, float newValue);
	}
}
