/*
 * Draws a button with an icon above a one-line label, and a translucent wash while pressed. The
 * icon's size is whatever height is left after the label, the gap and both paddings. In toggle
 * mode an up event flips the checked state, and a checked button tints both icon and label with
 * the checked color. Otherwise an up event reports a click. Attributes set padding, colors, mode
 * and content, and setters change the checked state, enabled state and label afterwards.
 */
package com.solderia.coolbeat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;

public class LabelButton extends View
{
	/**
	 * Holds a mutated copy, so the color filter set in onDraw does not affect other users of the
	 * same drawable.
	 */
	private Drawable icon;								// Default: null
	private String label;
	private int topPadding;								// Default: 12 dip
	private int bottomPadding;							// Default: 10 dip
	private int gap;									// Default: 3 dip

	private boolean toggleable;							// Default: false
	private boolean checked;
	private boolean pressed;
	/**
	 * Stored here instead of in View's flag. setEnabled and isEnabled below both use this field,
	 * and onTouchEvent checks it.
	 */
	private boolean enabled = true;

	private int textSize;								// Default: 10 dip
	private int textColor;
	private int checkedTextColor;

	private Paint paint;
	private Rect textBounds;

	private LabelButtonListener listener;

	public LabelButton(Context context)
	{
		this(context, null);
	}

	public LabelButton(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(UiResources.iconTypeface);
		textBounds = new Rect();

		textColor = ResourcesCompat.getColor(getResources(), R.color.white, null);
		checkedTextColor = ResourcesCompat.getColor(getResources(), R.color.light_green, null);

		textSize = UiResources.dpToPx(10);
		paint.setTextSize(textSize);
		topPadding = UiResources.dpToPx(12);
		gap = UiResources.dpToPx(3);
		bottomPadding = UiResources.dpToPx(10);

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelButton);

			label = a.getString(R.styleable.LabelButton_labelText);

			textSize = a.getDimensionPixelSize(R.styleable.LabelButton_labelSize, textSize);
			paint.setTextSize(textSize);

			topPadding = a.getDimensionPixelSize(R.styleable.LabelButton_iconTopPadding, topPadding);
			gap = a.getDimensionPixelSize(R.styleable.LabelButton_labelGap, gap);
			bottomPadding = a.getDimensionPixelSize(R.styleable.LabelButton_labelBottomPadding, bottomPadding);

			textColor = a.getColor(R.styleable.LabelButton_labelColor, textColor);
			checkedTextColor = a.getColor(R.styleable.LabelButton_checkedColor, checkedTextColor);

			// Any nonzero mode attribute makes the button toggleable.
			toggleable = a.getInt(R.styleable.LabelButton_mode, 0) != 0;

			Drawable iconDrawable = a.getDrawable(R.styleable.LabelButton_labelIcon);
			if (iconDrawable != null) this.icon = iconDrawable.mutate();

			a.recycle();
		}

		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
		invalidate();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// A disabled button is dimmed to 40% alpha, and its touches are consumed but ignored.
		setAlpha(enabled ? 1.0f : 0.4f);
	}

	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setLabel(int rId)
	{
		this.label = getResources().getString(rId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Draws a translucent white wash over the whole view while a touch is held.
		if (pressed)
			canvas.drawColor(0x30FFFFFF);

		// The icon square gets the height left over. For example, 64 - 10 - 12 - 3 - 10 = 29px,
		// drawn 12px from the top.
		int iconSize = getHeight() - textSize - topPadding - gap - bottomPadding;
		int x = (getWidth() - iconSize) / 2;

		if (icon != null)
		{
			// SRC_ATOP paints the checked color over the icon's opaque pixels only. Clearing the
			// filter restores the icon's own colors.
			if (toggleable && checked)
				icon.setColorFilter(checkedTextColor, PorterDuff.Mode.SRC_ATOP);
			else
				icon.clearColorFilter();

			icon.setBounds(x, topPadding, x + iconSize, topPadding + iconSize);
			icon.draw(canvas);
		}

		if (label != null)
		{
			paint.setColor((toggleable && checked) ? checkedTextColor : textColor);

			// The label band runs from the gap below the icon to the bottom padding, and the text
			// is centered vertically within it.
			textBounds.set(0, topPadding + iconSize + gap, getWidth(), getHeight() - bottomPadding);
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			int baseline = textBounds.top + (textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;

			canvas.drawText(label, textBounds.centerX(), baseline, paint);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consuming events while disabled keeps them from reaching views underneath.
		if (!enabled) return true;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			pressed = true;
			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			pressed = false;

			if (toggleable)
			{
				// Flips the checked state, then reports the new state. Views that are not
				// toggleable get onClick instead.
				checked ^= true;
				if (listener != null) listener.onCheckedChange(this, checked);
			}
			else if (listener != null)
				listener.onClick(this);

			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			pressed = false;
			invalidate();
		}

		return true;
	}

	public void setListener(LabelButtonListener listener)
	{
		this.listener = listener;
	}

	/**
	 * onClick fires for plain buttons; onCheckedChange fires only when toggleable.
	 */
	public interface LabelButtonListener
	{
		void onClick(LabelButton button);
		void onCheckedChange(LabelButton button, boolean checked);
	}
}
